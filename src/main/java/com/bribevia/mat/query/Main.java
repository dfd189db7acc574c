package com.bribevia.mat.query;

import com.bribevia.mat.query.core.ResultCache;
import com.bribevia.mat.query.core.SnapshotManager;
import com.bribevia.mat.query.equinox.EquinoxBootstrap;
import com.bribevia.mat.query.http.QueryHttpServer;
import com.bribevia.mat.query.task.TaskManager;

import java.io.File;

/**
 * Starts the service: embedded Equinox on MAT_HOME, then the snapshot manager, the task pool, the
 * result cache and the HTTP server. Settings are read as system property first, then environment.
 */
public final class Main {

    private static final int HTTP_THREADS = 8;
    private static final int TASK_THREADS = 2;
    private static final int TASK_TIMEOUT_SECONDS = 600;
    private static final int DEFAULT_PORT = 7070;

    private Main() {}

    public static void main(String[] args) throws Exception {
        String matHome = setting("MAT_HOME", "");
        try {
            EquinoxBootstrap.start(new File(matHome), new File(System.getProperty("java.io.tmpdir"), "mat-query-equinox"));
        } catch (Exception e) {
            System.err.println("cannot start: " + (e.getMessage() != null ? e.getMessage() : e));
            System.exit(1);
        }
        SnapshotManager manager = new SnapshotManager();
        TaskManager tasks = new TaskManager(TASK_THREADS, TASK_TIMEOUT_SECONDS);
        String cacheDir = setting("MAT_QUERY_CACHE_DIR", "");
        ResultCache cache = cacheDir.isEmpty() ? new ResultCache(false, null) : new ResultCache(true, new File(cacheDir));
        QueryHttpServer server = new QueryHttpServer(manager, tasks, cache, setting("MAT_QUERY_BIND", "127.0.0.1"),
            Integer.parseInt(setting("MAT_QUERY_PORT", String.valueOf(DEFAULT_PORT))), HTTP_THREADS);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            tasks.shutdown();
            manager.close();
            EquinoxBootstrap.stop();
        }, "mat-query-shutdown"));
        server.start();
    }

    /** A setting from the system property of that name, else the environment; blank gives {@code def}. */
    static String setting(String name, String def) {
        String v = System.getProperty(name);
        if (v == null || v.isBlank()) v = System.getenv(name);
        return v == null || v.isBlank() ? def : v.trim();
    }
}
