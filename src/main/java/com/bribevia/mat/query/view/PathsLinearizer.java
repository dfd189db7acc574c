/*
 * Turns MAT's shortest paths from GC roots to one object into a JSON array of chains.
 * pathsFromGCRoots pulls paths from the computer one at a time, truncates each to maxDepth hops
 * and drops duplicates by their id sequence. Each new path goes to renderChain, which builds one
 * hop object per id with label, type, shallow and retained sizes. On whole paths it also adds the
 * GC root types.
 */
package com.bribevia.mat.query.view;

import com.bribevia.mat.query.model.Json;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.mat.snapshot.IPathsFromGCRootsComputer;
import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.model.GCRootInfo;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.IObject;

/**
 * GC-root 链路线性化：把 MAT 的 IPathsFromGCRootsComputer 结果转成 [{length,chain}]，
 * 每跳带 label/type/shallow/retained，并去重。
 */
final class PathsLinearizer {
    private static final Logger LOG = Logger.getLogger(PathsLinearizer.class.getName());

    private PathsLinearizer() {
    }

    /** GC root 到指定对象的最短链（去重、最多 maxPaths 条，每条最多 maxDepth 跳）。 */
    static String pathsFromGCRoots(ISnapshot snapshot, int objectId, int maxPaths, int maxDepth) {
        Json out = Json.arr();
        try {
            // An empty exclude map means no reference fields are excluded from the path search.
            Map<IClass, Set<String>> excludeMap = Collections.emptyMap();
            IPathsFromGCRootsComputer c = snapshot.getPathsFromGCRoots(objectId, excludeMap);
            // Keys of chains already emitted; two paths that share their first maxDepth ids
            // collapse into one after truncation.
            Set<String> seen = new HashSet<>();

            int emitted = 0;
            // 最多取 2*maxPaths 次，给重复链留余量
            for (int attempt = 0; attempt < maxPaths * 2 && emitted < maxPaths; attempt++) {
                int[] ids = c.getNextShortestPath();
                // A null or empty path means the computer has no more paths.
                if (ids == null || ids.length == 0) break;
                // Only a whole path ends at its GC root.
                boolean whole = ids.length <= maxDepth;
                if (!whole) {
                    ids = truncate(ids, maxDepth);
                }

                String key = keyOf(ids);
                if (seen.add(key)) {
                    out.item(renderChain(snapshot, ids, whole));
                    emitted++;
                }
            }
        } catch (Throwable e) {
            // On any failure the chains emitted so far are still returned, so callers get a
            // partial or empty array instead of an exception.
            LOG.log(Level.WARNING, "pathsFromGCRoots failed for " + objectId, e);
        }
        return out.endArr();
    }

    /**
     * Keeps the leading max ids, so the object end of the path survives and the root end is
     * dropped.
     */
    private static int[] truncate(int[] ids, int max) {
        int[] out = new int[Math.min(ids.length, max)];
        System.arraycopy(ids, 0, out, 0, out.length);
        return out;
    }

    /**
     * Ids are joined with trailing commas, so [5, 9, 2] gives 5,9,2, and [1, 23] and [12, 3] stay
     * distinct.
     */
    private static String keyOf(int[] ids) {
        StringBuilder sb = new StringBuilder(ids.length * 6);
        for (int id : ids) sb.append(id).append(',');
        return sb.toString();
    }

    /**
     * Returns an object holding length, the number of ids after truncation, and chain, one hop per
     * id.
     */
    private static String renderChain(ISnapshot snapshot, int[] ids, boolean whole) throws Exception {
        Json arr = Json.arr();
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            // The last id of a whole path is the hop flagged as the GC root; a truncated path has none.
            boolean isRoot = whole && (i == ids.length - 1);
            IObject o = safeObject(snapshot, id);
            // Objects that cannot be read are labelled by their heap address in hex.
            String label = (o != null) ? ObjectRows.safeDisplayName(o) : "object @" + Long.toHexString(snapshot.mapIdToAddress(id));
            String type = o != null && o.getClazz() != null ? o.getClazz().getName() : "?";
            long shallow = 0, retained = 0;
            try {
                shallow = snapshot.getHeapSize(id);
            } catch (Throwable ignore) {
            }
            try {
                retained = snapshot.getRetainedHeapSize(id);
            } catch (Throwable ignore) {
            }
            // A negative retained size is taken as approximate: its magnitude is reported and
            // retainedApprox is set.
            boolean approxRet = retained < 0;
            retained = Math.abs(retained);
            Json hop = Json.obj()
                    .kv("objectId", id)
                    .kv("label", label)
                    .kv("type", type)
                    .kv("shallowBytes", shallow)
                    .kv("shallow", Json.humanBytes(shallow))
                    .kv("retainedBytes", retained)
                    .kv("retained", Json.humanBytes(retained));
            if (approxRet) hop.kv("retainedApprox", true);
            if (isRoot) {
                hop.kv("gcRoot", true);
                // Root types are the numeric GCRootInfo type codes joined by commas, and the key
                // is omitted when none can be read.
                String[] gcTypes = safeGcRoots(snapshot, id);
                if (gcTypes != null && gcTypes.length > 0) {
                    hop.kv("gcRootTypes", String.join(",", gcTypes));
                }
            }
            arr.item(hop.endObj());
        }
        return Json.obj()
                .kv("length", ids.length)
                .raw("chain", arr.endArr())
                .endObj();
    }

    private static IObject safeObject(ISnapshot s, int id) {
        try {
            return s.getObject(id);
        } catch (Throwable t) {
            return null;
        }
    }

    private static String[] safeGcRoots(ISnapshot s, int id) {
        try {
            GCRootInfo[] info = s.getGCRootInfo(id);
            if (info == null || info.length == 0) return null;
            String[] out = new String[info.length];
            for (int i = 0; i < info.length; i++) {
                out[i] = String.valueOf(info[i].getType());
            }
            return out;
        } catch (Throwable t) {
            return null;
        }
    }
}
