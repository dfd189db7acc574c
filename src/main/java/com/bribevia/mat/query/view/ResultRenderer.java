/*
 * Converts an Eclipse MAT query result into a JSON string whose "kind" field names the shape that
 * follows. render checks the runtime type in a fixed order: table, tree, pie chart found by class
 * name, text, composite result, section, query spec and generic spec; anything else is wrapped as
 * raw text. Composite, section and query nodes recurse with a depth counter bounded by MAX_DEPTH.
 * Tables return at most 200 rows, and trees return one level of at most 100 elements. Table and
 * tree rows share cell rendering, where a "retained" column turns negative numbers into their
 * absolute value and marks the row retainedApprox.
 */
package com.bribevia.mat.query.view;

import com.bribevia.mat.query.model.Json;

import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.mat.query.Column;
import org.eclipse.mat.query.IContextObject;
import org.eclipse.mat.query.IResult;
import org.eclipse.mat.query.IResultPie;
import org.eclipse.mat.query.IResultTable;
import org.eclipse.mat.query.IResultTree;
import org.eclipse.mat.query.results.CompositeResult;
import org.eclipse.mat.query.results.TextResult;
import org.eclipse.mat.report.QuerySpec;
import org.eclipse.mat.report.SectionSpec;
import org.eclipse.mat.report.Spec;

/**
 * 把 MAT 的查询结果（{@link IResult}）渲染成自描述的 JSON 字符串。
 * <ul>
 *   <li>表格按列名 + 单元值输出，label 含 "retained" 的列识别为保留堆列，负数按近似值处理并标记；</li>
 *   <li>树只展开一层，给出每行对象 ID 与是否可展开；</li>
 *   <li>无法识别的结果兜底为 {@code {kind:"raw"}}。</li>
 * </ul>
 */
public final class ResultRenderer {

    /** 树展开上限（每一层）。 */
    private static final int DEFAULT_TREE_LIMIT = 100;
    /** 递归深度上限，防过深的 section/结果嵌套。 */
    private static final int MAX_DEPTH = 6;

    /**
     * Holds only static methods, so no instances are created.
     */
    private ResultRenderer() {
    }

    public static String render(IResult result) {
        // The public entry point starts the depth at 0.
        return render(result, 0);
    }

    private static String render(IResult result, int depth) {
        // The null test comes before the depth test, so a null result is reported as empty at any
        // depth.
        if (result == null) {
            return Json.obj().kv("kind", "empty").endObj();
        }
        // The check runs before type dispatch, so anything reached at depth 7 or deeper, even a
        // table, becomes a truncated marker.
        if (depth > MAX_DEPTH) {
            return Json.obj().kv("kind", "truncated").kv("reason", "max depth").endObj();
        }

        // 结构化路径：表格、树
        if (result instanceof IResultTable table) {
            // Tables and trees do not recurse, so the depth is not passed on.
            return renderTable(table);
        }
        if (result instanceof IResultTree tree) {
            // Passing a null parent selects the root elements, so only the top level is rendered.
            return renderTreeLevel(tree, null, DEFAULT_TREE_LIMIT);
        }
        // Pie charts are recognised by the simple name of their class or of any superclass.
        // asPieImpl then casts to the IResultPie type that renderPie expects.
        if (isPieImpl(result)) {
            return renderPie(asPieImpl(result));
        }
        if (result instanceof TextResult tr) {
            // The html flag is false when the text is null; otherwise it comes from the looksHtml
            // heuristic.
            return Json.obj()
                    .kv("kind", "text")
                    .kv("html", tr.getText() != null && looksHtml(tr.getText()))
                    .kv("text", tr.getText())
                    .endObj();
        }
        if (result instanceof CompositeResult cr) {
            Json sections = Json.arr();
            // Each entry keeps its name, and its result is rendered one level deeper.
            for (CompositeResult.Entry e : cr.getResultEntries()) {
                sections.item(Json.obj().kv("name", e.getName())
                        .raw("result", render(e.getResult(), depth + 1)).endObj());
            }
            return Json.obj().kv("kind", "composite").raw("sections", sections.endArr()).endObj();
        }
        // This branch and the QuerySpec branch must come before the generic Spec branch, which
        // would emit only a name.
        if (result instanceof SectionSpec section) {
            Json parts = Json.arr();
            List<Spec> children = section.getChildren();
            if (children != null) {
                for (Spec child : children) parts.item(renderSpec(child, depth + 1));
            }
            // Name and status are omitted when null, and status is written as its enum constant
            // name.
            Json out = Json.obj().kv("kind", "section");
            if (section.getName() != null) out.kv("name", section.getName());
            if (section.getStatus() != null) out.kv("status", section.getStatus().name());
            out.raw("parts", parts.endArr());
            return out.endObj();
        }
        if (result instanceof QuerySpec qs) {
            return renderQuerySpec(qs, depth);
        }
        if (result instanceof Spec spec) {
            return renderSpec(spec, depth);
        }
        // Fallback for unrecognised types: the value is the result's toString text.
        return Json.obj().kv("kind", "raw").kv("value", String.valueOf(result)).endObj();
    }

    /** 递归渲染 Spec（report 树结点）——直接内嵌子节点。 */
    private static String renderSpec(Spec spec, int depth) {
        // Depth grows through nested sections here but is compared with MAX_DEPTH only when a
        // query's result passes through render.
        if (spec instanceof QuerySpec qs) return renderQuerySpec(qs, depth);
        if (spec instanceof SectionSpec section) {
            Json parts = Json.arr();
            List<Spec> children = section.getChildren();
            if (children != null) {
                for (Spec child : children) parts.item(renderSpec(child, depth + 1));
            }
            Json out = Json.obj().kv("kind", "section");
            if (section.getName() != null) out.kv("name", section.getName());
            if (section.getStatus() != null) out.kv("status", section.getStatus().name());
            out.raw("parts", parts.endArr());
            return out.endObj();
        }
        // Any other spec is reduced to its kind and optional name.
        Json out = Json.obj().kv("kind", "spec");
        if (spec.getName() != null) out.kv("name", spec.getName());
        return out.endObj();
    }

    /** QuerySpec 含命令与一个 result：展开输出。 */
    private static String renderQuerySpec(QuerySpec qs, int depth) {
        // A null or empty command is left out. A null inner result renders as kind "empty" through
        // render.
        Json out = Json.obj().kv("kind", "query");
        if (qs.getName() != null) out.kv("name", qs.getName());
        String cmd = qs.getCommand();
        if (cmd != null && !cmd.isEmpty()) out.kv("command", cmd);
        IResult inner = qs.getResult();
        out.raw("result", render(inner, depth + 1));
        return out.endObj();
    }

    private static String renderTable(IResultTable table) {
        Column[] cols = table.getColumns();
        // The retained-column flags are computed once per column and reused for every row.
        boolean[] retainedCol = new boolean[cols.length];
        Json colsJson = Json.arr();
        for (int ci = 0; ci < cols.length; ci++) {
            Column c = cols[ci];
            String label = c.getLabel();
            // The match ignores case, so a label such as "Retained Heap" is flagged.
            retainedCol[ci] = label != null && label.toLowerCase().contains("retained");
            colsJson.item(Json.obj().kv("label", label).kv("retained", retainedCol[ci]).endObj());
        }
        int total = table.getRowCount();
        // For example, 350 rows give returned = 200 and truncated = true.
        int limit = Math.min(total, 200);
        Json rows = Json.arr();
        for (int r = 0; r < limit; r++) {
            Object row = table.getRow(r);
            rows.item(renderStructuredRow(table, cols, retainedCol, row));
        }
        Json out = Json.obj()
                .kv("kind", "table")
                .raw("columns", colsJson.endArr())
                .raw("rows", rows.endArr())
                .kv("totalRows", total)
                .kv("returned", limit)
                .kv("truncated", limit < total);
        return out.endObj();
    }

    /**
     * With a null parent this renders the roots; otherwise it renders that parent's children, each
     * capped at limit.
     */
    private static String renderTreeLevel(IResultTree tree, Object parent, int limit) {
        Column[] cols = tree.getColumns();
        boolean[] retainedCol = new boolean[cols.length];
        List<?> elements = parent == null ? tree.getElements() : tree.getChildren(parent);
        Json colsJson = Json.arr();
        for (int ci = 0; ci < cols.length; ci++) {
            Column c = cols[ci];
            String label = c.getLabel();
            retainedCol[ci] = label != null && label.toLowerCase().contains("retained");
            colsJson.item(Json.obj().kv("label", label).kv("retained", retainedCol[ci]).endObj());
        }
        // A null element list counts as 0, so the loop never calls get on it.
        int total = elements == null ? 0 : elements.size();
        int n = Math.min(total, limit);
        Json rows = Json.arr();
        for (int i = 0; i < n; i++) {
            Object el = elements.get(i);
            Json cells = Json.arr();
            boolean approx = false;
            for (int ci = 0; ci < cols.length; ci++) {
                Object v = safeColumnValue(tree, el, ci);
                CellRendered cr = renderCell(v, retainedCol[ci]);
                cells.item(cr.text);
                if (cr.approx) approx = true;
            }
            // objectId is -1 when the row has no context object or its lookup throws.
            int objId = contextObjectId(tree.getContext(el));
            // Expandability comes from hasChildren, without fetching the children.
            boolean expandable = tree.hasChildren(el);
            Json row = Json.obj().kv("objectId", objId).kv("expandable", expandable);
            if (approx) row.kv("retainedApprox", true);
            rows.item(row.raw("cells", cells.endArr()).endObj());
        }
        return Json.obj()
                .kv("kind", "tree")
                .raw("columns", colsJson.endArr())
                .raw("rows", rows.endArr())
                .kv("totalRows", total)
                .kv("returned", n)
                .kv("truncated", n < total)
                .endObj();
    }

    /**
     * 渲染饼图结果。每片含 objectId、标签文本、原始数值、颜色（按片索引取调色板）与描述。
     */
    private static String renderPie(IResultPie pie) {
        // Output is built inside one catch. A failure partway returns the slices collected so far.
        Json slices = Json.arr();
        try {
            int i = 0;
            for (IResultPie.Slice s : pie.getSlices()) {
                if (s == null) continue;
                String label = s.getLabel() != null ? s.getLabel() : "";
                String desc = s.getDescription() != null ? s.getDescription() : "";
                double value = s.getValue();
                int oid = -1;
                try {
                    // objectId stays -1 when a slice has no context or getObjectId throws.
                    if (s.getContext() != null) oid = s.getContext().getObjectId();
                } catch (Throwable ignore) {}
                // The index advances only for non-null slices, so skipped slices do not shift
                // colours. The eleventh slice reuses the first of the ten colours.
                String hex = FALLBACK_COLORS[i % FALLBACK_COLORS.length];
                i++;
                slices.item(Json.obj()
                        .kv("objectId", oid)
                        .kv("label", label)
                        .kv("value", value)
                        .kv("color", hex)
                        .kv("description", desc)
                        .endObj());
            }
        } catch (Throwable ignore) {
        }
        return Json.obj().kv("kind", "pie").raw("slices", slices.endArr()).endObj();
    }

    /** 判定运行时类型（含父类）是否为 MAT 的 {@code PieImpl}。 */
    private static boolean isPieImpl(Object o) {
        if (o == null) return false;
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            if ("PieImpl".equals(c.getSimpleName())) return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static <T> T asPieImpl(Object o) {
        // Unchecked cast whose target type is inferred from the caller, here the parameter type of
        // renderPie.
        return (T) o;
    }

    /** 按片索引循环取色的调色板，保证同一次响应里同片颜色稳定。 */
    private static final String[] FALLBACK_COLORS = new String[]{
            "#5b9bd5", "#ed7d31", "#a5a5a5", "#ffc000", "#4472c4",
            "#70ad47", "#264478", "#9e480e", "#636363", "#997300"
    };

    /**
     * Builds the same cell layout as a tree row, except that there is no expandable flag.
     */
    private static String renderStructuredRow(IResultTable table, Column[] cols, boolean[] retainedCol, Object row) {
        Json cells = Json.arr();
        boolean approx = false;
        for (int ci = 0; ci < cols.length; ci++) {
            Object v = safeColumnValue(table, row, ci);
            CellRendered cr = renderCell(v, retainedCol[ci]);
            cells.item(cr.text);
            if (cr.approx) approx = true;
        }
        int objId = contextObjectId(table.getContext(row));
        Json out = Json.obj().kv("objectId", objId);
        if (approx) out.kv("retainedApprox", true);
        return out.raw("cells", cells.endArr()).endObj();
    }

    /**
     * text already holds a quoted, escaped JSON string, or the bare literal null.
     */
    private static final class CellRendered {
        final String text;
        final boolean approx;
        CellRendered(String t, boolean a) { text = t; approx = a; }
    }

    /** 保留堆列的负值表示近似：输出绝对值并标记 approx。 */
    private static CellRendered renderCell(Object v, boolean isRetainedCol) {
        // A null cell becomes an unquoted JSON null rather than a string.
        if (v == null) return new CellRendered("null", false);
        boolean approx = false;
        String s;
        if (isRetainedCol && v instanceof Number n) {
            long lv = n.longValue();
            // For example, -1048576 in a retained column becomes "1048576" with approx set.
            // longValue drops any fraction.
            if (lv < 0) {
                s = String.valueOf(-lv);
                approx = true;
            } else {
                s = String.valueOf(lv);
            }
        } else {
            // Every non-null cell is emitted as a JSON string, numbers included.
            s = String.valueOf(v);
        }
        return new CellRendered("\"" + esc(s) + "\"", approx);
    }

    private static Object safeColumnValue(Object structuredResult, Object row, int col) {
        try {
            if (structuredResult instanceof IResultTable table) return table.getColumnValue(row, col);
            if (structuredResult instanceof IResultTree tree) return tree.getColumnValue(row, col);
        } catch (Throwable t) {
            // 取列值抛异常时兜底空串，不让一列坏了整体失败
        }
        // Reached when the getter throws or the result is neither a table nor a tree, so the cell
        // renders as an empty string.
        return "";
    }

    private static int contextObjectId(IContextObject ctx) {
        try {
            return ctx != null ? ctx.getObjectId() : -1;
        } catch (Throwable e) {
            return -1;
        }
    }

    private static boolean looksHtml(String s) {
        String t = s.trim();
        // A heuristic test. "Total: 5<br>" counts as HTML, while "x < y" does not, because it
        // neither starts with "<" nor contains "</", "<br" or "<p>".
        return t.startsWith("<") || t.contains("</") || t.contains("<br") || t.contains("<p>");
    }

    /**
     * Backslash, quote, newline, carriage return and tab get their short escapes; any other
     * control character gets a four-digit hex escape.
     */
    private static String esc(String s) {
        if (s == null) return "";
        // Backslash is escaped first so the backslashes added by later replacements are not
        // doubled. Newline, carriage return and tab take their short forms before the pattern
        // runs.
        String e = s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
        return Pattern.compile("[\\x00-\\x1f]").matcher(e)
                .replaceAll(m -> String.format("\\\\u%04x", (int) m.group().charAt(0)));
    }
}
