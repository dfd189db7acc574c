// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.hprof;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.mat.hprof.HprofSnapshot.IntArr;
import org.eclipse.mat.snapshot.IPathsFromGCRootsComputer;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.NamedReference;

/** Walks back from an object over its referrers, best first by (hops so far + hops from the GC roots to the
 *  referrer): whole paths come out shortest first, each a new one. An object ends at most MAX_PER_OBJECT
 *  partial paths; the search gives up after MAX_PATHS of them. */
final class PathsComputer implements IPathsFromGCRootsComputer {
    private static final int MAX_PER_OBJECT = 10, MAX_PATHS = 2_000_000;
    private final HprofSnapshot snap;
    private final int[] rootDist;
    private final byte[] expanded;
    private final Map<Integer, Set<String>> excludes = new HashMap<>();
    /** Partial paths: the object, and the index of the partial path it extends (-1 for the start). */
    private final IntArr node = new IntArr(), prev = new IntArr();
    /** Indexes of partial paths by estimated whole length. */
    private final List<IntArr> queue = new ArrayList<>();
    private int min;

    PathsComputer(HprofSnapshot snap, int target, Map<IClass, Set<String>> excludeMap) {
        this.snap = snap;
        this.rootDist = snap.rootDistances();
        this.expanded = new byte[rootDist.length];
        if (excludeMap != null) excludeMap.forEach((c, f) -> excludes.put(c.getObjectId(), f));
        push(target, -1, rootDist[target]);
    }

    private void push(int obj, int from, int estimate) {
        while (queue.size() <= estimate) queue.add(new IntArr());
        queue.get(estimate).add(node.size);
        node.add(obj);
        prev.add(from);
        min = Math.min(min, estimate);
    }

    @Override public int[] getNextShortestPath() {
        while (node.size < MAX_PATHS) {
            while (min < queue.size() && queue.get(min).size == 0) min++;
            if (min >= queue.size()) return null;
            int p = queue.get(min).a[--queue.get(min).size];
            int v = node.a[p], length = min - rootDist[v];
            if (expanded[v] >= MAX_PER_OBJECT) continue;
            expanded[v]++;
            if (snap.isGCRoot(v)) return path(p);
            for (int u : snap.getInboundRefererIds(v))
                if (rootDist[u] >= 0 && !onPath(p, u) && !excluded(u, v)) push(u, p, length + 1 + rootDist[u]);
        }
        return null;
    }

    /** Every object of a partial path has been expanded, so one never expanded is on none. */
    private boolean onPath(int p, int obj) {
        if (expanded[obj] == 0) return false;
        for (; p >= 0; p = prev.a[p]) if (node.a[p] == obj) return true;
        return false;
    }

    /** Whether every reference from u to v is through a field excluded for u's class (or, u being a class, for its statics). */
    private boolean excluded(int u, int v) {
        if (excludes.isEmpty()) return false;
        int cls = excludes.containsKey(u) ? u : snap.getClassIdOf(u);
        if (!excludes.containsKey(cls)) return false;
        Set<String> fields = excludes.get(cls);
        if (fields == null) return true;
        for (NamedReference r : snap.getObject(u).getOutboundReferences())
            if (r.getObjectAddress() == snap.mapIdToAddress(v) && !fields.contains(r.getName())) return false;
        return true;
    }

    private int[] path(int p) {
        IntArr ids = new IntArr();
        for (; p >= 0; p = prev.a[p]) ids.add(node.a[p]);
        int[] out = new int[ids.size];
        for (int i = 0; i < out.length; i++) out[i] = ids.a[out.length - 1 - i];
        return out;
    }
}
