/*
 * Serves heap-dump analysis over HTTP with the JDK's built-in server. Each path registered in the
 * constructor maps to a handler that reads query parameters, and for some paths a JSON body, then
 * either runs a view synchronously or submits an async task. Synchronous handlers go through
 * withSnapshot, which requires dumpDir, leases the snapshot for the duration of one call and maps
 * exceptions to 400, 409 or 500. Async handlers go through submitTask, which checks the
 * ResultCache (keyed by dumpDir, task kind and normalised arguments) and answers 202 with a taskId
 * that /tasks/{id} polls or cancels. Object sets that /list-objects stores in the shared
 * ResultSetCache can be passed back to /histogram, /merge-paths and /retained-set through the
 * objectSet parameter. Every response is written by send as UTF-8 JSON, with CORS headers when an
 * origin is configured.
 */
package com.bribevia.mat.query.http;

import com.bribevia.mat.query.core.ResultCache;
import com.bribevia.mat.query.core.ResultSetCache;
import com.bribevia.mat.query.core.SnapshotManager;
import com.bribevia.mat.query.model.Json;
import com.bribevia.mat.query.task.TaskManager;
import com.bribevia.mat.query.view.ArrayElementsView;
import com.bribevia.mat.query.view.CollectionEntriesView;
import com.bribevia.mat.query.view.ConnectionPoolView;
import com.bribevia.mat.query.view.DiagnosticsView;
import com.bribevia.mat.query.view.DominatorView;
import com.bribevia.mat.query.view.HistogramView;
import com.bribevia.mat.query.view.ObjectRows;
import com.bribevia.mat.query.view.ObjectView;
import com.bribevia.mat.query.view.OomComposite;
import com.bribevia.mat.query.view.OomDiagnosis;
import com.bribevia.mat.query.view.OqlView;
import com.bribevia.mat.query.view.OverviewView;
import com.bribevia.mat.query.view.PoolLeakView;
import com.bribevia.mat.query.view.SqlExtractor;
import com.bribevia.mat.query.view.ThreadLocalsView;
import com.bribevia.mat.query.view.ThreadsView;
import com.bribevia.mat.query.view.ToolsView;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.model.IObject;
import org.eclipse.mat.snapshot.model.NamedReference;
import org.eclipse.mat.util.IProgressListener;

/**
 * HTTP adapter over the SnapshotManager + view classes.
 *
 * <p>Uses the JDK built-in {@link HttpServer} (com.sun.net.httpserver) so no external web
 * container is required.
 *
 * <p>All snapshot access goes through a {@link SnapshotManager.Lease} (try-with-resources);
 * view functions are {@code Snapshot -> String(JSON)} operating on a single Snapshot.
 *
 * <p>Parameters are validated; errors return JSON {@code {"error":...}} with an appropriate
 * HTTP status, never a stack trace.
 */
public final class QueryHttpServer {

    /**
     * Used by start for the listening message and by withSnapshot for the stack traces of
     * unexpected failures; clients never receive these traces.
     */
    private static final Logger LOG = Logger.getLogger(QueryHttpServer.class.getName());

    /**
     * Hands out snapshot leases per dumpDir; every snapshot read in this class happens inside a
     * try-with-resources on one of its leases.
     */
    private final SnapshotManager manager;
    /**
     * Runs async jobs and tracks them by taskId for the /tasks poll and cancel endpoints.
     */
    private final TaskManager tasks;
    private final ResultCache cache;          // memoizes slow tool/view results across requests
    /**
     * Keyed by a generated resultSetId together with a dumpDir, so a set is looked up against the
     * dump it was taken from.
     */
    private final ResultSetCache resultSets = new ResultSetCache();  // server-stored object sets (resultSetId)
    private final HttpServer server;
    /** Origin allowed for CORS, from {@code MAT_QUERY_CORS} (sysprop, then env) — e.g. {@code http://localhost:8080}
     *  or {@code *}. Unset = no CORS headers. */
    private static String corsOrigin;

    /**
     * Binds the server, wires every endpoint and sizes the handler pool; nothing is served until
     * start is called.
     */
    public QueryHttpServer(SnapshotManager manager, TaskManager tasks, ResultCache cache,
                           String bindAddress, int port, int threads) throws IOException {
        this.manager = manager;
        this.tasks = tasks;
        // A null cache is replaced by a fresh ResultCache, so the handlers never have to
        // null-check the cache field.
        this.cache = cache != null ? cache : new ResultCache(false, null);
        // The system property takes precedence and the environment variable is used only when the
        // property is unset or blank. The value is trimmed, and a blank result leaves CORS off.
        // The field is static, so every construction sets it for all instances.
        String c = System.getProperty("MAT_QUERY_CORS");
        if (c == null || c.isBlank()) c = System.getenv("MAT_QUERY_CORS");
        corsOrigin = (c != null && !c.isBlank()) ? c.trim() : null;
        // A backlog of 0 tells HttpServer to use the system default queue length.
        this.server = HttpServer.create(new InetSocketAddress(bindAddress, port), 0);
        // Exchanges run on a fixed pool of the given size, so at most that many requests execute
        // at once. stop relies on this executor being an ExecutorService.
        this.server.setExecutor(Executors.newFixedThreadPool(threads));

        ctx("/health",        this::health);
        // Any value other than a case-insensitive "true" selects the compact overview.
        ctx("/overview",      ex -> { // full=true → OverviewView.toJsonFull
            boolean full = "true".equalsIgnoreCase(Query.parse(ex).getOrDefault("full", "false"));
            withSnapshot(ex, s -> full ? OverviewView.toJsonFull(s) : OverviewView.toJson(s));
        });
        ctx("/histogram",     this::histogram);
        ctx("/dominator",     this::dominator);
        ctx("/threads",       this::threads);
        ctx("/oql",           this::oql);
        // These three paths answer 202 with a taskId straight away and do their snapshot work
        // later on a TaskManager thread.
        ctx("/leak-suspects", this::leakSuspects);     // async → taskId
        ctx("/retained-set",  this::retainedSet);      // async → taskId
        ctx("/merge-paths",   this::mergePaths);       // async → taskId
        ctx("/top-consumers", ex -> withSnapshot(ex, s -> DiagnosticsView.topConsumers(s, null)));
        ctx("/path2gc",       this::path2gc);
        // HttpServer matches contexts by prefix, so /tasks/{id} reaches taskPoll, which takes the
        // id from the rest of the path.
        ctx("/tasks",         this::taskPoll);          // GET / DELETE /tasks/{id}
        ctx("/tools",         this::tools);              // discover registered MAT command-line tools
        ctx("/query",         this::genericQuery);       // generic: POST {"command":..} run any tool by name (sync, or ?async=true→taskId)
        ctx("/object",        this::object);             // objectId drill-down
        ctx("/threadlocals",  this::threadlocals);
        ctx("/sql-in-threads",this::sqlInThreads);
        ctx("/oom-diagnosis", this::oomDiagnosis);
        ctx("/diagnose-oom",  this::diagnoseOom);        // one-shot OOM diagnosis (GET ?dumpDir=..., async→taskId)
        // Unlike most handlers, these two lambdas take no parameters beyond the dumpDir that
        // withSnapshot reads.
        ctx("/connection-pools", ex -> withSnapshot(ex, ConnectionPoolView::extract));
        ctx("/pool-leaks",    this::poolLeaks);
        ctx("/list-objects",  this::listObjects);        // objects referenced by/to ONE object, as a server resultSetId
        ctx("/array-elements", this::arrayElements);
        ctx("/collection-entries", this::collectionEntries);
        // Unlike /list-objects, this answers with display rows directly and does not store a
        // resultSetId.
        ctx("/references",    this::references);         // objects referenced by/to ONE object, one-hop, paginated
    }

    /**
     * Wraps every handler so that browser CORS preflights never reach endpoint code. That matters
     * for handlers that would otherwise reject a request without dumpDir or a body.
     */
    private void ctx(String path, HttpHandler h) {
        // OPTIONS preflight is answered here so browsers can probe CORS;
        // other responses get CORS headers in send().
        server.createContext(path, ex -> {
            if ("OPTIONS".equalsIgnoreCase(ex.getRequestMethod())) {
                applyCors(ex);
                // A length of -1 tells HttpExchange that no body follows, which is what a 204
                // preflight answer needs.
                ex.sendResponseHeaders(204, -1);
                ex.close();
                return;
            }
            h.handle(ex);
        });
    }

    /** Set CORS headers when an origin is configured (no-op otherwise). */
    private static void applyCors(HttpExchange ex) {
        // With no origin configured, no CORS headers are added at all, so browsers block
        // cross-origin reads.
        if (corsOrigin == null) return;
        Headers h = ex.getResponseHeaders();
        h.set("Access-Control-Allow-Origin", corsOrigin);
        h.set("Access-Control-Allow-Methods", "GET, POST, DELETE, OPTIONS");
        h.set("Access-Control-Allow-Headers", "Content-Type");
        // Lets a browser reuse a preflight result for 600 seconds (ten minutes) before it sends
        // another OPTIONS.
        h.set("Access-Control-Max-Age", "600");
    }

    public void start() {
        server.start();
        LOG.info("MAT Query service listening on " + server.getAddress());
    }

    /**
     * The server is given up to 2 seconds to finish open exchanges before it closes. The cast
     * holds because the constructor always installs a fixed thread pool.
     */
    public void stop() { server.stop(2); ((ExecutorService) server.getExecutor()).shutdown(); }

    // ---------------- handlers ----------------

    private void health(HttpExchange ex) throws IOException {
        // Needs no dumpDir and no lease, so it answers even before any snapshot is loaded.
        send(ex, 200, Json.obj().kv("status", "ok").endObj());
    }

    private void histogram(HttpExchange ex) throws IOException {
        // sort: shallow (default) | retained | count; approx defaults to true.
        Map<String, String> q = Query.parse(ex);
        int top = Query.intOr(q, "top", 50);
        int offset = Query.intOr(q, "offset", 0);
        // Any sort value that is not recognised, including a missing one, falls back to shallow
        // instead of being rejected.
        HistogramView.Sort order = switch (q.getOrDefault("sort", "shallow")) {
            case "retained" -> HistogramView.Sort.RETAINED;
            case "count"    -> HistogramView.Sort.COUNT;
            default         -> HistogramView.Sort.SHALLOW;
        };
        // Only an explicit "false" turns approximation off; any other value, for example "no",
        // leaves it on.
        boolean approx = !"false".equalsIgnoreCase(q.getOrDefault("approx", "true"));
        // objectSet → analyse a server-stored object set (see /list-objects) instead of the whole heap.
        String rs = q.get("objectSet");
        withSnapshot(ex, s -> {
            try {
                if (rs != null && !rs.isBlank()) {
                    int[] ids = resultSets.get(rs, q.get("dumpDir"));
                    // Thrown as IllegalStateException so that withSnapshot answers 409 rather than
                    // 500 when a set has expired or belongs to another dumpDir.
                    if (ids == null) throw new IllegalStateException("resultSet not found (expired?): " + rs);
                    return HistogramView.bySubset(s, ids, top, offset, order, approx);
                }
                return HistogramView.byClass(s, top, offset, order, approx);
            } catch (IllegalStateException | IllegalArgumentException e) { throw e; // 409 / 400 in withSnapshot
            } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    private void dominator(HttpExchange ex) throws IOException {
        Map<String, String> q = Query.parse(ex);
        // "ROOT" is the default parent, so the first page lists the top of the dominator tree.
        String parent = q.getOrDefault("parent", "ROOT");
        int top = Query.intOr(q, "top", 50);
        int offset = Query.intOr(q, "offset", 0);
        withSnapshot(ex, s -> DominatorView.children(s, parent, top, offset));
    }

    private void threads(HttpExchange ex) throws IOException {
        Map<String, String> q = Query.parse(ex);
        String thread = q.get("thread");
        // Three modes depend on which parameters are present: without thread it lists all threads,
        // with thread alone it returns that thread's frames, and with thread plus frame it returns
        // that frame's locals.
        if (thread == null) {
            withSnapshot(ex, s -> ThreadsView.threads(s, Query.intOr(q, "top", 100), Query.intOr(q, "offset", 0)));
            return;
        }
        int tid;
        try {
            tid = Query.parseObjectId(thread);
        } catch (IllegalArgumentException badThread) {
            send(ex, 400, err("invalid 'thread' parameter: " + badThread.getMessage()));
            return;
        }
        String frame = q.get("frame");
        if (frame == null) {
            withSnapshot(ex, s -> ThreadsView.frames(s, tid));
        } else {
            int frameIdx;
            try {
                // For example, frame=abc answers 400 here, while any integer, negative ones
                // included, is passed on to ThreadsView.locals.
                frameIdx = Integer.parseInt(frame);
            } catch (NumberFormatException e) {
                send(ex, 400, err("invalid 'frame' parameter: " + frame));
                return;
            }
            withSnapshot(ex, s -> ThreadsView.locals(s, tid, frameIdx));
        }
    }

    private void oql(HttpExchange ex) throws IOException {
        Map<String, String> q = Query.parse(ex);
        // The query string comes from the URL while q, limit and offset come from the JSON body. A
        // missing limit defaults to 200 and is narrowed to int.
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String oql = MiniJson.getString(body, "q");
        int limit = (int) MiniJson.getLong(body, "limit", 200);
        int offset = (int) MiniJson.getLong(body, "offset", 0);
        String view = q.getOrDefault("view", "list");
        String sort = q.get("sort");
        // The body is checked before any lease is taken, so an empty query costs no snapshot load.
        if (oql == null || oql.isBlank()) { send(ex, 400, err("missing 'q' in body")); return; }
        String dumpDir = q.get("dumpDir");
        // resultSets and dumpDir are handed to OqlView along with the query.
        withSnapshot(ex, s -> OqlView.execute(s, oql, limit, offset, view, sort, resultSets, dumpDir));
    }

    private void listObjects(HttpExchange ex) throws IOException {
        // Drill-down: objects referenced by / to ONE object, stored server-side as a resultSetId.
        Map<String, String> q = Query.parse(ex);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String direction = MiniJson.getString(body, "direction");
        // -1 marks a missing objectId, so any negative value is rejected as missing.
        long objectId = MiniJson.getLong(body, "objectId", -1);
        String dumpDir = q.get("dumpDir");
        if (objectId < 0) { send(ex, 400, err("missing 'objectId'")); return; }
        // dumpDir is checked here even though withSnapshot also checks it, because it is needed to
        // key the stored set.
        if (dumpDir == null || dumpDir.isBlank()) { send(ex, 400, err("missing 'dumpDir' query param")); return; }
        if (!"out".equalsIgnoreCase(direction) && !"in".equalsIgnoreCase(direction)) {
            send(ex, 400, err("direction must be 'out' or 'in'")); return;
        }
        // direction is "out" or "in" in any letter case at this point, so anything that is not
        // "out" means inbound.
        boolean outbound = "out".equalsIgnoreCase(direction);
        withSnapshot(ex, s -> {
            try {
                int[] ids;
                if (outbound) {
                    IObject o = s.getObject((int) objectId);
                    // A LinkedHashSet drops targets that are reached through several fields and
                    // keeps them in field order. For example, outbound ids 7, 3, 7 become [7, 3].
                    Set<Integer> set = new LinkedHashSet<>();
                    List<NamedReference> refs = o.getOutboundReferences();
                    if (refs != null) for (NamedReference nr : refs) {
                        // Negative ids and references that throw while being read are skipped
                        // rather than failing the whole request.
                        try { int cid = nr.getObjectId(); if (cid >= 0) set.add(cid); } catch (Exception ignore) { /* skip unreadable */ }
                    }
                    ids = set.stream().mapToInt(Integer::intValue).toArray();
                } else {
                    ids = s.getInboundRefererIds((int) objectId);
                    // A null from the snapshot becomes an empty set, which is still stored and
                    // reported with count 0.
                    if (ids == null) ids = new int[0];
                }
                // The stored set is tied to dumpDir, so a later objectSet lookup against a
                // different dump does not find it.
                String rsId = resultSets.put(dumpDir, ids);
                return Json.obj()
                    .kv("resultSetId", rsId)
                    .kv("count", ids.length)
                    .endObj();
            } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    private void references(HttpExchange ex) throws IOException {
        // Reference inspection: returns human-readable rows for the one-hop references
        // of a single object in a single call.
        Map<String, String> q = Query.parse(ex);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String direction = MiniJson.getString(body, "direction");
        // The value is narrowed to int before the check, so the snapshot lookups below see the
        // same id that is echoed back as "source".
        int objectId = (int) MiniJson.getLong(body, "objectId", -1);
        String dumpDir = q.get("dumpDir");
        int top = Query.intOr(q, "top", 50);
        int offset = Query.intOr(q, "offset", 0);
        if (objectId < 0) { send(ex, 400, err("missing 'objectId' in body")); return; }
        if (dumpDir == null || dumpDir.isBlank()) { send(ex, 400, err("missing 'dumpDir' query param")); return; }
        if (!"out".equalsIgnoreCase(direction) && !"in".equalsIgnoreCase(direction)) {
            send(ex, 400, err("direction must be 'out' or 'in'")); return;
        }
        withSnapshot(ex, s -> {
            try {
                // For "referrers" we need the field name that points TO the source object.
                // getInboundRefererIds gives only IDs; for the field name we must look up
                // the referrer's outbound references.  For "references" we get the field
                // names directly from getOutboundReferences().NamedReference.getName().
                // This column is therefore semantically different per direction.
                LinkedHashMap<Integer, String> fieldNames = new LinkedHashMap<>();
                // order keeps first-seen order for paging, while fieldNames records whether an id
                // was already seen and the edge name to show for it.
                List<Integer> order = new ArrayList<>();
                if ("out".equalsIgnoreCase(direction)) {
                    IObject o = s.getObject(objectId);
                    List<NamedReference> refs = o.getOutboundReferences();
                    if (refs != null) for (NamedReference nr : refs) {
                        try {
                            int cid = nr.getObjectId();
                            // Only the first field that points at a given target is kept. For
                            // example, fields a and b both pointing at 42 produce one row,
                            // labelled a.
                            if (cid < 0 || fieldNames.containsKey(cid)) continue;
                            fieldNames.put(cid, nr.getName()); // forward: field name is on source side
                            order.add(cid);
                        } catch (Exception ignore) { /* skip unreadable */ }
                    }
                } else {
                    int[] referers = s.getInboundRefererIds(objectId);
                    if (referers != null) for (int rid : referers) {
                        // A referrer is looked up once, even if getInboundRefererIds lists it more
                        // than once.
                        if (fieldNames.containsKey(rid)) continue;
                        // look up the referrer's outbound refs to name the edge referer→objectId
                        String fn = reverseFieldName(s, rid, objectId);
                        fieldNames.put(rid, fn);
                        order.add(rid);
                    }
                }
                int total = order.size();
                // Both bounds are clamped to the total. For example, with total 120, offset 100
                // and top 50, rows 100 to 119 are returned (20 rows) and no cursor is sent. With
                // offset 0 the range is rows 0 to 49.
                int from = Math.min(offset, total);
                int to = Math.min(offset + top, total);
                Json rows = Json.arr();
                for (int i = from; i < to; i++) {
                    int id = order.get(i);
                    IObject obj = s.getObject(id);
                    long shallow = obj.getUsedHeapSize();
                    long retained = 0;
                    // The magnitude of the retained size is used. If the call fails, retained
                    // stays 0 and the row shows "n/a" instead of a size.
                    try { retained = Math.abs(obj.getRetainedHeapSize()); } catch (Exception ignore) { /* best-effort */ }
                    rows.item(Json.obj()
                        .kv("objectId", id)
                        .kv("label", ObjectRows.safeDisplayName(obj))
                        .kv("className", obj.getClazz() != null ? obj.getClazz().getName() : "?")
                        .kv("fieldName", fieldNames.getOrDefault(id, ""))
                        .kv("shallowBytes", shallow)
                        .kv("shallow", Json.humanBytes(shallow))
                        .kv("retainedBytes", retained)
                        .kv("retained", retained > 0 ? Json.humanBytes(retained) : "n/a")
                        .endObj());
                }
                Json out = Json.obj()
                    .kv("kind", "object-list")
                    .kv("direction", direction)
                    .kv("source", objectId)
                    .raw("rows", rows.endArr())
                    .kv("totalRows", total)
                    .kv("returned", to - from);
                // A cursor is sent only when rows remain past this page. For example, with total
                // 120, offset 0 and top 50 the cursor is "offset:50".
                if (to < total) out.kv("cursor", "offset:" + to);
                return out.endObj();
            } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    /**
     * For inbound direction: given refererId and the objectId we want to look at,
     * find the refererId's outbound refs whose target == objectId, and return
     * the field name on the edge.
     * Returns empty string if no such edge is found or the lookup fails.
     */
    private static String reverseFieldName(ISnapshot s, int refererId, int targetId) {
        // Returns the name of the first outbound reference of refererId whose target is targetId.
        // Any failure, whether loading the referrer or reading one reference, yields "" or skips
        // that reference, so a row is never lost over its edge name.
        try {
            IObject referer = s.getObject(refererId);
            List<NamedReference> refs = referer.getOutboundReferences();
            if (refs == null) return "";
            for (NamedReference nr : refs) {
                try { if (nr.getObjectId() == targetId) return nr.getName(); } catch (Exception ignore) {}
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    private void path2gc(HttpExchange ex) throws IOException {
        Map<String, String> q = Query.parse(ex);
        // The object id comes from the "object" query parameter, and -1 stands for missing, so any
        // negative id answers 400.
        int objectId = Query.intOr(q, "object", -1);
        // Weak and soft references are excluded unless the parameter is exactly "false", ignoring
        // case.
        boolean excl = !"false".equalsIgnoreCase(q.getOrDefault("excludeWeakSoft", "true"));
        if (objectId < 0) { send(ex, 400, err("missing 'object'")); return; }
        withSnapshot(ex, s -> DiagnosticsView.pathToGcRoots(s, objectId, excl, null));
    }

    private void poolLeaks(HttpExchange ex) throws IOException {
        Map<String, String> q = Query.parse(ex);
        // The default is 300000 ms, which is five minutes. It is read as an int and widened to
        // long.
        long th = Query.intOr(q, "thresholdMs", 300000);
        withSnapshot(ex, s -> PoolLeakView.diagnose(s, th));
    }

    private void oomDiagnosis(HttpExchange ex) throws IOException {
        Map<String, String> q = Query.parse(ex);
        // 30 is the default culprit percentage and is passed on to OomDiagnosis as an int.
        int pct = Query.intOr(q, "culpritPct", 30);
        withSnapshot(ex, s -> OomDiagnosis.diagnose(s, pct));
    }

    private void diagnoseOom(HttpExchange ex) throws IOException {
        // One-shot OOM diagnosis, run as an async task → taskId.
        Map<String, String> q = Query.parse(ex);
        String dumpDir = q.get("dumpDir");
        if (blank(dumpDir)) { send(ex, 400, err("missing dumpDir")); return; }
        int pct = Query.intOr(q, "culpritPct", 30);
        boolean onlyRisky = !"false".equalsIgnoreCase(q.getOrDefault("onlyRisky", "true"));
        // Both parameters are part of the cache key, so for example culpritPct=30 and
        // culpritPct=50 on the same dump are cached separately.
        String taskId = submitTask("diagnose-oom", dumpDir,
            ResultCache.args("culpritPct", pct, "onlyRisky", onlyRisky),
            (s, progress) -> OomComposite.diagnose(s, pct, onlyRisky, progress));
        sendAccepted(ex, taskId);
    }

    private void sqlInThreads(HttpExchange ex) throws IOException {
        Map<String, String> q = Query.parse(ex);
        // onlyRisky defaults to true; pass false to turn the filter off.
        boolean onlyRisky = !"false".equalsIgnoreCase(q.getOrDefault("onlyRisky", "true"));
        // Only an explicit "false" disables the risky-only filter.
        withSnapshot(ex, s -> SqlExtractor.extract(s, onlyRisky));
    }

    private void threadlocals(HttpExchange ex) throws IOException {
        Map<String, String> q = Query.parse(ex);
        int top = Query.intOr(q, "top", 100);
        String groupBy = q.getOrDefault("groupBy", "valueClass");
        // Only the exact, case-sensitive value "thread" groups by thread. Any other groupBy, a
        // missing one included, groups by value class.
        withSnapshot(ex, s -> "thread".equals(groupBy)
            ? ThreadLocalsView.byThread(s, top)
            : ThreadLocalsView.byValueClass(s, top));
    }

    private void object(HttpExchange ex) throws IOException {
        Map<String, String> q = Query.parse(ex);
        int id = Query.intOr(q, "id", -1);
        // Checked before leasing, so a missing or negative id never loads a snapshot.
        if (id < 0) { send(ex, 400, err("missing 'id'")); return; }
        withSnapshot(ex, s -> ObjectView.detail(s, id));
    }

    private void arrayElements(HttpExchange ex) throws IOException {
        Map<String, String> q = Query.parse(ex);
        int id = Query.intOr(q, "id", -1);
        // The page size defaults to 25, half of the 50 used by /references and /histogram.
        if (id < 0) { send(ex, 400, err("missing 'id'")); return; }
        int top = Query.intOr(q, "top", 25);
        int offset = Query.intOr(q, "offset", 0);
        withSnapshot(ex, s -> ArrayElementsView.elements(s, id, top, offset));
    }

    private void collectionEntries(HttpExchange ex) throws IOException {
        Map<String, String> q = Query.parse(ex);
        int id = Query.intOr(q, "id", -1);
        // Validation and paging defaults match /array-elements.
        if (id < 0) { send(ex, 400, err("missing 'id'")); return; }
        int top = Query.intOr(q, "top", 25);
        int offset = Query.intOr(q, "offset", 0);
        withSnapshot(ex, s -> CollectionEntriesView.entries(s, id, top, offset));
    }

    // ---------------- async (taskId) ----------------

    private void leakSuspects(HttpExchange ex) throws IOException {
        // Validated here rather than in withSnapshot because the job runs later on a task thread
        // and the request cannot fail after 202 has been sent.
        String dumpDir = Query.parse(ex).get("dumpDir");
        if (blank(dumpDir)) { send(ex, 400, err("missing dumpDir")); return; }
        // This overload caches with empty arguments, so every leak-suspects request for one
        // dumpDir shares a single cache entry.
        String taskId = submitTask("leak-suspects", dumpDir,
            (s, progress) -> DiagnosticsView.leakSuspects(s, progress));
        sendAccepted(ex, taskId);
    }

    private void mergePaths(HttpExchange ex) throws IOException {
        // The object ids are part of the cache key, so for example sets {3,1} and {1,3} share one
        // entry after sorting.
        asyncWithIds(ex, "merge-paths", DiagnosticsView::mergeShortestPaths);
    }

    private void retainedSet(HttpExchange ex) throws IOException {
        asyncWithIds(ex, "retained-set", DiagnosticsView::retainedSet);
    }

    private void tools(HttpExchange ex) throws IOException {
        // discovery of all registered MAT CLI tools (commands)
        Map<String, String> q = Query.parse(ex);
        String filter = q.get("filter");
        // Both flags are off unless the value is a case-insensitive "true". This listing does not
        // touch any snapshot, so no dumpDir is required.
        boolean core = "true".equalsIgnoreCase(q.getOrDefault("core", "false"));
        boolean verbose = "true".equalsIgnoreCase(q.getOrDefault("verbose", "false"));
        try {
            send(ex, 200, ToolsView.list(filter, core, verbose));
        } catch (Throwable t) {   // Throwable: errors are also mapped to the /tools JSON-500
            send(ex, 500, err("tools listing failed: " + t.getMessage()
                + " (is Equinox started / registry ready?)"));
        }
    }

    private void genericQuery(HttpExchange ex) throws IOException {
        Map<String, String> q = Query.parse(ex);
        String dumpDir = q.get("dumpDir");
        // dumpDir is checked first in both modes, because the async path needs it for the cache
        // key and the lease.
        if (blank(dumpDir)) { send(ex, 400, err("missing dumpDir")); return; }

        // Read POST body (JSON with command + optional args)
        String body;
        try {
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            send(ex, 400, err("cannot read body")); return;
        }
        String command = MiniJson.getString(body, "command");
        if (blank(command)) { send(ex, 400, err("missing 'command'")); return; }

        // Extract args from JSON body: support {"objects":[...]} and {"object":n}
        Map<String, Object> args = parseArgs(body);

        // In async mode the command and arguments form the cache key, so repeating the same
        // command with the same objects returns the cached result as a finished task.
        boolean async = "true".equalsIgnoreCase(q.getOrDefault("async", "false"));
        if (async) {
            // Async: submitted as a task → taskId, cached per command + args.
            Map<String, String> cacheKey = ResultCache.args(
                "command", command, "args", argsToCacheString(args));
            String taskId = submitTask("query:" + command, dumpDir, cacheKey,
                (s, progress) -> DiagnosticsView.runArbitrary(s, command, args, progress));
            sendAccepted(ex, taskId);
        } else {
            // Sync: run inline (no TaskManager / taskId). Use ?async=true to get a taskId
            // and poll GET /tasks/{id}.
            withSnapshot(ex, s -> DiagnosticsView.runArbitrary(s, command, args, null));
        }
    }

    /**
     * Builds a string that depends on content only. Keys are ordered by TreeMap, and array values
     * are cloned and sorted, so the args map keeps its original order for the job. For example,
     * objects [9,3] and object [7] give "object=[7];objects=[3, 9];".
     */
    private static String argsToCacheString(Map<String, Object> args) {
        // With no args the key part is "", so every argument-less call to the same command shares
        // one cache entry.
        if (args == null || args.isEmpty()) return "";
        // Sort by key; normalize int[] arrays to sorted string for stable key
        TreeMap<String, Object> sorted = new TreeMap<>(args);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : sorted.entrySet()) {
            sb.append(e.getKey()).append('=');
            Object v = e.getValue();
            if (v instanceof int[] arr) {
                int[] copy = arr.clone();
                Arrays.sort(copy);
                sb.append(Arrays.toString(copy));
            } else {
                sb.append(v);
            }
            sb.append(';');
        }
        return sb.toString();
    }

    private static Map<String, Object> parseArgs(String body) {
        // Parse "objects" array and "object" number from POST JSON body
        Map<String, Object> args = new HashMap<>();
        // An empty array is not stored, so "objects":[] behaves the same as an absent key.
        int[] objects = MiniJson.getIntArray(body, "objects");
        if (objects.length > 0) args.put("objects", objects);
        // Long.MIN_VALUE marks an absent "object". A present value is narrowed to int and wrapped
        // as a one-element array, the same shape as "objects".
        long obj = MiniJson.getLong(body, "object", Long.MIN_VALUE);
        if (obj != Long.MIN_VALUE) args.put("object", new int[]{(int) obj});
        return args;
    }

    private void taskPoll(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(); // /tasks/{taskId}
        // For example, "/tasks/abc" yields "abc", while "/tasks" or "/tasks/" yields "" and
        // answers 400.
        String taskId = path.length() > "/tasks/".length() ? path.substring("/tasks/".length()) : "";
        if (taskId.isBlank()) { send(ex, 400, err("missing taskId")); return; }
        // DELETE cancels the task. Every other method, GET and POST included, is treated as a
        // poll.
        if ("DELETE".equalsIgnoreCase(ex.getRequestMethod())) {
            boolean ok = tasks.cancel(taskId);
            // 404 means TaskManager.cancel reported false for this id.
            send(ex, ok ? 200 : 404, Json.obj().kv("cancelled", ok).endObj());
            return;
        }
        // TaskManager produces the response body as it is, and polling always answers with status
        // 200.
        send(ex, 200, tasks.poll(taskId));
    }

    /** Submit a snapshot-reading job to the task pool, checked against the result cache: a HIT returns the
     *  cached result immediately as a completed task (no engine work); a MISS runs under a lease and stores the
     *  result. Each task takes its own lease on the task thread. Errors propagate as task FAILED. */
    private String submitTask(String kind, String dumpDir, Map<String, String> cacheArgs, SnapshotJob job) {
        // The cache is keyed by dumpDir, kind and arguments, so a hit skips both the lease and the
        // snapshot work.
        String cached = cache.get(dumpDir, kind, cacheArgs);
        if (cached != null) return tasks.submitPrecomputed(kind, cached);
        return tasks.submit(kind, progress -> {
            // The lease is taken on the task thread and released when the job returns or throws,
            // so a queued task does not hold a snapshot.
            try (SnapshotManager.Lease lease = manager.acquire(dumpDir)) {
                String result = job.run(lease.snapshot(), progress);
                // The result is cached only after the job returns. A job that throws stores
                // nothing, so the next identical request runs again.
                cache.put(dumpDir, kind, cacheArgs, result);
                return result;
            }
        });
    }

    /**
     * For task kinds with no parameters; the cache key then holds only dumpDir and kind.
     */
    private String submitTask(String kind, String dumpDir, SnapshotJob job) {
        return submitTask(kind, dumpDir, ResultCache.args(), job);
    }

    private void sendAccepted(HttpExchange ex, String taskId) throws IOException {
        // Both fresh and cache-hit submissions get 202 and "RUNNING" here; the real state comes
        // from polling.
        send(ex, 202, Json.obj().kv("taskId", taskId).kv("status", "RUNNING").endObj());
    }

    /**
     * Resolves an object id set, either from a stored objectSet or from the body's "objects"
     * array, and submits fn over it as a cached task. objectSet takes priority, and in that case
     * the body is never read.
     */
    private void asyncWithIds(HttpExchange ex, String kind, IdsFn fn) throws IOException {
        Map<String, String> q = Query.parse(ex);
        String dumpDir = q.get("dumpDir");
        if (blank(dumpDir)) { send(ex, 400, err("missing dumpDir")); return; }
        // objectSet → read a server-stored object set (see /list-objects); else the JSON body's "objects".
        final int[] ids;
        String rs = q.get("objectSet");
        if (rs != null && !rs.isBlank()) {
            ids = resultSets.get(rs, dumpDir);
            // A stored set that has expired or belongs to another dumpDir answers 409, the same
            // status withSnapshot uses for IllegalStateException.
            if (ids == null) { send(ex, 409, err("resultSet not found (expired?): " + rs)); return; }
        } else {
            String body;
            try { body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8); }
            catch (IOException e) { send(ex, 400, err("cannot read body")); return; }
            ids = MiniJson.getIntArray(body, "objects");
            if (ids.length == 0) { send(ex, 400, err("missing 'objects' array or objectSet param")); return; }
        }
        // Cache key over the object ids (sorted in place for stable equality) so identical id sets hit.
        Arrays.sort(ids);
        // About 8 characters per id is only an initial capacity; StringBuilder grows if needed.
        // For example, [5,2,9] produces "2,5,9".
        StringBuilder idStr = new StringBuilder(ids.length * 8);
        for (int i = 0; i < ids.length; i++) { if (i > 0) idStr.append(','); idStr.append(ids[i]); }
        String taskId = submitTask(kind, dumpDir, ResultCache.args("objects", idStr.toString()),
            (s, progress) -> fn.apply(s, ids, progress));
        sendAccepted(ex, taskId);
    }

    /**
     * The shape shared by the object-set jobs: a snapshot, the resolved ids and a progress
     * listener, returning JSON.
     */
    @FunctionalInterface private interface IdsFn { String apply(ISnapshot s, int[] ids, IProgressListener p) throws Exception; }

    // ---------------- plumbing ----------------

    private static boolean blank(String s) { return s == null || s.isBlank(); }

    /** Leases a snapshot for a synchronous view and maps failures to HTTP status. */
    private void withSnapshot(HttpExchange ex, SnapshotFn fn) throws IOException {
        // The query string is parsed again here because callers pass only the exchange, so dumpDir
        // always comes from the URL.
        Map<String, String> q = Query.parse(ex);
        String dumpDir = q.get("dumpDir");
        if (blank(dumpDir)) { send(ex, 400, err("missing dumpDir")); return; }
        // The lease is closed before any catch block runs, so errors are reported after the
        // snapshot has been released.
        try (SnapshotManager.Lease lease = manager.acquire(dumpDir)) {
            send(ex, 200, fn.apply(lease.snapshot()));
        } catch (IllegalArgumentException badInput) {     // param → 400
            send(ex, 400, err(badInput.getMessage()));
        } catch (IllegalStateException notReady) {        // not ready / failed → 409
            send(ex, 409, err(notReady.getMessage()));
        } catch (Exception e) {
            LOG.log(Level.WARNING, "query failed for " + dumpDir, e);
            // When an exception carries no message, the class name is sent so the error field is
            // never null.
            send(ex, 500, err(e.getMessage() != null ? e.getMessage() : e.getClass().getName()));
        }
    }

    /**
     * Every error body has the same single-key form, {"error": message}.
     */
    private static String err(String msg) { return Json.obj().kv("error", msg).endObj(); }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        // The length is taken from the encoded bytes and not from the characters, because
        // sendResponseHeaders needs the exact byte count. For example, "é" counts as 2.
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        applyCors(ex);   // no-op unless MAT_QUERY_CORS is set
        // Headers must be set before sendResponseHeaders, after which they can no longer change.
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        // Closing the response stream ends the exchange.
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    /**
     * A synchronous view: maps a leased snapshot to a JSON string, and any exception it throws is
     * turned into an HTTP status by withSnapshot.
     */
    @FunctionalInterface private interface SnapshotFn { String apply(ISnapshot s) throws Exception; }
    /**
     * An async job: also receives the task's progress listener, and any exception it throws marks
     * the task as failed instead of producing an HTTP error.
     */
    @FunctionalInterface private interface SnapshotJob { String run(ISnapshot s, IProgressListener p) throws Exception; }
}
