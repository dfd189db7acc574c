package com.bribevia.mat.query.core;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * Memoizes slow results (JSON text) by dump directory, kind and arguments. With {@code persist},
 * results are also written under {@code dir} and read back on a miss, so they outlive a restart.
 */
public final class ResultCache {

    private static final Logger LOG = Logger.getLogger(ResultCache.class.getName());
    private static final int MAX_IN_MEMORY = 256;

    private final boolean persist;
    private final File dir;
    private final Map<String, String> memory = new LinkedHashMap<>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > MAX_IN_MEMORY;
        }
    };

    public ResultCache(boolean persist, File dir) {
        this.persist = persist && dir != null;
        this.dir = dir;
        if (this.persist) dir.mkdirs();
    }

    /** Builds an args map from key/value pairs; values become strings, keys are sorted. */
    public static Map<String, String> args(Object... keyValues) {
        Map<String, String> m = new TreeMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) m.put(String.valueOf(keyValues[i]), String.valueOf(keyValues[i + 1]));
        return m;
    }

    /** The stored result, or null. */
    public String get(String dumpDir, String kind, Map<String, String> args) {
        String key = key(dumpDir, kind, args);
        synchronized (memory) {
            String hit = memory.get(key);
            if (hit != null) return hit;
        }
        if (!persist) return null;
        File f = file(key);
        if (!f.isFile()) return null;
        try {
            String json = Files.readString(f.toPath(), StandardCharsets.UTF_8);
            synchronized (memory) { memory.put(key, json); }
            return json;
        } catch (IOException e) {
            LOG.warning("cannot read cached result " + f + ": " + e);
            return null;
        }
    }

    public void put(String dumpDir, String kind, Map<String, String> args, String json) {
        if (json == null) return;
        String key = key(dumpDir, kind, args);
        synchronized (memory) { memory.put(key, json); }
        if (!persist) return;
        try {
            Files.writeString(file(key).toPath(), json, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.warning("cannot write cached result for " + kind + ": " + e);
        }
    }

    private static String key(String dumpDir, String kind, Map<String, String> args) {
        return dumpDir + '\n' + kind + '\n' + new TreeMap<>(args);
    }

    private File file(String key) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            return new File(dir, String.format("%064x", new BigInteger(1, h)) + ".json");
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
