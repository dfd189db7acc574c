package com.bribevia.mat.query.view;

import com.bribevia.mat.query.model.Json;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.model.Field;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.IInstance;
import org.eclipse.mat.snapshot.model.IObject;
import org.eclipse.mat.snapshot.model.IStackFrame;
import org.eclipse.mat.snapshot.model.IThreadStack;
import org.eclipse.mat.snapshot.model.ObjectReference;

/**
 * SQL held by thread stacks: Strings among each frame's locals, and in the fields of those locals one
 * step on (a statement object keeps its SQL in a field), that read as SQL. Each statement is rated:
 * risky = SELECT without paging that has no WHERE or selects *; unknown = SELECT with WHERE and no
 * paging; safe = the rest.
 */
public final class SqlExtractor {
    private SqlExtractor() {}

    private static final int MAX_SQL_CHARS = 500;
    private static final Pattern SQL = Pattern.compile("^\\s*(SELECT|INSERT|UPDATE|DELETE|MERGE|WITH)\\s", Pattern.CASE_INSENSITIVE);
    private static final Pattern SELECT = Pattern.compile("^\\s*SELECT\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern PAGING = Pattern.compile(
        "\\bLIMIT\\b|\\bOFFSET\\b.*\\bFETCH\\b|\\bFETCH\\s+FIRST\\b|\\bROWNUM\\b|\\bTOP\\b",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern WHERE = Pattern.compile("\\bWHERE\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern STAR = Pattern.compile("^\\s*SELECT\\s+(DISTINCT\\s+)?(\\w+\\.)?\\*", Pattern.CASE_INSENSITIVE);

    public static String extract(ISnapshot snapshot, boolean onlyRisky) throws Exception {
        Json rows = Json.arr();
        int total = 0, risky = 0;
        for (IClass tc : snapshot.getClassesByName("java.lang.Thread", true)) {
            for (int tid : tc.getObjectIds()) {
                IThreadStack stack = snapshot.getThreadStack(tid);
                if (stack == null || stack.getStackFrames() == null) continue;
                IObject thread = snapshot.getObject(tid);
                Set<String> seen = new HashSet<>();   // the same statement in one thread counts once
                for (IStackFrame frame : stack.getStackFrames()) {
                    int[] locals = frame.getLocalObjectsIds();
                    if (locals == null) continue;
                    for (int lid : locals) {
                        for (String sql : sqlStrings(snapshot.getObject(lid))) {
                            if (!seen.add(sql)) continue;
                            String[] rating = rate(sql);
                            boolean flagged = !"safe".equals(rating[0]);
                            total++;
                            if (flagged) risky++;
                            if (onlyRisky && !flagged) continue;
                            long ret = thread.getRetainedHeapSize();
                            rows.item(Json.obj()
                                .kv("threadId", tid)
                                .kv("threadName", ObjectRows.safeDisplayName(thread))
                                .kv("retainedBytes", ret)
                                .kv("retained", Json.humanBytes(ret))
                                .kv("frame", frame.getText())
                                .kv("sql", sql.length() > MAX_SQL_CHARS ? sql.substring(0, MAX_SQL_CHARS) + "…" : sql)
                                .kv("risk", rating[0])
                                .kv("reason", rating[1])
                                .endObj());
                        }
                    }
                }
            }
        }
        return Json.obj()
            .kv("total", total)
            .kv("risky", risky)
            .kv("onlyRisky", onlyRisky)
            .raw("rows", rows.endArr())
            .endObj();
    }

    /** The SQL text of the local itself, or of its fields one step on. */
    private static List<String> sqlStrings(IObject local) {
        List<String> out = new ArrayList<>();
        addIfSql(local, out);
        if (local instanceof IInstance inst) {
            for (Field f : inst.getFields()) {
                if (!(f.getValue() instanceof ObjectReference ref)) continue;
                try { addIfSql(ref.getObject(), out); } catch (Exception ignored) { /* unreadable field */ }
            }
        }
        return out;
    }

    private static void addIfSql(IObject o, List<String> out) {
        if (o == null || o.getClazz() == null || !"java.lang.String".equals(o.getClazz().getName())) return;
        String s = o.getClassSpecificName();
        if (s != null && SQL.matcher(s).find()) out.add(s.trim());
    }

    /** {risk, reason} of one statement. */
    static String[] rate(String sql) {
        if (!SELECT.matcher(sql).find()) return new String[]{"safe", "not a SELECT"};
        if (PAGING.matcher(sql).find()) return new String[]{"safe", "SELECT with paging"};
        if (STAR.matcher(sql).find()) return new String[]{"risky", "SELECT * without paging"};
        if (!WHERE.matcher(sql).find()) return new String[]{"risky", "SELECT without WHERE and without paging"};
        return new String[]{"unknown", "SELECT with WHERE but without paging: the result size depends on the data"};
    }
}
