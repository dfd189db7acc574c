package com.bribevia.mat.query.view;

import com.bribevia.mat.query.model.Json;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.model.IObject;
import org.eclipse.mat.snapshot.model.NamedReference;

/**
 * Dominator tree browsed lazily, one level at a time:
 * <ul>
 *   <li>{@link #children} — given a dominator-id and how many rows to skip,
 *       returns the next chunk of immediate-dominated children sorted by
 *       retained-size descending.</li>
 * </ul>
 */
public final class DominatorView
{
    private DominatorView()
    {
    }

    /**
     * Returns a paged page of the children (immediate dominated) of a single
     * dominator. A {@code parent} of {@code null}, blank or {@code "ROOT"}
     * means the synthetic root. Each row carries:
     * <ul>
     *   <li>{@code fieldName}: the field/reference that connects the parent to
     *       this child ({@code ""} when the name cannot be determined). This is
     *       what makes nested dominator-tree expansion meaningful for humans:
     *       you see <em>why</em> an object dominates another, not just
     *       <em>that</em> it does.</li>
     *   <li>{@code retainedBytes} + {@code shallowBytes} for sizing.</li>
     *   <li>{@code expandable} flag when the child itself has further children
     *       (avoids the agent doing an extra round-trip just to probe).</li>
     * </ul>
     */
    public static String children(ISnapshot snapshot, String parent, int top, int offset) throws Exception
    {
        // Parse parent. ROOT (or null) maps to the synthetic root id -1; any
        // other value must be a decimal object id. A non-numeric non-ROOT
        // string is a user error and surfaces as such rather than being
        // silently coerced to ROOT.
        int parentId;
        // "root" matches in any case, and a blank parent also means the synthetic root.
        if (parent == null || parent.isBlank() || "ROOT".equalsIgnoreCase(parent))
        {
            parentId = -1;
        }
        else
        {
            try
            {
                parentId = Integer.parseInt(parent);
            }
            catch (NumberFormatException nfe)
            {
                throw new IllegalArgumentException(
                    "invalid 'parent' parameter (expected ROOT or decimal object id): " + parent, nfe);
            }
        }
        // Parent id -1 asks for the objects directly under the synthetic root.
        int[] childIds = snapshot.getImmediateDominatedIds(parentId);

        // Build a child→field map from the *outbound references* of the
        // parent, so each child can be annotated with the field name.
        // For synthetic root (parentId == -1) we have no outbound refs.
        Map<Integer, String> fieldNames = buildFieldNameMap(snapshot, parentId);

        // Arrays.sort with a comparator needs objects, so the primitive ids are boxed first.
        Integer[] boxed = box(childIds);
        // Sort by retained size descending — the most useful order for a tree.
        Arrays.sort(boxed, (a, b) -> Long.compare(retained(snapshot, b), retained(snapshot, a)));

        long totalHeap = snapshot.getSnapshotInfo().getUsedHeapSize();
        int total = boxed.length;
        // An offset past the end clamps both bounds to total, which yields an empty page.
        int from = Math.min(offset, total);
        int to = Math.min(offset + top, total);

        Json rows = Json.arr();
        for (int i = from; i < to; i++)
        {
            int id = boxed[i];
            IObject o = snapshot.getObject(id);
            long ret = o.getRetainedHeapSize();
            long shallow = o.getUsedHeapSize();
            // Guards against dividing by a zero used-heap size.
            double pct = totalHeap > 0 ? (100.0 * ret / totalHeap) : 0.0;
            // This costs one extra dominator lookup per returned row, but only for rows on this
            // page.
            boolean expandable = snapshot.getImmediateDominatedIds(id).length > 0;
            rows.item(Json.obj()
                .kv("objectId", id)
                .kv("id", id)
                .kv("fieldName", fieldNames.getOrDefault(id, ""))
                .kv("label", ObjectRows.safeDisplayName(o))
                .kv("className", o.getClazz() != null ? o.getClazz().getName() : "?")
                .kv("type", o.getClazz() != null ? o.getClazz().getName() : "?")
                .kv("shallowBytes", shallow)
                .kv("shallow", Json.humanBytes(shallow))
                .kv("retainedBytes", ret)
                .kv("retained", Json.humanBytes(ret))
                .kv("percent", round1(pct))
                .kv("retainedPercent", round1(pct))
                .kv("expandable", expandable)
                .endObj());
        }

        Json out = Json.obj()
            .kv("parent", parent)
            .raw("rows", rows.endArr())
            .kv("totalRows", total)
            .kv("returned", to - from);
        // The cursor is set only when rows remain, and it holds the next offset. Example: offset
        // 0, top 25, total 40 gives "offset:25".
        if (to < total) out.kv("cursor", "offset:" + to);
        return out.endObj();
    }

    /**
     * Builds a child-id → field-name map from the parent's outbound references.
     * Errors are swallowed so that a failure here never breaks a whole tree
     * expansion — the caller can still navigate without field names.
     */
    private static Map<Integer, String> buildFieldNameMap(ISnapshot s, int parentId)
    {
        Map<Integer, String> map = new HashMap<>();
        // The synthetic root has no object, so there are no references to read.
        if (parentId == -1) return map;
        try
        {
            IObject parent = s.getObject(parentId);
            List<NamedReference> refs = parent.getOutboundReferences();
            if (refs == null) return map;
            for (NamedReference r : refs)
            {
                try
                {
                    int cid = r.getObjectId();
                    // Negative ids are not real objects and never match a child id.
                    if (cid >= 0)
                        map.putIfAbsent(cid, r.getName());
                }
                catch (Exception ignored)
                {
                    // best-effort only
                }
            }
        }
        catch (Exception ignored)
        {
            // best-effort only
        }
        return map;
    }

    private static long retained(ISnapshot s, int id)
    {
        try
        {
            return s.getRetainedHeapSize(id);
        }
        catch (Exception e)
        {
            return 0L;
        }
    }

    private static Integer[] box(int[] a)
    {
        Integer[] b = new Integer[a.length];
        for (int i = 0; i < a.length; i++) b[i] = a[i];
        return b;
    }

    /** Rounds to one decimal place. */
    private static double round1(double v)
    {
        return Math.round(v * 10.0) / 10.0;
    }
}
