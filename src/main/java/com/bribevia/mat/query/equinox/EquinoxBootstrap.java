package com.bribevia.mat.query.equinox;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;

/**
 * Starts an embedded headless Equinox (OSGi) container so MAT's plugin.xml extensions
 * are registered in the framework registry.
 *
 * <p>All Equinox/OSGi access goes through reflection, so this class needs only the
 * Equinox launcher on the classpath at runtime.
 */
public final class EquinoxBootstrap {

    private static final Logger LOG = Logger.getLogger(EquinoxBootstrap.class.getName());

    /**
     * Used twice: the fallback list installs these bundles, and after startup each one must be
     * installed or start() fails.
     */
    private static final String[] REQUIRED_BUNDLES = {
        "org.eclipse.mat.report", "org.eclipse.mat.api", "org.eclipse.mat.parser", "org.eclipse.mat.hprof",
    };

    /**
     * Volatile so that unsynchronized readers see the flag that the synchronized start() and
     * stop() write.
     */
    private static volatile boolean started = false;

    private EquinoxBootstrap() {}

    /**
     * Starts Equinox once, using {@code matHome} as the install area. Does nothing if
     * Equinox is already running in this JVM.
     *
     * @param matHome unzipped MAT distribution root
     * @param configDir where Equinox writes its bundle registry (configuration.area)
     * @throws IllegalStateException if {@code matHome} has no {@code plugins} directory
     */
    public static synchronized void start(File matHome, File configDir) throws Exception {
        // Equinox may already have been started by other code in this JVM. The flag is still set,
        // so stop() will shut that instance down too.
        if (started || isRunning()) {
            started = true;
            return;
        }
        File plugins = new File(matHome, "plugins");
        if (!plugins.isDirectory()) {
            throw new IllegalStateException("MAT plugins dir not found: " + plugins
                + " (set MAT_HOME to the unpacked MAT distribution)");
        }
        // The result is ignored, so a directory that already exists is fine.
        configDir.mkdirs();

        Class<?> starter = Class.forName("org.eclipse.core.runtime.adaptor.EclipseStarter");

        // --- Equinox init properties ---
        Map<String, String> props = buildInitProps(plugins, configDir);

        // setInitialProperties is Map<String,String>
        Method setProps = starter.getMethod("setInitialProperties", Map.class);
        // The initial properties are read at startup, so they must be set before startup() is
        // invoked.
        setProps.invoke(null, props);

        LOG.info("Starting embedded Equinox (install=" + plugins + ")");
        // simple headless startup: no args, no return callback
        Method startup = starter.getMethod("startup", String[].class, Runnable.class);
        startup.invoke(null, new String[0], null);

        // Runs before the flag is set. If a required bundle is not installed, the exception leaves
        // started false, so the next call tries again.
        ensureBundlesActive(starter);
        started = true;
        LOG.info("Equinox started, MAT extension registry ready.");
    }

    public static synchronized void stop() {
        // Only an instance recorded by start() is shut down.
        if (!started) return;
        try {
            Class<?> starter = Class.forName("org.eclipse.core.runtime.adaptor.EclipseStarter");
            starter.getMethod("shutdown").invoke(null);
            LOG.info("Equinox stopped.");
        } catch (Throwable t) {
            LOG.warning("Equinox shutdown error: " + t);
        } finally {
            // Reset even when shutdown throws, so a later start() checks isRunning() again instead
            // of assuming the old instance.
            started = false;
        }
    }

    public static boolean isRunning() {
        // Any failure, including a missing launcher class, reads as "not running".
        try {
            Class<?> starter = Class.forName("org.eclipse.core.runtime.adaptor.EclipseStarter");
            Method m = starter.getMethod("isRunning");
            return (Boolean) m.invoke(null);
        } catch (Throwable e) {
            return false;
        }
    }

    private static Map<String, String> buildInitProps(File plugins, File configDir) {
        File matHome = plugins.getParentFile();
        Map<String, String> p = new HashMap<>();
        p.put("osgi.install.area", matHome.toURI().toString());
        p.put("osgi.configuration.area", configDir.toURI().toString());
        p.put("eclipse.ignoreApp", "true");
        p.put("osgi.noShutdown", "true");
        // Discards the cached bundle state in configDir on every start, so changes to plugins/ are
        // picked up.
        p.put("osgi.clean", "true");
        p.put("osgi.console", "");

        // Prefer the distribution's simpleconfigurator and its bundles.info when both
        // are present; they describe the full bundle set of the MAT installation.
        File sc = findBundleJarFile(plugins, "org.eclipse.equinox.simpleconfigurator");
        File bundlesInfo = new File(matHome, "configuration/org.eclipse.equinox.simpleconfigurator/bundles.info");
        File osgiFw = findBundleJarFile(plugins, "org.eclipse.osgi");
        // Both the simpleconfigurator jar and bundles.info must exist. A missing org.eclipse.osgi
        // jar only leaves osgi.framework unset.
        if (sc != null && bundlesInfo.isFile()) {
            // Only the file name goes in here; bundles.info supplies the rest of the bundle set.
            p.put("osgi.bundles", "reference:file:" + sc.getName() + "@1:start");
            p.put("org.eclipse.equinox.simpleconfigurator.configUrl", bundlesInfo.toURI().toString());
            if (osgiFw != null) {
                p.put("osgi.framework", osgiFw.toURI().toString());
            }
        } else {
            // fallback: manually build the bundle list from known bundle id prefixes
            LOG.warning("simpleconfigurator/bundles.info not found, falling back to manual osgi.bundles");
            p.put("osgi.bundles", buildOsgiBundles(plugins));
        }
        return p;
    }

    private static File findBundleJarFile(File plugins, String prefix) {
        String name = findBundleJar(plugins, prefix);
        // findBundleJar already returns an absolute path, so the File is absolute.
        return name == null ? null : new File(name);
    }

    /**
     * Loads a class through the {@code org.eclipse.mat.api} bundle's classloader, so the
     * returned Class is the one MAT's bundles see rather than one loaded from this
     * application's classpath. Equinox must already be started.
     */
    public static Class<?> loadMatClass(String fqn) throws Exception {
        Class<?> starter = Class.forName("org.eclipse.core.runtime.adaptor.EclipseStarter");
        Object ctx = starter.getMethod("getSystemBundleContext").invoke(null);
        Method getBundles = findMethod(ctx.getClass(), "getBundles");
        Object[] bundles = (Object[]) getBundles.invoke(ctx);
        Object apiBundle = findBundle(bundles, "org.eclipse.mat.api");
        if (apiBundle == null) throw new IllegalStateException("org.eclipse.mat.api bundle not found");
        Method loadClass = apiBundle.getClass().getMethod("loadClass", String.class);
        return (Class<?>) loadClass.invoke(apiBundle, fqn);
    }

    // Fallback when bundles.info is unavailable: builds the install list from known
    // bundle-id prefixes resolved against the real `plugins` directory.
    private static String buildOsgiBundles(File plugins) {
        String[] runtime = {
            "org.eclipse.equinox.common",
            "org.eclipse.equinox.registry",
            "org.eclipse.equinox.preferences",
            "org.eclipse.equinox.app",
            "org.eclipse.core.runtime",
            "org.eclipse.core.contenttype",
            "org.eclipse.core.jobs",
            "org.eclipse.core.resources",
            "org.eclipse.core.commands",
            "org.eclipse.core.expressions",
        };
        List<String> entries = new ArrayList<>();
        for (String b : runtime) {
            String jar = findBundleJar(plugins, b);
            // Runtime bundles get start level 2, below the MAT bundles' 4, so they start first. A
            // missing runtime jar is skipped without a warning.
            if (jar != null) entries.add("reference:file:" + jar + "@2:start");
        }
        for (String b : REQUIRED_BUNDLES) {
            String jar = findBundleJar(plugins, b);
            if (jar != null) entries.add("reference:file:" + jar + "@4:start");
            else LOG.warning("required MAT bundle jar not found in plugins/: " + b);
        }
        return String.join(",", entries);
    }

    /**
     * Finds the lexicographically greatest jar in plugins/ whose name starts with
     * {@code prefix_}, returned as an absolute path, or null if there is none.
     */
    private static String findBundleJar(File plugins, String prefix) {
        // The "_" separator keeps prefix "org.eclipse.osgi" from matching
        // "org.eclipse.osgi.services_….jar". listFiles returns null if plugins cannot be listed.
        File[] hits = plugins.listFiles((dir, name) -> name.startsWith(prefix + "_") && name.endsWith(".jar"));
        if (hits == null || hits.length == 0) return null;
        String best = hits[0].getName();
        // Names are compared as plain strings, not as parsed versions.
        for (File f : hits) if (f.getName().compareTo(best) > 0) best = f.getName();
        return new File(plugins, best).getAbsolutePath();
    }

    private static void ensureBundlesActive(Class<?> starter) throws Exception {
        Object systemCtx = starter.getMethod("getSystemBundleContext").invoke(null);
        if (systemCtx == null) throw new IllegalStateException("system bundle context null after startup");

        // Bundles already ACTIVE or STARTING are left alone; any other installed
        // required bundle is started explicitly.
        Class<?> ctxClass = systemCtx.getClass();
        Method getBundles = findMethod(ctxClass, "getBundles");
        Object[] bundles = (Object[]) getBundles.invoke(systemCtx);

        for (String need : REQUIRED_BUNDLES) {
            Object bundle = findBundle(bundles, need);
            if (bundle == null) {
                throw new IllegalStateException("MAT bundle not installed: " + need
                    + " (check osgi.bundles / plugins dir)");
            }
            // Bundle's state constants are compiled in, so this needs no OSGi class at runtime.
            int state = (Integer) bundle.getClass().getMethod("getState").invoke(bundle);
            if (state == Bundle.ACTIVE || state == Bundle.STARTING) continue;
            try {
                // A failed start is only logged. start() still completes and marks Equinox as
                // started.
                bundle.getClass().getMethod("start").invoke(bundle);
            } catch (Exception e) {
                LOG.warning("failed to start bundle " + need + ": " + e);
            }
        }
    }

    /**
     * Returns the first bundle, in getBundles() order, whose symbolic name begins with the given
     * text. Bundles without a symbolic name are skipped.
     */
    private static Object findBundle(Object[] bundles, String symbolicNamePrefix) throws Exception {
        for (Object b : bundles) {
            Object sn = b.getClass().getMethod("getSymbolicName").invoke(b);
            if (sn != null && sn.toString().startsWith(symbolicNamePrefix)) {
                return b;
            }
        }
        return null;
    }

    /**
     * Matches by name only and takes the first hit, so it is only suitable for methods with a
     * single overload.
     */
    private static Method findMethod(Class<?> c, String name) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getMethods()) {
                if (m.getName().equals(name)) return m;
            }
        }
        throw new IllegalStateException("method not found: " + name);
    }
}
