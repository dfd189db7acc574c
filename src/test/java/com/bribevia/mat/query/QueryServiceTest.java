package com.bribevia.mat.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribevia.mat.query.core.ResultCache;
import com.bribevia.mat.query.core.SnapshotManager;
import com.bribevia.mat.query.http.QueryHttpServer;
import com.bribevia.mat.query.task.TaskManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One test a job, through HTTP, on a dump that {@link HeapFixture} writes. The service is started by
 * {@link Main} as README's start command starts it (Equinox on the stand-in's MAT home).
 */
class QueryServiceTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static String base;
    private static String dump;
    private static File cacheDir;
    private static int dataId, retainerId, mapId, listId, arrayId, deepLinkId;

    @BeforeAll
    static void startService() throws Exception {
        File dumpDir = Files.createTempDirectory("fixture").toFile();
        String java = System.getProperty("java.home") + "/bin/java";
        Process fixture = new ProcessBuilder(java, "-Xmx512m", "-cp", System.getProperty("java.class.path"),
            HeapFixture.class.getName(), dumpDir.getPath()).inheritIO().start();
        assertEquals(0, fixture.waitFor());
        dumpDir.deleteOnExit();
        new File(dumpDir, "fixture.hprof").deleteOnExit();
        cacheDir = Files.createTempDirectory("cache").toFile();
        int port = freePort();
        System.setProperty("MAT_QUERY_PORT", String.valueOf(port));
        System.setProperty("MAT_QUERY_CACHE_DIR", cacheDir.getPath());
        System.setProperty("MAT_QUERY_CORS", "http://localhost:8080");
        Main.main(new String[0]);
        base = "http://127.0.0.1:" + port;
        dump = "dumpDir=" + enc(dumpDir.getPath());

        dataId = oqlFirstId("SELECT * FROM com.bribevia.mat.query.HeapFixture$Data");
        retainerId = oqlFirstId("SELECT * FROM com.bribevia.mat.query.HeapFixture$Retainer");
        JsonNode data = get("/object?id=" + dataId + "&" + dump, 200);
        mapId = field(data, "map").path("refId").asInt();
        listId = field(data, "list").path("refId").asInt();
        arrayId = field(data, "array").path("refId").asInt();
        deepLinkId = oqlFirstId("SELECT * FROM com.bribevia.mat.query.HeapFixture$Link l WHERE l.depth = 40");
    }

    @Test
    void health() throws Exception {
        assertEquals("ok", get("/health", 200).path("status").asText());
    }

    @Test
    void overviewShortAndFull() throws Exception {
        JsonNode brief = get("/overview?" + dump, 200);
        assertTrue(brief.path("usedHeapSize").asLong() > 32 << 20);
        assertTrue(brief.path("numObjects").asInt() > 1000);
        JsonNode full = get("/overview?full=true&" + dump, 200);
        assertEquals(System.getProperty("java.version"), full.path("javaVersion").asText());
    }

    @Test
    void histogramSortPagingAndObjectSet() throws Exception {
        JsonNode top = get("/histogram?sort=shallow&top=1&" + dump, 200);
        assertEquals("byte[]", top.path("rows").get(0).path("className").asText());
        assertEquals("offset:1", top.path("cursor").asText());
        JsonNode page = get("/histogram?sort=count&top=2&offset=1&" + dump, 200);
        assertEquals(2, page.path("returned").asInt());
        assertEquals("offset:3", page.path("cursor").asText());
        JsonNode retained = get("/histogram?sort=retained&approx=false&top=200&" + dump, 200);
        assertEquals("raw", retained.path("retainedMode").asText());

        String rs = post("/list-objects?" + dump, "{\"objectId\":" + dataId + ",\"direction\":\"out\"}", 200)
            .path("resultSetId").asText();
        JsonNode subset = get("/histogram?objectSet=" + rs + "&" + dump, 200);
        assertNotNull(row(subset, r -> r.path("className").asText().equals("java.util.HashMap")));
        assertNotNull(row(subset, r -> r.path("className").asText().equals("java.lang.Object[]")));
    }

    @Test
    void dominatorRootAndChild() throws Exception {
        JsonNode root = get("/dominator?top=1&" + dump, 200);
        JsonNode first = root.path("rows").get(0);
        assertEquals(retainerId, first.path("objectId").asInt());
        assertTrue(first.path("percent").asDouble() > 50);
        JsonNode child = get("/dominator?parent=" + retainerId + "&" + dump, 200).path("rows").get(0);
        assertEquals("payload", child.path("fieldName").asText());
        assertEquals("byte[]", child.path("className").asText());
    }

    @Test
    void threadsFramesAndLocals() throws Exception {
        JsonNode list = get("/threads?top=500&" + dump, 200);
        JsonNode risky = row(list, r -> r.path("name").asText().endsWith("sql-risky"));
        assertEquals("TIMED_WAITING", risky.path("state").asText());
        int tid = risky.path("objectId").asInt();
        JsonNode frames = get("/threads?thread=" + tid + "&" + dump, 200).path("frames");
        JsonNode hold = null;
        for (JsonNode f : frames) if ("hold".equals(f.path("methodName").asText())) hold = f;
        assertNotNull(hold);
        assertEquals(2, hold.path("localsCount").asInt());
        JsonNode locals = get("/threads?thread=" + tid + "&frame=" + hold.path("frameIdx").asInt() + "&" + dump, 200);
        assertNotNull(row(locals.path("locals"), l -> l.path("label").asText().contains("SELECT * FROM orders")));
    }

    @Test
    void oqlListHistogramAndTable() throws Exception {
        JsonNode list = oql("SELECT * FROM java.util.HashMap", "");
        assertEquals("objectList", list.path("kind").asText());
        assertTrue(list.path("resultSetId").asText().startsWith("rs-"));
        JsonNode hist = oql("SELECT * FROM com.bribevia.mat.query.HeapFixture$Data", "&view=histogram");
        assertEquals(1, hist.path("resultObjects").asInt());
        JsonNode table = oql("SELECT d.map, d.@retainedHeapSize FROM com.bribevia.mat.query.HeapFixture$Data d", "");
        assertEquals("table", table.path("kind").asText());
        assertEquals(2, table.path("columns").size());
        assertEquals(dataId, table.path("rows").get(0).path("objectId").asInt());
        JsonNode note = oql("SELECT l.note FROM com.bribevia.mat.query.HeapFixture$Link l WHERE l.depth = 40", "");
        assertEquals("page\fbreak", note.path("rows").get(0).path("cells").get(0).asText());
    }

    @Test
    void leakSuspectsTask() throws Exception {
        JsonNode done = task(post("/leak-suspects?" + dump, "", 202));
        JsonNode suspect = done.path("result").path("suspects").get(0);
        assertEquals(retainerId, suspect.path("preferredObjectId").asInt());
        assertEquals("com.bribevia.mat.query.HeapFixture$Retainer", suspect.path("className").asText());
    }

    @Test
    void retainedSetTaskAndCache() throws Exception {
        String body = "{\"objects\":[" + retainerId + "]}";
        JsonNode first = task(post("/retained-set?" + dump, body, 202));
        assertNotNull(row(first.path("result"), r -> r.path("cells").get(0).asText().contains("byte[]")));
        JsonNode again = post("/retained-set?" + dump, body, 202);
        assertTrue(again.path("taskId").asText().startsWith("c-"));
        assertEquals(first.path("result"), task(again).path("result"));

        // A new server on the same cache directory answers from disk, as after a restart.
        int port = freePort();
        QueryHttpServer restarted = new QueryHttpServer(new SnapshotManager(), new TaskManager(1, 60),
            new ResultCache(true, cacheDir), "127.0.0.1", port, 2);
        restarted.start();
        try {
            String id = send("POST", "http://127.0.0.1:" + port + "/retained-set?" + dump, body, 202).path("taskId").asText();
            assertTrue(id.startsWith("c-"));
        } finally {
            restarted.stop();
        }
    }

    @Test
    void mergePathsTask() throws Exception {
        JsonNode tree = task(post("/merge-paths?" + dump, "{\"objects\":[" + mapId + "," + listId + "]}", 202)).path("result");
        assertEquals("tree", tree.path("kind").asText());
        assertTrue(tree.path("rows").size() > 0);
    }

    @Test
    void diagnoseOomTask() throws Exception {
        JsonNode result = task(get("/diagnose-oom?" + dump, 202)).path("result");
        assertEquals(1, result.path("summary").path("riskySqlCount").asInt());
        assertEquals(3, result.path("summary").path("sqlTotal").asInt());
        assertTrue(result.path("sections").path("leakSuspects").path("suspects").size() > 0);
    }

    @Test
    void cancelTask() throws Exception {
        // Merging the paths of every String runs long enough to be cancelled while it runs.
        String rs = oql("SELECT * FROM java.lang.String", "").path("resultSetId").asText();
        String id = post("/merge-paths?objectSet=" + rs + "&" + dump, "", 202).path("taskId").asText();
        assertTrue(send("DELETE", base + "/tasks/" + id, null, 200).path("cancelled").asBoolean());
        assertEquals("CANCELLED", finished(id).path("status").asText());
        send("DELETE", base + "/tasks/t-none", null, 404);
    }

    @Test
    void topConsumers() throws Exception {
        JsonNode sections = get("/top-consumers?" + dump, 200).path("sections");
        JsonNode pie = sections.get(0).path("result");
        assertEquals("pie", pie.path("kind").asText());
        assertEquals(retainerId, pie.path("slices").get(0).path("objectId").asInt());
    }

    @Test
    void path2gc() throws Exception {
        JsonNode r = get("/path2gc?object=" + mapId + "&" + dump, 200);
        JsonNode chain = r.path("paths").get(0).path("chain");
        assertEquals(mapId, chain.get(0).path("objectId").asInt());
        assertEquals(dataId, chain.get(1).path("objectId").asInt());
        assertTrue(chain.get(chain.size() - 1).path("gcRoot").asBoolean());
        assertEquals(mapId, r.path("tree").path("rows").get(0).path("objectId").asInt());
        // A path cut at 30 hops does not end at a GC root.
        JsonNode deep = get("/path2gc?object=" + deepLinkId + "&" + dump, 200).path("paths").get(0).path("chain");
        assertEquals(30, deep.size());
        assertFalse(deep.get(29).has("gcRoot"));
        int noteId = field(get("/object?id=" + deepLinkId + "&" + dump, 200), "note").path("refId").asInt();
        JsonNode tree = get("/path2gc?object=" + noteId + "&" + dump, 200).path("tree");
        assertTrue(tree.path("rows").get(0).path("cells").get(0).asText().endsWith("page\fbreak"));
    }

    @Test
    void toolsFilterCoreVerbose() throws Exception {
        JsonNode filtered = get("/tools?filter=path2gc", 200);
        assertEquals("path2gc", filtered.path("tools").get(0).path("command").asText());
        assertEquals(5, get("/tools?core=true", 200).path("count").asInt());
        JsonNode verbose = get("/tools?verbose=true&filter=show_retained_set", 200).path("tools").get(0);
        assertEquals("objects", verbose.path("args").get(0).path("name").asText());
        assertTrue(verbose.has("help"));
    }

    @Test
    void querySyncAndAsync() throws Exception {
        JsonNode sync = post("/query?" + dump, "{\"command\":\"path2gc\",\"object\":" + mapId + "}", 200);
        assertEquals(mapId, sync.path("rows").get(0).path("objectId").asInt());
        JsonNode async = task(post("/query?async=true&" + dump, "{\"command\":\"top_consumers\"}", 202));
        assertEquals("composite", async.path("result").path("kind").asText());
        assertTrue(post("/query?" + dump, "{\"command\":\"no_such_query\"}", 400).path("error").asText().contains("no_such_query"));
    }

    @Test
    void objectDetail() throws Exception {
        JsonNode map = get("/object?id=" + mapId + "&" + dump, 200);
        assertEquals("java.util.HashMap", map.path("type").asText());
        assertEquals(3, map.path("size").asInt());
        assertEquals(dataId, map.path("inbound").path("items").get(0).path("objectId").asInt());
        int charsId = field(get("/object?id=" + deepLinkId + "&" + dump, 200), "chars").path("refId").asInt();
        assertEquals("\f", get("/object?id=" + charsId + "&" + dump, 200).path("elements").path("items").get(4).asText());
    }

    @Test
    void threadLocalsByValueClassAndThread() throws Exception {
        JsonNode first = get("/threadlocals?" + dump, 200).path("rows").get(0);
        assertEquals("byte[]", first.path("className").asText());
        assertEquals(2, first.path("count").asInt());
        assertEquals(2, first.path("threads").asInt());
        JsonNode byThread = get("/threadlocals?groupBy=thread&" + dump, 200);
        assertEquals(2, row(byThread, r -> r.path("threadName").asText().endsWith("tl-a")).path("entries").asInt());
        assertEquals(1, row(byThread, r -> r.path("threadName").asText().endsWith("tl-b")).path("entries").asInt());
    }

    @Test
    void sqlInThreads() throws Exception {
        JsonNode risky = get("/sql-in-threads?" + dump, 200);
        assertEquals(3, risky.path("total").asInt());
        assertEquals(1, risky.path("risky").asInt());
        assertEquals("SELECT * FROM orders", risky.path("rows").get(0).path("sql").asText());
        assertEquals(3, get("/sql-in-threads?onlyRisky=false&" + dump, 200).path("rows").size());
    }

    @Test
    void oomDiagnosis() throws Exception {
        JsonNode r = get("/oom-diagnosis?" + dump, 200);
        assertEquals(1, r.path("triggerThreadCount").asInt());
        assertTrue(r.path("triggerThreads").get(0).path("threadName").asText().endsWith("oom-victim"));
        assertEquals("victim", r.path("verdict").asText());
    }

    @Test
    void connectionPools() throws Exception {
        JsonNode pools = get("/connection-pools?" + dump, 200);
        assertEquals(2, pools.path("count").asInt());
        JsonNode hikari = row(pools.path("pools"), p -> p.path("type").asText().equals("HikariCP"));
        assertEquals(1, hikari.path("connections").path("activeCount").asInt());
        JsonNode druid = row(pools.path("pools"), p -> p.path("type").asText().equals("Druid"));
        assertEquals(1, druid.path("connections").path("active").size());
        assertEquals("******", row(druid.path("config"), c -> c.path("name").asText().equals("password")).path("value").asText());
        assertEquals("jdbc:h2:mem:druid;DB_CLOSE_DELAY=-1",
            row(druid.path("config"), c -> c.path("name").asText().equals("url")).path("value").asText());
    }

    @Test
    void poolLeaks() throws Exception {
        JsonNode r = get("/pool-leaks?" + dump, 200);
        assertEquals(2, r.path("borrowedTotal").asInt());
        assertTrue(row(r.path("connections"), c -> c.path("pool").asText().equals("Druid")).has("borrowStack"));
    }

    @Test
    void arrayElements() throws Exception {
        JsonNode r = get("/array-elements?id=" + arrayId + "&top=2&" + dump, 200);
        assertEquals(5, r.path("totalRows").asInt());
        assertTrue(r.path("rows").get(0).path("label").asText().contains("first"));
        assertTrue(r.path("rows").get(1).path("isNull").asBoolean());
        assertEquals("offset:2", r.path("cursor").asText());
    }

    @Test
    void collectionEntries() throws Exception {
        JsonNode map = get("/collection-entries?id=" + mapId + "&" + dump, 200);
        assertEquals("map-entries", map.path("kind").asText());
        assertEquals(3, map.path("totalRows").asInt());
        JsonNode list = get("/collection-entries?id=" + listId + "&" + dump, 200);
        assertEquals("collection-entries", list.path("kind").asText());
        assertTrue(list.path("rows").get(1).path("label").asText().contains("two"));
    }

    @Test
    void references() throws Exception {
        JsonNode in = post("/references?" + dump, "{\"objectId\":" + mapId + ",\"direction\":\"in\"}", 200);
        assertEquals(dataId, in.path("rows").get(0).path("objectId").asInt());
        assertEquals("map", in.path("rows").get(0).path("fieldName").asText());
        JsonNode out = post("/references?" + dump, "{\"objectId\":" + dataId + ",\"direction\":\"out\"}", 200);
        assertEquals(listId, row(out, r -> r.path("fieldName").asText().equals("list")).path("objectId").asInt());
    }

    @Test
    void corsPreflight() throws Exception {
        HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(base + "/oql"))
            .method("OPTIONS", HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(204, r.statusCode());
        assertEquals("http://localhost:8080", r.headers().firstValue("Access-Control-Allow-Origin").orElse(""));
    }

    @Test
    void badRequests() throws Exception {
        assertEquals("missing dumpDir", get("/overview", 400).path("error").asText());
        String empty = Files.createTempDirectory("empty").toString();
        assertTrue(get("/overview?dumpDir=" + enc(empty), 400).path("error").asText().contains("no .hprof"));
        Files.writeString(Path.of(empty, "broken.hprof"), "not a heap dump");
        assertTrue(get("/overview?dumpDir=" + enc(empty), 409).path("error").asText().contains("broken.hprof"));
        get("/histogram?objectSet=rs-404&" + dump, 409);
        post("/retained-set?objectSet=rs-404&" + dump, "", 409);
        get("/object?" + dump, 400);
        get("/threads?thread=0x&" + dump, 400);
        get("/dominator?parent=abc&" + dump, 400);
        post("/oql?" + dump, "{}", 400);
        post("/references?" + dump, "{\"objectId\":1,\"direction\":\"up\"}", 400);
    }

    // ---------------- helpers ----------------

    private static int oqlFirstId(String query) throws Exception {
        return oql(query, "").path("rows").get(0).path("objectId").asInt();
    }

    private static JsonNode oql(String query, String params) throws Exception {
        return post("/oql?" + dump + params, JSON.createObjectNode().put("q", query).toString(), 200);
    }

    private static JsonNode field(JsonNode object, String name) {
        return row(object.path("fields"), f -> f.path("name").asText().equals(name));
    }

    /** The first element of {@code node} (or of its "rows") that matches. */
    private static JsonNode row(JsonNode node, Predicate<JsonNode> match) {
        List<String> seen = new ArrayList<>();
        for (JsonNode r : node.isArray() ? node : node.path("rows")) {
            if (match.test(r)) return r;
            seen.add(r.toString());
        }
        throw new AssertionError("no matching row in " + seen);
    }

    /** Polls a task until it leaves RUNNING and checks that it is DONE. */
    private static JsonNode task(JsonNode accepted) throws Exception {
        JsonNode t = finished(accepted.path("taskId").asText());
        assertEquals("DONE", t.path("status").asText(), t.toString());
        return t;
    }

    private static JsonNode finished(String id) throws Exception {
        for (int i = 0; i < 600; i++) {
            JsonNode t = get("/tasks/" + id, 200);
            if (!"RUNNING".equals(t.path("status").asText())) return t;
            Thread.sleep(200);
        }
        throw new AssertionError("task still running: " + id);
    }

    private static JsonNode get(String path, int status) throws Exception {
        return send("GET", base + path, null, status);
    }

    private static JsonNode post(String path, String body, int status) throws Exception {
        return send("POST", base + path, body, status);
    }

    private static JsonNode send(String method, String url, String body, int status) throws Exception {
        HttpRequest.BodyPublisher p = body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body);
        HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(url)).method(method, p).build(),
            HttpResponse.BodyHandlers.ofString());
        assertEquals(status, r.statusCode(), method + " " + url + " -> " + r.body());
        return JSON.readTree(r.body());
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
