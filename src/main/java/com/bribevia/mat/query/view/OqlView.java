/*
 * Runs an OQL query against a snapshot and renders whatever it yields as one JSON object tagged by
 * kind. execute dispatches on the result type. An array of object ids is cached through
 * ResultSetCache and shown either as a histogram via HistogramView or as a paged, optionally
 * sorted object list. An IResultTable becomes a paged table of string cells, and anything else
 * becomes a scalar string. Both paged renderers share the same offset and limit arithmetic and add
 * a cursor when rows remain.
 */
package com.bribevia.mat.query.view;

import com.bribevia.mat.query.core.ResultSetCache;
import com.bribevia.mat.query.model.Json;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.eclipse.mat.query.Column;
import org.eclipse.mat.query.IContextObject;
import org.eclipse.mat.query.IResultTable;
import org.eclipse.mat.snapshot.IOQLQuery;
import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.SnapshotFactory;
import org.eclipse.mat.util.VoidProgressListener;

public final class OqlView {
    /**
     * A single shared listener, so query execution reports no progress.
     */
    private static final VoidProgressListener SILENT = new VoidProgressListener();

    public static String execute(ISnapshot snapshot, String oql, int limit, int offset,
                                 String view, String sort, ResultSetCache cache, String dumpDirOrNull) throws Exception {
        IOQLQuery query = SnapshotFactory.createQuery(oql);
        Object result = query.execute(snapshot, SILENT);
        if (result == null) {
            return Json.obj().kv("kind", "empty").kv("totalRows", 0L).endObj();
        }
        if (result instanceof int[] ids) {
            // The whole id set is cached before rendering, so the returned resultSetId refers to
            // the full result rather than one page; it stays null when no cache is given.
            String rsId = cache != null ? cache.put(dumpDirOrNull, ids) : null;
            // view is matched ignoring case, and any other value falls through to the object list.
            if ("histogram".equalsIgnoreCase(view)) {
                String json = HistogramView.bySubset(snapshot, ids, limit, offset, parseSort(sort), true);
                Json out = Json.obj()
                        .kv("kind", "histogram")
                        .kv("resultObjects", ids.length)
                        .raw("histogram", json);
                if (rsId != null) out.kv("resultSetId", rsId);
                return out.endObj();
            }
            return renderObjectIds(snapshot, ids, limit, offset, sort, rsId);
        }
        if (result instanceof IResultTable table) {
            return renderTable(snapshot, table, limit, offset);
        }
        // Any other result type is reported through String.valueOf.
        return Json.obj().kv("kind", "scalar").kv("value", String.valueOf(result)).endObj();
    }

    /**
     * Arrays.sort with a comparator needs an object array, hence the boxing.
     */
    private static Integer[] box(int[] a) {
        Integer[] b = new Integer[a.length];
        for (int i = 0; i < a.length; i++) b[i] = a[i];
        return b;
    }

    /**
     * Unknown or null sort names fall back to shallow size, and matching ignores case.
     */
    private static HistogramView.Sort parseSort(String s) {
        if (s == null) return HistogramView.Sort.SHALLOW;
        return switch (s.toLowerCase()) {
            case "retained" -> HistogramView.Sort.RETAINED;
            case "count" -> HistogramView.Sort.COUNT;
            default -> HistogramView.Sort.SHALLOW;
        };
    }

    private static String renderObjectIds(ISnapshot snapshot, int[] ids, int limit, int offset, String sort, String resultSetId) throws Exception {
        Integer[] order = box(ids);
        // A non-blank sort orders largest first, and any value other than retained sorts by
        // shallow size. A null or blank sort keeps the query's order.
        if (sort != null && !sort.isBlank()) {
            boolean byRet = "retained".equalsIgnoreCase(sort);
            Arrays.sort(order, (a, b) -> {
                try {
                    long va = byRet ? snapshot.getRetainedHeapSize(a) : snapshot.getHeapSize(a);
                    long vb = byRet ? snapshot.getRetainedHeapSize(b) : snapshot.getHeapSize(b);
                    return Long.compare(vb, va);
                } catch (Exception e) {
                    return 0;
                }
            });
        }
        int total = order.length;
        // With 50 ids, offset 40 and limit 20 yield rows 40 to 49, returned 10 and no cursor.
        // Offset 60 clamps both bounds to 50 and returns an empty page.
        int from = Math.min(offset, total);
        int to = Math.min(offset + limit, total);
        Json rows = Json.arr();
        for (int i = from; i < to; i++) {
            rows.item(ObjectRows.row(snapshot, order[i]));
        }
        Json out = Json.obj()
                .kv("kind", "objectList")
                .raw("rows", rows.endArr())
                .kv("totalRows", total)
                .kv("returned", to - from)
                .kv("truncated", to < total);
        if (resultSetId != null) out.kv("resultSetId", resultSetId);
        // The cursor names the next offset to request and appears only when rows were left out.
        if (to < total) out.kv("cursor", "offset:" + to);
        return out.endObj();
    }

    private static String renderTable(ISnapshot snapshot, IResultTable table, int limit, int offset) {
        Column[] cols = table.getColumns();
        int total = table.getRowCount();
        int from = Math.min(offset, total);
        int to = Math.min(offset + limit, total);

        Json colsJson = Json.arr();
        for (Column c : cols) colsJson.item(Json.obj().kv("label", c.getLabel()).endObj());

        Json rows = Json.arr();
        for (int r = from; r < to; r++) {
            Object row = table.getRow(r);
            Json cells = Json.arr();
            for (int ci = 0; ci < cols.length; ci++) {
                Object val = table.getColumnValue(row, ci);
                // Every cell is emitted as a quoted, escaped string, whatever the column's value
                // type.
                cells.item("\"" + escape(String.valueOf(val)) + "\"");
            }
            // -1 marks rows whose context is missing or could not be read.
            int objId = -1;
            try {
                IContextObject ctx = table.getContext(row);
                if (ctx != null) objId = ctx.getObjectId();
            } catch (Throwable ignore) {
            }
            rows.item(Json.obj().kv("objectId", objId).raw("cells", cells.endArr()).endObj());
        }

        Json out = Json.obj()
                .kv("kind", "table")
                .raw("columns", colsJson.endArr())
                .raw("rows", rows.endArr())
                .kv("totalRows", total)
                .kv("returned", to - from)
                .kv("truncated", to < total);
        if (to < total) out.kv("cursor", "offset:" + to);
        return out.endObj();
    }

    private static String escape(String s) {
        if (s == null) return "";
        // Backslashes are escaped first so the backslashes added by the later replacements are not
        // doubled. Any other control character gets a four-digit hex escape.
        String e = s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
        return Pattern.compile("[\\x00-\\x1f]").matcher(e)
                .replaceAll(m -> String.format("\\\\u%04x", (int) m.group().charAt(0)));
    }
}
