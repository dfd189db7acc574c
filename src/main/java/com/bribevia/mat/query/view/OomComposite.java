/*
 * Combines three diagnostics of one heap snapshot into one verdict with a headline and a
 * recommendation: OOM trigger threads, SQL found in threads, and leak suspects. diagnose runs the
 * three producers in order, then pulls a few values back out of their JSON text with regex
 * helpers. It passes those values to synthVerdict and builds the headline and recommendation from
 * the chosen verdict. The output holds a summary object plus each producer's output unchanged
 * under sections.
 */
package com.bribevia.mat.query.view;

import com.bribevia.mat.query.model.Json;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.util.IProgressListener;

/** OOM 复合诊断: 串联 oomDiagnosis + sqlinspect + leakhunter 三路证据 → 综合结论 + recommendation. 每段独立 try/catch 返 {"error":...} 不阻塞其他段. */
public final class OomComposite {
    private OomComposite() {}

    /**
     * The progress listener may be null and is only given a subtask name before the leak-suspects
     * step.
     */
    public static String diagnose(ISnapshot snapshot, int culpritPct, boolean onlyRiskySql, IProgressListener listener) throws Exception {
        String oomJson, sqlJson, leakJson;
        try { oomJson = OomDiagnosis.diagnose(snapshot, culpritPct); } catch (Exception e) { oomJson = errSection(e); }
        try { sqlJson = SqlExtractor.extract(snapshot, onlyRiskySql); } catch (Exception e) { sqlJson = errSection(e); }
        if (listener != null) listener.subTask("leak-suspects (leakhunter)");
        try { leakJson = DiagnosticsView.leakSuspects(snapshot, listener); } catch (Exception e) { leakJson = errSection(e); }

        // A failed section holds only an error key, so these lookups yield null or 0 and the
        // verdict drops to the weaker branches.
        String oomVerdict = str(oomJson, "verdict");
        long triggerCount = num(oomJson, "triggerThreadCount");
        long riskySql = num(sqlJson, "risky");
        long sqlTotal = num(sqlJson, "total");
        String topThread = firstObjStr(oomJson, "triggerThreads", "threadName");
        String topThreadRet = firstObjStr(oomJson, "triggerThreads", "retained");
        // percentHeap is kept as text, so a decimal like 63.5 passes into the headline unchanged.
        String topThreadPct = firstObjNum(oomJson, "triggerThreads", "percentHeap");
        String culpritHintTh = str(oomJson, "culpritHint", "threadName");

        Verdict v = synthVerdict(oomVerdict, triggerCount, riskySql);
        String headline = headline(v, oomVerdict, triggerCount, topThread, topThreadRet, topThreadPct, riskySql, sqlTotal, culpritHintTh);
        String recommend = recommend(v, riskySql, oomVerdict);

        Json summary = Json.obj()
            .kv("verdict", v.code)
            .kv("confidence", v.confidence)
            .kv("headline", headline)
            .kv("recommendation", recommend)
            .kv("oomVerdict", oomVerdict == null ? "unclear" : oomVerdict)
            .kv("triggerThreadCount", triggerCount)
            .kv("riskySqlCount", riskySql)
            .kv("sqlTotal", sqlTotal);
        Json sections = Json.obj().raw("oomDiagnosis", oomJson).raw("sqlInThreads", sqlJson).raw("leakSuspects", leakJson);
        return Json.obj().raw("summary", summary.endObj()).raw("sections", sections.endObj())
            .kv("note", "复合诊断：OOM触发线程 + SQL风险 + Leak Suspects。各 section 为对应单工具原始输出。").endObj();
    }

    private record Verdict(String code, String confidence) {}

    // 只输出 3 种 verdict (sql_oom / thread_culprit / leak_suspect), 从不返 unclear
    private static Verdict synthVerdict(String oomVerdict, long triggerCount, long riskySql) {
        // Checks run in priority order. For example, victim with 2 risky SQL gives sql_oom/medium
        // because the risky-SQL test comes before the victim test, and culprit with 0 risky SQL
        // gives thread_culprit/high.
        boolean culprit = "culprit".equals(oomVerdict);
        if (culprit && riskySql > 0) return new Verdict("sql_oom", "high");
        if (culprit) return new Verdict("thread_culprit", "high");
        if (riskySql > 0) return new Verdict("sql_oom", "medium");
        if ("victim".equals(oomVerdict)) return new Verdict("leak_suspect", "medium");
        if (triggerCount > 0) return new Verdict("thread_culprit", "low"); // 有触发线程但信号弱, 低置信度归 thread_culprit
        return new Verdict("leak_suspect", "low"); // 无触发线程也无风险 SQL, 默认转 Leak Suspects 作兜底, 不留 unclear
    }

    private static String headline(Verdict v, String oomVerdict, long triggerCount, String topThread, String topThreadRet,
                                   String topThreadPct, long riskySql, long sqlTotal, String culpritHint) {
        StringBuilder sb = new StringBuilder();
        switch (v.code) {
            case "sql_oom" -> {
                sb.append("疑似 SQL 触发 OOM：发现 ").append(riskySql).append(" 条高风险/未知风险 SQL");
                if (topThread != null) sb.append("；触发线程 ").append(topThread);
                // The retained clause appears only when retained text was found, and the heap
                // percentage is added inside it only if that was found too.
                if (topThreadRet != null) sb.append(" 持有 ").append(topThreadRet)
                    .append(topThreadPct != null ? "（占堆 " + topThreadPct + "%）" : "");
                sb.append("。大结果集（SELECT */无分页）是常见炸点。");
            }
            case "thread_culprit" -> {
                sb.append("OOM 元凶为线程");
                if (topThread != null) sb.append(" ").append(topThread);
                if (topThreadRet != null) sb.append("，retained ").append(topThreadRet)
                    .append(topThreadPct != null ? "（占堆 " + topThreadPct + "%）" : "");
                sb.append("。该线程持有大量内存。");
            }
            case "leak_suspect" -> {
                if ("victim".equals(oomVerdict)) {
                    sb.append("触发 OOM 的线程本身不占内存（受害者）");
                    if (culpritHint != null) sb.append("，真正的大头线索：").append(culpritHint);
                    sb.append("。建议看 Leak Suspects 找真正持有者。");
                } else {
                    sb.append("未识别到明确的 OOM 触发线程，转向 Leak Suspects 报告找泄漏嫌疑。");
                }
            }
            default -> sb.append("证据不足以定调，请结合各 section 细节人工研判。");
        }
        // For any verdict other than sql_oom, a nonzero SQL total is appended as an aside; e.g.
        // thread_culprit with sqlTotal 4 ends with a note counting 4 SQL statements.
        if (sqlTotal > 0 && !"sql_oom".equals(v.code))
            sb.append("（另:线程栈中共 ").append(sqlTotal).append(" 条 SQL）");
        return sb.toString();
    }

    private static String recommend(Verdict v, long riskySql, String oomVerdict) {
        return switch (v.code) {
            case "sql_oom" -> "先看 sections.sqlInThreads 里 risk=risky 的 SQL 与对应线程 retained；对 SELECT */无分页加分页或 WHERE，再用 path2gc 确认结果集持有链。";
            case "leak_suspect" -> "看 sections.leakSuspects 的嫌疑段（problemSuspects/累加器），对嫌疑对象跑 path2gc / merge-paths 找 GC Root 持有链。";
            case "thread_culprit" -> "用 /object 或 path2gc 展开元凶线程的栈帧局部变量，定位大对象的分配点。";
            default -> "结合 sections 三路证据人工研判；可调 culpritPct 阈值或单独跑 /histogram、/dominator。";
        };
    }

    private static String errSection(Exception e) {
        // Falls back to the exception class name when there is no message, so the error value is
        // never null.
        return Json.obj().kv("error", e.getMessage() != null ? e.getMessage() : e.getClass().getName()).endObj();
    }

    // === 极简 JSON 字段取值 (无外部 lib; 输入为我们自己生成的 Json, 结构已知) ===

    private static String str(String json, String key) {
        // Matches the first occurrence of the key anywhere in the text, at any nesting depth,
        // whose value is a quoted string. Backslash-escaped characters inside that string are
        // allowed.
        if (json == null) return null;
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? unesc(m.group(1)) : null;
    }

    // 取 parent 键之后第一次出现的 child 字符串值
    private static String str(String json, String parent, String child) {
        if (json == null) return null;
        // The parent key is found with plain indexOf, and the child is searched from there to the
        // end of the text. The match can therefore lie beyond the parent object when the parent
        // has no such child.
        int p = json.indexOf("\"" + parent + "\"");
        if (p < 0) return null;
        Matcher m = Pattern.compile("\"" + Pattern.quote(child) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json.substring(p));
        return m.find() ? unesc(m.group(1)) : null;
    }

    private static long num(String json, String key) {
        if (json == null) return 0;
        // Only an optional minus sign and digits are captured, so a missing key, a null json or a
        // string value all give 0; e.g. "risky": 3 yields 3.
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(-?\\d+)").matcher(json);
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }

    private static String firstObjStr(String json, String arrKey, String field) {
        if (json == null) return null;
        // Returns the first matching field after the array key, which is normally the first
        // element's. It returns null when the array key is absent.
        int a = json.indexOf("\"" + arrKey + "\"");
        if (a < 0) return null;
        Matcher m = Pattern.compile("\"" + Pattern.quote(field) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json.substring(a));
        return m.find() ? unesc(m.group(1)) : null;
    }

    private static String firstObjNum(String json, String arrKey, String field) {
        if (json == null) return null;
        int a = json.indexOf("\"" + arrKey + "\"");
        if (a < 0) return null;
        // Accepts one optional decimal part, e.g. 63.5 or 12.
        Matcher m = Pattern.compile("\"" + Pattern.quote(field) + "\"\\s*:\\s*(-?\\d+(?:\\.\\d+)?)").matcher(json.substring(a));
        return m.find() ? m.group(1) : null;
    }

    private static String unesc(String s) {
        // Reverses quote and backslash escapes and turns escaped newlines into a space, so
        // extracted values stay on one line.
        return s == null ? null : s.replace("\\\"", "\"").replace("\\\\", "\\").replace("\\n", " ");
    }
}
