/*
 * Builds JSON summaries of a heap snapshot from its SnapshotInfo. Both public methods start from
 * baseInfo. toJsonFull then adds optional snapshot properties and dump file details. It also adds
 * the system properties read from a static field of java.lang.System in the heap, sorted by name.
 */
package com.bribevia.mat.query.view;

import com.bribevia.mat.query.model.Json;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.mat.inspections.collectionextract.CollectionExtractionUtils;
import org.eclipse.mat.inspections.collectionextract.ExtractedMap;
import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.SnapshotInfo;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.IObject;

public final class OverviewView {
    private OverviewView() {
    }

    /** 精简版概览：仅基础字段。 */
    public static String toJson(ISnapshot snapshot) {
        return baseInfo(snapshot, snapshot.getSnapshotInfo()).endObj();
    }

    /** 完整概览：基础字段 + heapFormat/useCompressedOops/文件信息等 + system properties。 */
    public static String toJsonFull(ISnapshot snapshot) {
        // Each optional field is written only when the snapshot carries it, so an absent property
        // leaves no key at all rather than a null.
        SnapshotInfo info = snapshot.getSnapshotInfo();
        Json j = baseInfo(snapshot, info);
        prop(j, info, "heapFormat", "$heapFormat");
        Serializable oops = info.getProperty("$useCompressedOops");
        if (oops != null) j.kv("useCompressedOops", oops.toString());
        Serializable runtimeId = info.getProperty("$runtimeId");
        if (runtimeId != null) j.kv("snapshotIdentifier", runtimeId.toString());
        if (info.getPath() != null) {
            j.kv("filePath", info.getPath());
            try {
                // File.length returns 0 for a missing file, so a dump that is no longer at its
                // path still yields fileLengthBytes of 0.
                long len = new File(info.getPath()).length();
                j.kv("fileLengthBytes", len).kv("fileLength", Json.humanBytes(len));
            } catch (Throwable ignore) {
            }
        }
        String javaVersion = null;
        Json sysProps = Json.arr();
        try {
            // Exact class match only, and the first java.lang.System class found is used.
            Collection<IClass> classes = snapshot.getClassesByName("java.lang.System", false);
            if (classes != null && !classes.isEmpty()) {
                IClass sys = classes.iterator().next();
                Object props = sys.resolveValue("props");
                // Two static field names are tried in turn; if neither resolves to a heap object,
                // systemProperties stays an empty array.
                if (props == null) props = sys.resolveValue("systemProperties");
                if (props instanceof IObject mapObj) {
                    ExtractedMap map = CollectionExtractionUtils.extractMap(mapObj);
                    if (map != null) {
                        // The TreeMap sorts the output by key, and if two entries render to the
                        // same key text the later one wins.
                        TreeMap<String, String> sorted = new TreeMap<>();
                        int n = 0;
                        for (Map.Entry<IObject, IObject> e : map) {
                            // The check uses the value before incrementing, so at most 1001
                            // entries are read.
                            if (n++ > 1000) break;
                            IObject k = e.getKey();
                            IObject v = e.getValue();
                            String ks = k != null ? safeName(k) : "null";
                            String vs = v != null ? safeName(v) : "null";
                            sorted.put(ks, vs);
                        }
                        for (Map.Entry<String, String> e : sorted.entrySet()) {
                            sysProps.item(Json.obj().kv("name", e.getKey()).kv("value", e.getValue()).endObj());
                        }
                        // javaVersion is taken from the extracted properties and later written
                        // under two keys.
                        javaVersion = sorted.get("java.version");
                    }
                }
            }
        } catch (Throwable ignore) {
        }
        j.raw("systemProperties", sysProps.endArr());
        if (javaVersion != null) {
            j.kv("javaVersion", javaVersion).kv("java.version", javaVersion);
        }
        return j.endObj();
    }

    /**
     * Returns the object still open so callers can append keys before endObj. Several values are
     * written under more than one alias key.
     */
    private static Json baseInfo(ISnapshot snapshot, SnapshotInfo info) {
        Json j = Json.obj()
                .kv("usedHeapSize", info.getUsedHeapSize())
                .kv("usedHeapSizeHuman", Json.humanBytes(info.getUsedHeapSize()))
                .kv("usedHeap", info.getUsedHeapSize())
                .kv("heapUsed", info.getUsedHeapSize())
                .kv("identifierSize", info.getIdentifierSize());
        j.kv("committedHeapSize", info.getUsedHeapSize())
                .kv("committedHeap", info.getUsedHeapSize())
                .kv("numObjects", info.getNumberOfObjects())
                .kv("objectCount", info.getNumberOfObjects())
                .kv("objects", info.getNumberOfObjects())
                .kv("numClasses", info.getNumberOfClasses())
                .kv("classCount", info.getNumberOfClasses())
                .kv("classes", info.getNumberOfClasses())
                .kv("numClassLoaders", info.getNumberOfClassLoaders())
                .kv("classLoaderCount", info.getNumberOfClassLoaders())
                .kv("classloaders", info.getNumberOfClassLoaders())
                .kv("numGcRoots", info.getNumberOfGCRoots());
        if (info.getJvmInfo() != null) j.kv("jvmInfo", info.getJvmInfo());
        // The date is formatted as yyyy-MM-dd HH:mm:ss in the JVM's default time zone.
        if (info.getCreationDate() != null) {
            j.kv("creationDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .format(info.getCreationDate()));
        }
        return j;
    }

    private static void prop(Json j, SnapshotInfo info, String outKey, String propKey) {
        Serializable v = info.getProperty(propKey);
        if (v != null) j.kv(outKey, v.toString());
    }

    /**
     * Prefers getClassSpecificName and falls back to ObjectRows.safeDisplayName when that returns
     * null or throws.
     */
    private static String safeName(IObject o) {
        try {
            String s = o.getClassSpecificName();
            if (s != null) return s;
        } catch (Throwable ignore) {
        }
        return ObjectRows.safeDisplayName(o);
    }
}
