/*
 * Scans a heap snapshot for connection-pool DataSource instances of known classes and reports
 * their configuration, statistics and, for HikariCP and Druid, their connections. A static table
 * of Spec entries pairs each pool type with a class name and ordered maps from output names to
 * field paths. extract finds every instance of each class, subclasses included, and passes each
 * one to renderPool. renderPool resolves the paths with resolveStr, masks secret-looking values
 * and adds the pool-specific sections. The lookup helpers catch failures and return null, 0 or -1,
 * so an unreadable field drops only that value and not the pool.
 */
package com.bribevia.mat.query.view;

import com.bribevia.mat.query.model.Json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.mat.inspections.collectionextract.CollectionExtractionUtils;
import org.eclipse.mat.inspections.collectionextract.ExtractedCollection;
import org.eclipse.mat.inspections.collectionextract.ExtractedMap;
import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.IObject;
import org.eclipse.mat.snapshot.model.IObjectArray;

/**
 * 连接池扫描:按类名识别 DataSource 及其核心配置/统计 + 活跃/空闲连接。
 *
 * 活跃/空闲连接枚举:
 *  - HikariCP   : pool(HikariPool) -> connectionBag.sharedList(PoolEntry 列表)
 *                 PoolEntry.state:0=NOT_IN_USE空闲,1=IN_USE活跃
 *  - Druid      : connections(DruidConnectionHolder[])[0..poolingCount]=空闲; activeConnections 的 key=活跃物理连接
 *  - 其他池仅输出配置与统计字段。
 */
public final class ConnectionPoolView {

    /**
     * config and stats map an output name to a dot path resolved against the DataSource object;
     * the insertion order of each map is the order of the output rows.
     */
    private record Spec(String type, String className, Map<String, String> config, Map<String, String> stats) {
    }

    /**
     * Matched case-insensitively anywhere in the output name or the path; e.g. the path
     * "poolProperties.password" matches through "password".
     */
    private static final Pattern SECRET =
            Pattern.compile("passwd|password|secret|credential|token|privatekey", Pattern.CASE_INSENSITIVE);
    private static final String MASK = "******";
    /**
     * Filled once by the static initializer; its order decides the order of pools in the output.
     */
    private static final List<Spec> SPECS = new ArrayList<>();

    static {
        // HikariCP has no stats paths because renderPool uses hikariStats instead; the empty array
        // is only the fallback.
        SPECS.add(new Spec("HikariCP", "com.zaxxer.hikari.HikariDataSource",
                ordered("poolName", "poolName", "maxPoolSize", "maxPoolSize", "minIdle", "minIdle",
                        "connectionTimeout", "connectionTimeout", "idleTimeout", "idleTimeout",
                        "maxLifetime", "maxLifetime", "jdbcUrl", "jdbcUrl", "username", "username",
                        "password", "password", "leakDetectionThreshold", "leakDetectionThreshold",
                        "validationTimeout", "validationTimeout"),
                ordered()));   // HikariCP 经 HikariPool 解析见后
        // Here the output name "url" reads the field path jdbcUrl, and "idle" reads poolingCount.
        SPECS.add(new Spec("Druid", "com.alibaba.druid.pool.DruidDataSource",
                ordered("name", "name", "maxActive", "maxActive", "minIdle", "minIdle", "initialSize",
                        "initialSize", "maxWait", "maxWait", "url", "jdbcUrl", "username", "username",
                        "password", "password", "validationQuery", "validationQuery",
                        "testWhileIdle", "testWhileIdle", "removeAbandoned", "removeAbandoned"),
                ordered("active", "activeCount", "idle", "poolingCount", "maxActive", "maxActive",
                        "createCount", "createCount", "destroyCount", "destroyCount",
                        "connectErrorCount", "connectErrorCount")));   // poolingCount=空闲数
        // Druid 活跃/空闲由下方 druidConnections() 枚举(connections[0..poolingCount]=空闲; activeConnections key=活跃物理连接)
        SPECS.add(new Spec("TomcatJDBC", "org.apache.tomcat.jdbc.pool.DataSource",
                ordered("maxActive", "poolProperties.maxActive", "minIdle", "poolProperties.minIdle",
                        "maxWait", "poolProperties.maxWait", "url", "poolProperties.url",
                        "username", "poolProperties.username", "password", "poolProperties.password",
                        "validationQuery", "poolProperties.validationQuery"),
                ordered("active", "pool.busy.size", "idle", "pool.idle.size", "size", "pool.size")));
        SPECS.add(new Spec("DBCP2", "org.apache.commons.dbcp2.BasicDataSource",
                ordered("maxTotal", "maxTotal", "minIdle", "minIdle", "maxWaitMillis", "maxWaitMillis",
                        "url", "url", "username", "username", "password", "password",
                        "validationQuery", "validationQuery"),
                ordered("active", "connectionPool.numActive", "idle", "connectionPool.numIdle")));
        // c3p0 has no stats paths and no connection enumeration, so only its config is reported.
        SPECS.add(new Spec("c3p0", "com.mchange.v2.c3p0.ComboPooledDataSource",
                ordered("maxPoolSize", "maxPoolSize", "minPoolSize", "minPoolSize",
                        "jdbcUrl", "jdbcUrl", "user", "user", "password", "password"),
                ordered()));
    }

    private ConnectionPoolView() {
    }

    /** 连接池扫描:每池含类型/名/配置 + 统计 + 活跃/空闲连接示例(密码脱敏)。 */
    public static String extract(ISnapshot snapshot) throws Exception {
        Json pools = Json.arr();
        int count = 0;
        for (Spec spec : SPECS) {
            // The second argument includes subclasses, so pools extending a listed class are found
            // under the parent's Spec.
            for (IClass c : safeClasses(snapshot, spec.className())) {
                for (int id : c.getObjectIds()) {
                    IObject ds = safe(snapshot, id);
                    // Unreadable objects are skipped and not counted, so count always equals the
                    // number of pools emitted.
                    if (ds == null) continue;
                    pools.item(renderPool(snapshot, ds, spec, id));
                    count++;
                }
            }
        }
        return Json.obj().kv("count", count)
                .raw("pools", pools.endArr())
                .endObj();
    }

    private static String renderPool(ISnapshot snapshot, IObject ds, Spec spec, int id) {
        Json config = Json.arr();
        for (Map.Entry<String, String> e : spec.config().entrySet()) {
            // A path that resolves to null or fails to resolve is left out of the output, not
            // shown as an empty value.
            String val = resolveStr(ds, e.getValue());
            if (val != null) {
                // Masking happens after resolution, so a secret field that is set appears only as
                // MASK and an unset one is omitted.
                if (SECRET.matcher(e.getKey()).find() || SECRET.matcher(e.getValue()).find()) val = MASK;
                config.item(Json.obj().kv("name", e.getKey()).kv("value", val).endObj());
            }
        }
        Json stats = Json.arr();
        for (Map.Entry<String, String> e : spec.stats().entrySet()) {
            String val = resolveStr(ds, e.getValue());
            if (val != null) stats.item(Json.obj().kv("name", e.getKey()).kv("value", val).endObj());
        }
        Json out = Json.obj()
                .kv("type", spec.type())
                .kv("objectId", id)
                .kv("label", ObjectRows.safeDisplayName(ds))
                .raw("config", config.endArr());
        // The HikariCP branch returns early; the Druid check below runs only for other types.
        if ("HikariCP".equals(spec.type())) {
            // HikariCP 统计由 pool 字段解析(total/waiting),解析失败时回退 stats
            String hs = hikariStats(snapshot, ds);
            if (hs != null) out.raw("stats", hs); else out.raw("stats", stats.endArr());
            String conns = hikariConnections(snapshot, ds);
            if (conns != null) out.raw("connections", conns);
            return out.endObj();
        }
        out.raw("stats", stats.endArr());
        if ("Druid".equals(spec.type())) {
            String conns = druidConnections(snapshot, ds);
            if (conns != null) out.raw("connections", conns);
        }
        return out.endObj();
    }

    /** Druid 活跃/空闲连接:空闲=connections[0..poolingCount] 的 DruidConnectionHolder;活跃=activeConnections(key=PhysicalConnection)。 */
    private static String druidConnections(ISnapshot snapshot, IObject ds) {
        try {
            // A missing poolingCount reads as 0, which yields no idle rows.
            int poolingCount = (int) longOf(ds, "poolingCount");
            Json idle = Json.arr();
            Object connsArr = ds.resolveValue("connections");
            if (connsArr instanceof IObjectArray arr) {
                long[] refs = arr.getReferenceArray();
                // Only the first poolingCount slots are idle holders, clamped to the array length;
                // e.g. poolingCount 3 in an 8-slot array reads slots 0 to 2.
                int n = Math.min(poolingCount, refs.length);
                for (int i = 0; i < n; i++) {
                    // Empty slots and holders that cannot be mapped are skipped, so the idle list
                    // can be shorter than idleCount.
                    if (refs[i] == 0L) continue;
                    IObject holder = byAddr(snapshot, refs[i]);
                    if (holder == null) continue;
                    idle.item(Json.obj().kv("holderId", holder.getObjectId())
                            .kv("connId", refId(holder, "conn"))
                            .kv("useCount", String.valueOf(longOf(holder, "useCount")))
                            .kv("connectTimeMillis", String.valueOf(longOf(holder, "connectTimeMillis")))
                            .endObj());
                }
            }
            Json active = Json.arr();
            Object ac = ds.resolveValue("activeConnections");
            if (ac instanceof IObject mapObj) {
                ExtractedMap map =
                        CollectionExtractionUtils.extractMap(mapObj);
                if (map != null) {
                    int cnt = 0;
                    for (Map.Entry<IObject, IObject> e : map) {
                        // The post-increment check lets entries with counts 0 through 500 through,
                        // so at most 501 active connections are listed.
                        if (cnt++ > 500) break;
                        IObject pc = e.getKey();
                        if (pc == null) continue;
                        active.item(Json.obj().kv("connId", pc.getObjectId())
                                .kv("connectedTimeMillis", String.valueOf(longOf(pc, "connectedTimeMillis")))
                                .kv("hasBorrowStack", pc.resolveValue("connectStackTrace") != null)
                                .endObj());
                    }
                }
            }
            // idleCount is poolingCount as read from the pool, not the number of idle rows built.
            return Json.obj().kv("idleCount", poolingCount).raw("idle", idle.endArr())
                    .raw("active", active.endArr())
                    .kv("note", "空闲=connections[0..poolingCount](holder)；活跃=activeConnections(pooledConnection)。借出栈/泄漏归因见 /pool-leaks")
                    .endObj();
        } catch (Throwable ignored) {
            // Any failure drops the whole connections section, since renderPool adds it only when
            // the result is non-null.
            return null;
        }
    }

    /** HikariCP 活跃/空闲连接:pool.connectionBag.sharedList 按 PoolEntry.state 分;state:0=NOT_IN_USE空闲,1=IN_USE活跃。 */
    private static String hikariConnections(ISnapshot snapshot, IObject ds) {
        try {
            Object pool = ds.resolveValue("pool");
            // A missing or null pool field means no connections section.
            if (!(pool instanceof IObject p)) return null;
            Object shared = p.resolveValue("connectionBag.sharedList");
            if (!(shared instanceof IObject listObj)) return null;
            ExtractedCollection list =
                    CollectionExtractionUtils.extractList(listObj);
            if (list == null) return null;
            Json idle = Json.arr();
            Json active = Json.arr();
            int idleCount = 0, activeCount = 0, other = 0, cnt = 0;
            for (IObject entry : list) {
                if (entry == null) continue;
                // Null entries are skipped before counting; at most 1001 entries are examined.
                if (cnt++ > 1000) break;
                // A missing state reads as 0, so such an entry is classed as idle.
                int state = (int) longOf(entry, "state");
                Json row = Json.obj().kv("entryId", entry.getObjectId())
                        .kv("connId", refId(entry, "connection"))
                        .kv("state", hikariState(state))
                        .kv("lastBorrowedNanos", String.valueOf(longOf(entry, "lastBorrowed")))
                        .kv("lastAccessedNanos", String.valueOf(longOf(entry, "lastAccessed")));
                // Entries in any other state are only counted in otherCount and get no row.
                if (state == 1) { active.item(row); activeCount++; }
                else if (state == 0) { idle.item(row); idleCount++; }
                else { other++; }
            }
            return Json.obj().kv("idleCount", idleCount).kv("activeCount", activeCount).kv("otherCount", other)
                    .raw("idle", idle.endArr()).raw("active", active.endArr())
                    .kv("note", "空闲=PoolEntry.state=NOT_IN_USE；活跃=state=IN_USE(借出中)；均取自 pool.connectionBag.sharedList。借出栈/泄漏归因见 /pool-leaks")
                    .endObj();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Maps the numeric PoolEntry state to a name; values outside the four listed states come back
     * as UNKNOWN with the number.
     */
    private static String hikariState(int state) {
        switch (state) {
            case -2: return "RESERVED";
            case -1: return "REMOVED";
            case 0: return "NOT_IN_USE";
            case 1: return "IN_USE";
            default: return "UNKNOWN(" + state + ")";
        }
    }

    /**
     * Returns 0 for a non-numeric value or any failure, so callers cannot tell a missing field
     * from a real zero.
     */
    private static long longOf(IObject o, String path) {
        try {
            Object v = o.resolveValue(path);
            if (!(v instanceof Number n)) return 0L;
            return n.longValue();
        } catch (Throwable t) {
            return 0L;
        }
    }

    /**
     * Returns -1 when the path does not lead to an object or cannot be resolved.
     */
    private static int refId(IObject o, String path) {
        try {
            Object v = o.resolveValue(path);
            if (!(v instanceof IObject io)) return -1;
            return io.getObjectId();
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Resolves a raw address to an object; an Exception from either lookup yields null.
     */
    private static IObject byAddr(ISnapshot s, long addr) {
        try {
            return s.getObject(s.mapAddressToId(addr));
        } catch (Exception e) {
            return null;
        }
    }

    /** HikariCP 统计:经 HikariDataSource.pool(HikariPool) 解析 total/waiting。 */
    private static String hikariStats(ISnapshot snapshot, IObject ds) {
        try {
            Object pool = ds.resolveValue("pool");
            if (!(pool instanceof IObject p)) return null;
            // total 取自 connectionBag.sharedList 的 size;
            // active/idle 需遍历 PoolEntry 看 state
            String total = resolveStr(p, "connectionBag.sharedList.size");
            String waiting = resolveStr(p, "connectionBag.waiters.value");
            Json arr = Json.arr();
            if (total != null) arr.item(Json.obj().kv("name", "total").kv("value", total).endObj());
            if (waiting != null) arr.item(Json.obj().kv("name", "waiting").kv("value", waiting).endObj());
            // This note row is always added, so once the pool resolves the result is non-null and
            // the spec stats fallback is not used.
            arr.item(Json.obj().kv("name", "note").kv("value",
                    "active/idle 需展开 connectionBag.sharedList 看 PoolEntry.state（泄漏诊断见 path2gc）").endObj());
            return arr.endArr();
        } catch (Throwable t) {
            return null;
        }
    }

    /** 解析点路径,结果转 String(对象取类特定名或显示名,其余取 String.valueOf)。 */
    private static String resolveStr(IObject obj, String path) {
        try {
            Object v = obj.resolveValue(path);
            if (v == null) return null;
            if (v instanceof IObject io) {
                String s = io.getClassSpecificName();
                return s != null ? s : ObjectRows.safeDisplayName(io);
            }
            return String.valueOf(v);
        } catch (Throwable t) {
            return null;
        }
    }

    private static List<IClass> safeClasses(ISnapshot s, String name) {
        try {
            // The result is copied into a list; null or a failure yields an empty list, so extract
            // just skips that Spec.
            Collection<IClass> c = s.getClassesByName(name, true);
            return c == null ? List.of() : new ArrayList<>(c);
        } catch (Exception e) {
            return List.of();
        }
    }

    private static IObject safe(ISnapshot s, int id) {
        try {
            return s.getObject(id);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Takes alternating name and path arguments; a trailing unpaired argument is ignored, and a
     * repeated name keeps its first position but takes the last path.
     */
    private static Map<String, String> ordered(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

}
