package com.bribevia.mat.query.task;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.eclipse.mat.util.IProgressListener;

/**
 * Async execution for long-running MAT queries.
 *
 * <p>Design:
 * <ol>
 *   <li>{@link #submit(String, Job)} registers a task, runs it on a thread pool, and
 *       immediately returns a {@code taskId} so the HTTP layer can answer the client
 *       without blocking.</li>
 *   <li>The worker updates the task's progress, and on completion stores the result as
 *       a {@link SoftReference} (friendly to memory pressure).</li>
 *   <li>The client polls {@link #poll(String)} until {@code status} leaves {@code RUNNING}.</li>
 * </ol>
 *
 */
public final class TaskManager {

    private final ExecutorService pool;
    private final int timeoutSeconds;
    private final AtomicLong seq = new AtomicLong();
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();

    /** Task lifecycle states, reported by {@link #poll(String)}. */
    enum Status { RUNNING, DONE, FAILED, CANCELLED }

    public TaskManager(int threads, int timeoutSeconds) {
        // Zero or negative thread counts still get one worker. All workers share the name
        // "mat-task".
        this.pool = Executors.newFixedThreadPool(Math.max(1, threads), r -> {
            Thread t = new Thread(r, "mat-task");
            t.setDaemon(true); // never block JVM shutdown
            return t;
        });
        this.timeoutSeconds = timeoutSeconds;
    }

    /** A unit of work that reports progress and yields a JSON result string. */
    @FunctionalInterface
    public interface Job { String run(IProgressListener progress) throws Exception; }

    /** Submits a task and returns its {@code taskId} immediately. */
    public String submit(String kind, Job job) {
        String id = newId();
        Task task = new Task(id, kind);
        // The task is registered before it is queued, so a poll right after submit finds it. A
        // queued task already reports RUNNING, with progress 0.
        tasks.put(id, task);
        Future<?> future = pool.submit(() -> execute(task, job));
        // Set after queuing, so future can briefly be null. cancel() and the timeout then only set
        // the flag.
        task.future = future;
        return id;
    }

    /**
     * Registers a result that is already available. The task is created already
     * {@link Status#DONE}, so clients fetch it through the same {@code taskId} / poll
     * flow as a real job.
     */
    public String submitPrecomputed(String kind, String resultJson) {
        // The "c-" prefix keeps these ids, for example "c-t-1a-…", apart from ids from submit.
        String id = "c-" + newId();
        Task task = new Task(id, kind);
        task.status = Status.DONE;
        task.result = new SoftReference<>(resultJson);
        task.startedAt = System.currentTimeMillis();
        task.finishedAt = task.startedAt;
        tasks.put(id, task);
        return id;
    }

    private String newId() {
        // The counter makes ids unique within this instance. The nanoTime suffix varies them
        // across restarts.
        return "t-" + Long.toHexString(seq.incrementAndGet()) + "-" + Long.toHexString(System.nanoTime());
    }

    private void execute(Task task, Job job) {
        task.status = Status.RUNNING;
        task.startedAt = System.currentTimeMillis();
        TaskProgress progress = new TaskProgress(task);
        try {
            String result = job.run(progress);
            task.result = new SoftReference<>(result);
            // A task that poll() already failed for its timeout keeps that status and error.
            if (task.status == Status.RUNNING) task.status = Status.DONE;
        } catch (IProgressListener.OperationCanceledException oce) {
            // A task that poll() already failed for its timeout keeps that status and error.
            if (task.status != Status.RUNNING) return;
            task.status = Status.CANCELLED;
            task.error = "cancelled";
        } catch (Throwable t) {
            if (task.status != Status.RUNNING) return; // failed for its timeout already
            task.status = Status.FAILED;
            task.error = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
            LOG.warning("task " + task.id + " (" + task.kind + ") failed: " + t);
        } finally {
            // Set on every outcome, including failure and cancellation.
            task.finishedAt = System.currentTimeMillis();
        }
    }

    /** Polls a task; returns {@code {taskId, kind, status, progress, phase, result|error}}, or NOT_FOUND. */
    public String poll(String taskId) {
        Task task = tasks.get(taskId);
        if (task == null) return "{\"status\":\"NOT_FOUND\"}";

        long elapsed = System.currentTimeMillis() - task.startedAt;
        // a task still queued has no start time yet and cannot have timed out
        if (task.status == Status.RUNNING && task.startedAt > 0 && elapsed > timeoutSeconds * 1000L) {
            // Sets the cooperative flag as well as interrupting, because MAT loops check
            // isCanceled() rather than the interrupt.
            task.canceled = true;
            if (task.future != null) task.future.cancel(true);
            task.status = Status.FAILED;
            task.error = "timeout after " + timeoutSeconds + "s";
        }

        StringBuilder sb = new StringBuilder(128);
        sb.append("{\"taskId\":\"").append(task.id).append("\",")
          .append("\"kind\":\"").append(task.kind).append("\",")
          .append("\"status\":\"").append(task.status).append("\"");
        if (task.status == Status.RUNNING) {
            sb.append(",\"progress\":").append(round(task.progress))
              .append(",\"phase\":\"").append(escape(task.phase)).append("\"");
        } else if (task.status == Status.DONE) {
            String r = task.result != null ? task.result.get() : null;
            // Appended unescaped, so a job must return valid JSON.
            if (r != null) sb.append(",\"result\":").append(r);
            else sb.append(",\"resultEvicted\":true"); // softref cleared - re-run the query
        } else {
            if (task.error != null) sb.append(",\"error\":\"").append(escape(task.error)).append("\"");
        }
        sb.append("}");
        return sb.toString();
    }

    /** Signals cancellation; returns false only if the task is unknown. */
    public boolean cancel(String taskId) {
        Task task = tasks.get(taskId);
        if (task == null) return false;
        task.canceled = true;
        if (task.future != null && task.future.cancel(true) && task.startedAt == 0) {
            // still queued: execute() never runs, so the task ends here
            task.status = Status.CANCELLED;
            task.error = "cancelled";
        }
        return true;
    }

    public void shutdown() {
        pool.shutdownNow();
        // Waits at most 5 s. An interrupt during the wait is swallowed.
        try { pool.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
    }

    // ---- internal ----

    static final class Task {
        final String id;
        final String kind;
        volatile Status status = Status.RUNNING;
        volatile double progress = 0.0;
        volatile String phase = "";
        // SoftReference to the result string: may be GC'd under memory pressure; poll
        // detects eviction via a null referent -> resultEvicted.
        volatile SoftReference<String> result;
        volatile String error;
        volatile boolean canceled = false; // polled by TaskProgress.isCanceled during long MAT loops
        volatile long startedAt;
        volatile long finishedAt;
        volatile Future<?> future;
        Task(String id, String kind) { this.id = id; this.kind = kind; }
    }

    /** Bridges MAT's IProgressListener to a Task's progress + cancel flag. */
    static final class TaskProgress implements IProgressListener {
        private final Task task;
        /**
         * -1 means no positive total has been announced yet, and progress stays at 0 until one is.
         */
        private long total = -1;
        private long worked = 0;

        TaskProgress(Task task) { this.task = task; }

        @Override public void beginTask(String name, int totalWork) {
            // Only the first positive total counts. Later nested beginTask calls only change the
            // phase.
            if (total < 0 && totalWork > 0) total = totalWork;
            if (name != null && !name.isBlank()) task.phase = name;
        }

        @Override public void subTask(String name) {
            if (name != null && !name.isBlank()) task.phase = name;
        }

        @Override public void worked(int work) {
            worked += Math.max(work, 0);
            // Negative work is ignored and progress is capped at 1.0. For example, 150 of 100
            // units gives 1.0.
            if (total > 0) task.progress = Math.min(1.0, (double) worked / total);
        }

        @Override public void done() {}

        @Override public boolean isCanceled() {
            return task.canceled;
        }

        @Override public void setCanceled(boolean value) {
            task.canceled = value;
        }

        @Override public void sendUserMessage(Severity severity, String message, Throwable exception) {}
    }

    private static final Logger LOG = Logger.getLogger(TaskManager.class.getName());

    private static double round(double v) {
        // Keeps three decimals, for example 0.12345 becomes 0.123.
        return Math.round(v * 1000.0) / 1000.0;
    }

    private static String escape(String s) {
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again. Newlines become spaces.
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ");
    }
}
