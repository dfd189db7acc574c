/*
 * Scans a heap snapshot for connections currently checked out of Druid and HikariCP pools and
 * reports them as one JSON object. diagnose fills a single shared list of Borrowed records, first
 * through collectDruid and then through collectHikari. It then derives each record's age from the
 * newest borrow timestamp in that list, sorts the records oldest-first and flags every record
 * whose age reaches the threshold. The helpers turn any lookup failure into an empty list, null or
 * 0, so a missing class or field yields fewer records instead of an exception.
 */
package com.bribevia.mat.query.view;

import com.bribevia.mat.query.model.Json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.mat.inspections.collectionextract.CollectionExtractionUtils;
import org.eclipse.mat.inspections.collectionextract.ExtractedCollection;
import org.eclipse.mat.inspections.collectionextract.ExtractedMap;
import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.IObject;
import org.eclipse.mat.snapshot.model.IObjectArray;

/**
 * 连接池借出/泄漏诊断视图。
 *
 * <p>Druid：遍历 {@code activeConnections}，取每个借出中的连接；借出时间取连接的
 * {@code connectedTimeMillis}，借出栈取 {@code connectStackTrace}。
 *
 * <p>HikariCP：遍历 HikariPool 的 {@code connectionBag.sharedList}，
 * 取 state == 1 的条目，借出时间 = {@code lastBorrowed / 1e6}（毫秒）。
 * 给出"借出中"列表与逐项借出时长，借出时长超阈值时标记为疑似泄漏。
 *
 * <p>注意：借出时长是基于 dump 内时间戳的静态推算。借出栈缺失时给出开启提示。
 */
public final class PoolLeakView {

    /** 默认泄漏阈值（毫秒），借出时长超过即标记疑似泄漏。 */
    private static final long DEFAULT_LEAK_MS = 300_000L;

    /**
     * Holds only static methods, so no instances are created.
     */
    private PoolLeakView() {
    }

    public static String diagnose(ISnapshot s, long leakThresholdMs) throws Exception {
        // A zero or negative argument selects the five-minute default, so 0 becomes 300000 and
        // 60000 stays 60000.
        long threshold = leakThresholdMs > 0 ? leakThresholdMs : DEFAULT_LEAK_MS;
        List<Borrowed> all = new ArrayList<>();
        collectDruid(s, all);
        collectHikari(s, all);

        // dump 时间近似 = 所有借出连接的 borrowedAtMs 最大值
        long now = 0;
        // The newest timestamp serves as the reference time. Timestamps 1000, 4000 and 0 give now
        // = 4000 and ages 3000, 0 and -1. If the list is empty or every timestamp is 0, now stays
        // 0 and every age becomes -1.
        for (Borrowed b : all) if (b.borrowedAtMs > now) now = b.borrowedAtMs;
        for (Borrowed b : all) b.ageMs = b.borrowedAtMs > 0 && now > 0 ? (now - b.borrowedAtMs) : -1;

        // 借出时长倒序：最久的在前
        // Unknown ages (-1) sort last.
        all.sort((x, y) -> Long.compare(y.ageMs, x.ageMs));

        Json arr = Json.arr();
        int leaks = 0;
        for (Borrowed b : all) {
            // The age >= 0 test keeps unknown ages from ever being flagged. The comparison is
            // inclusive, so an age of exactly 300000 against the default counts as a leak.
            boolean leak = b.ageMs >= 0 && b.ageMs >= threshold;
            if (leak) leaks++;
            Json o = Json.obj()
                    .kv("pool", b.pool)
                    .kv("connectionId", b.connId)
                    .kv("label", b.label)
                    .kv("borrowedAgeMs", b.ageMs)
                    .kv("borrowedAge", b.ageMs >= 0 ? humanDuration(b.ageMs) : "unknown")
                    .kv("suspectedLeak", leak);
            // collectHikari never sets borrowStack, so Hikari records always take the hint branch.
            // Druid records get the hint when their stack is null or has no readable frames.
            if (b.borrowStack != null && !b.borrowStack.isEmpty()) {
                Json st = Json.arr();
                // item receives ready JSON text here, so each frame is quoted and escaped by hand
                // before it is added.
                for (String f : b.borrowStack) st.item("\"" + esc(f) + "\"");
                o.raw("borrowStack", st.endArr());
            } else {
                o.kv("borrowStackHint", "无借出栈（Druid 需开 removeAbandoned/logAbandoned；Hikari 需开 leakDetectionThreshold）");
            }
            arr.item(o.endObj());
        }
        return Json.obj()
                .kv("borrowedTotal", all.size())
                .kv("suspectedLeaks", leaks)
                .kv("thresholdMs", threshold)
                .kv("note", all.isEmpty() ? "未发现借出中的连接（或池类型/版本字段未识别）" : "借出时长基于 dump 内时间戳近似")
                .raw("connections", arr.endArr())
                .endObj();
    }

    // ---------- Druid ----------

    private static void collectDruid(ISnapshot s, List<Borrowed> out) {
        // One catch wraps the whole scan. A failure partway keeps the records already added to out
        // but skips every remaining pool.
        try {
            for (IClass c : classes(s, "com.alibaba.druid.pool.DruidDataSource")) {
                for (int dsId : c.getObjectIds()) {
                    IObject ds = obj(s, dsId);
                    if (ds == null) continue;
                    // Only the map keys are used, because each key is a checked-out connection
                    // object; the values are ignored.
                    Object ac = ds.resolveValue("activeConnections");
                    if (!(ac instanceof IObject map)) continue;
                    ExtractedMap em = CollectionExtractionUtils.extractMap(map);
                    if (em == null) continue;
                    for (Map.Entry<IObject, IObject> e : em) {
                        IObject conn = e.getKey();
                        if (conn == null) continue;
                        Borrowed b = new Borrowed();
                        b.pool = "Druid";
                        b.connId = conn.getObjectId();
                        b.label = ObjectRows.safeDisplayName(conn);
                        // A missing or non-numeric field reads as 0, which diagnose later turns
                        // into an age of -1.
                        b.borrowedAtMs = longVal(conn, "connectedTimeMillis");
                        b.borrowStack = readStackTrace(conn, "connectStackTrace");
                        out.add(b);
                    }
                }
            }
        } catch (Throwable ignore) {
        }
    }

    // ---------- HikariCP ----------

    private static void collectHikari(ISnapshot s, List<Borrowed> out) {
        try {
            for (IClass c : classes(s, "com.zaxxer.hikari.pool.HikariPool")) {
                for (int pId : c.getObjectIds()) {
                    IObject pool = obj(s, pId);
                    if (pool == null) continue;
                    // The dotted path resolves connectionBag first and then its sharedList field.
                    Object shared = pool.resolveValue("connectionBag.sharedList");
                    if (!(shared instanceof IObject list)) continue;
                    ExtractedCollection ec = CollectionExtractionUtils.extractList(list);
                    if (ec == null) continue;
                    for (IObject entry : ec) {
                        if (entry == null) continue;
                        // state == 1 视为借出中
                        int state = (int) longVal(entry, "state");
                        if (state != 1) continue;
                        Borrowed b = new Borrowed();
                        b.pool = "HikariCP";
                        b.connId = entry.getObjectId();
                        b.label = ObjectRows.safeDisplayName(entry);
                        long nano = longVal(entry, "lastBorrowed");
                        // Divides nanoseconds down to milliseconds, so 5_000_000_000 becomes 5000.
                        // A non-positive value is stored as 0, which means unknown.
                        b.borrowedAtMs = nano > 0 ? nano / 1_000_000L : 0;
                        out.add(b);
                    }
                }
            }
        } catch (Throwable ignore) {
        }
    }

    /** 读 StackTraceElement[] 字段为帧文本列表（最多 30 帧）。 */
    private static List<String> readStackTrace(IObject conn, String field) {
        // Returns null when the field is not an object array. Returns an empty list when no slot
        // resolves to a frame; callers treat both the same.
        try {
            Object st = conn.resolveValue(field);
            if (!(st instanceof IObjectArray arr)) return null;
            long[] refs = arr.getReferenceArray();
            List<String> frames = new ArrayList<>();
            for (long addr : refs) {
                // An address of 0 is an empty array slot.
                if (addr == 0) continue;
                try {
                    // A failure on one frame is swallowed, and the loop goes on with the next
                    // slot.
                    int id = conn.getSnapshot().mapAddressToId(addr);
                    IObject ste = conn.getSnapshot().getObject(id);
                    String f = ste.getClassSpecificName();
                    if (f != null) frames.add(f);
                } catch (Exception ignore) {}
                // The cap counts frames actually added, not slots scanned.
                if (frames.size() >= 30) break;
            }
            return frames;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * A non-Number value and an exception both give 0, so a stored 0 cannot be told apart from an
     * absent field.
     */
    private static long longVal(IObject o, String path) {
        try {
            Object v = o.resolveValue(path);
            if (v instanceof Number n) return n.longValue();
        } catch (Throwable ignore) {
        }
        return 0;
    }

    /**
     * Passing true includes subclasses. A null result or an exception yields an empty list, so the
     * callers' loops simply do nothing.
     */
    private static List<IClass> classes(ISnapshot s, String name) {
        try {
            Collection<IClass> c = s.getClassesByName(name, true);
            return c == null ? List.of() : new ArrayList<>(c);
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * Returns null on failure, and every caller skips that id.
     */
    private static IObject obj(ISnapshot s, int id) {
        try {
            return s.getObject(id);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Units are truncated, and seconds are dropped once hours appear. For example, 59_999 gives
     * "59s", 90_000 gives "1m30s", and 3_725_000 gives s=3725, m=62, then "1h2m".
     */
    private static String humanDuration(long ms) {
        long s = ms / 1000;
        if (s < 60) return s + "s";
        long m = s / 60;
        s = s % 60;
        if (m < 60) return m + "m" + s + "s";
        long h = m / 60;
        m = m % 60;
        return h + "h" + m + "m";
    }

    private static String esc(String s) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again. A newline becomes a space, and null becomes an empty string.
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ");
    }

    /**
     * Mutable record for one checked-out connection. ageMs is filled in by diagnose only after
     * both collectors have run.
     */
    private static final class Borrowed {
        String pool;
        int connId;
        String label;
        /**
         * A value of 0 means the borrow time is unknown.
         */
        long borrowedAtMs;
        long ageMs;
        List<String> borrowStack;
    }
}
