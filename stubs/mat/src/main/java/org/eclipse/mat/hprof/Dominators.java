// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.hprof;

import java.util.Arrays;

import org.eclipse.mat.util.IProgressListener;

/** Lengauer-Tarjan (with path compression) over int arrays. Nodes 0..n-1 are the objects, node n the
 *  synthetic root whose successors are the GC roots; every object must be reachable from it. */
final class Dominators {
    private Dominators() {}

    /** Fills idom (idom[v] = n for objects right under the synthetic root) and order (the objects in DFS preorder). */
    static void compute(int n, int[] roots, boolean[] isRoot, int[] outStart, int[] outIds, int[] inStart, int[] inIds,
                        int[] idom, int[] order, IProgressListener listener) {
        int total = n + 1;
        int[] dfnum = new int[total], vertex = new int[total], parent = new int[total];
        Arrays.fill(dfnum, -1);
        // Depth-first numbering from the synthetic root, i.e. from each GC root in turn; iterative, with a
        // stack of nodes and of the next edge to try.
        int[] stack = new int[total], edge = new int[total];
        int count = 1;
        vertex[0] = n;
        dfnum[n] = 0;
        for (int r : roots) {
            if (dfnum[r] >= 0) continue;
            int sp = 0, w = r, v = n;
            while (true) {
                if (w >= 0) {
                    dfnum[w] = count;
                    vertex[count++] = w;
                    parent[w] = v;
                    stack[sp] = w;
                    edge[sp++] = outStart[w];
                    if ((count & 0xffff) == 0) HprofSnapshot.check(listener);
                }
                if (sp == 0) break;
                v = stack[sp - 1];
                int e = edge[sp - 1], end = outStart[v + 1];
                while (e < end && dfnum[outIds[e]] >= 0) e++;
                edge[sp - 1] = e + 1;
                w = e < end ? outIds[e] : -1;
                if (w < 0) sp--;
            }
        }
        if (count != total) throw new IllegalStateException("dominators: " + (total - count) + " objects not reachable");

        int[] semi = new int[total], ancestor = new int[total], best = new int[total], sameDom = new int[total];
        int[] bucketHead = new int[total], bucketNext = new int[total], chain = stack;
        Arrays.fill(ancestor, -1);
        Arrays.fill(sameDom, -1);
        Arrays.fill(bucketHead, -1);
        for (int v = 0; v < total; v++) best[v] = v;
        for (int i = total - 1; i > 0; i--) {
            if ((i & 0xffff) == 0) HprofSnapshot.check(listener);
            int v = vertex[i], p = parent[v], s = dfnum[p];
            int predEnd = inStart[v + 1];
            for (int k = inStart[v]; k <= predEnd; k++) {
                int u = k < predEnd ? inIds[k] : (isRoot[v] ? n : -1);
                if (u < 0) continue;
                int s2 = dfnum[u] <= dfnum[v] ? dfnum[u] : semi[eval(u, ancestor, best, semi, chain)];
                if (s2 < s) s = s2;
            }
            semi[v] = s;
            int sv = vertex[s];
            bucketNext[v] = bucketHead[sv];
            bucketHead[sv] = v;
            ancestor[v] = p;
            for (int b = bucketHead[p]; b >= 0; b = bucketNext[b]) {
                int y = eval(b, ancestor, best, semi, chain);
                if (semi[y] == semi[b]) idom[b] = p;
                else sameDom[b] = y;
            }
            bucketHead[p] = -1;
        }
        for (int i = 1; i < total; i++) {
            int v = vertex[i];
            if (sameDom[v] >= 0) idom[v] = idom[sameDom[v]];
            order[i - 1] = v;
        }
    }

    /** The ancestor of v (in the linked forest) with the lowest semi, compressing the path on the way. */
    private static int eval(int v, int[] ancestor, int[] best, int[] semi, int[] chain) {
        if (ancestor[v] < 0) return v;
        int k = 0;
        chain[k] = v;
        while (ancestor[ancestor[chain[k]]] >= 0) {
            chain[k + 1] = ancestor[chain[k]];
            k++;
        }
        for (k--; k >= 0; k--) {
            int x = chain[k], a = ancestor[x];
            ancestor[x] = ancestor[a];
            if (semi[best[a]] < semi[best[x]]) best[x] = best[a];
        }
        return best[v];
    }
}
