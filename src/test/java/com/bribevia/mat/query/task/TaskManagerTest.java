package com.bribevia.mat.query.task;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;

import org.eclipse.mat.util.IProgressListener;
import org.junit.jupiter.api.Test;

/** Task states: progress while running, cancel (running or queued), timeout. */
class TaskManagerTest {

    /** A job that reports half its work, then runs until it is canceled. */
    private static String untilCanceled(IProgressListener p, CountDownLatch halfway) {
        p.beginTask("scanning", 10);
        p.worked(5);
        halfway.countDown();
        // Spins rather than sleeps: cancel also interrupts, and a sleep would fail the task instead.
        while (!p.isCanceled()) Thread.onSpinWait();
        throw new IProgressListener.OperationCanceledException();
    }

    @Test
    void progressThenCancel() throws Exception {
        TaskManager tm = new TaskManager(1, 60);
        CountDownLatch halfway = new CountDownLatch(1);
        String id = tm.submit("scan", p -> untilCanceled(p, halfway));
        halfway.await();
        String running = tm.poll(id);
        assertTrue(running.contains("\"status\":\"RUNNING\",\"progress\":0.5,\"phase\":\"scanning\""), running);
        // a task queued behind the busy worker, cancelled before it starts
        String queued = tm.submit("scan", p -> "{}");
        assertTrue(tm.cancel(queued));
        assertTrue(tm.poll(queued).contains("\"status\":\"CANCELLED\",\"error\":\"cancelled\""), tm.poll(queued));
        assertTrue(tm.cancel(id));
        assertTrue(waitDone(tm, id).contains("\"status\":\"CANCELLED\""));
        tm.shutdown();
    }

    @Test
    void timeoutFailsTheTask() throws Exception {
        TaskManager tm = new TaskManager(1, 0);
        CountDownLatch halfway = new CountDownLatch(1);
        String id = tm.submit("scan", p -> untilCanceled(p, halfway));
        halfway.await();
        Thread.sleep(20);
        String polled = tm.poll(id);
        assertTrue(polled.contains("\"status\":\"FAILED\",\"error\":\"timeout after 0s\""), polled);
        Thread.sleep(50);   // the job has seen the cancel flag and ended by now
        assertTrue(tm.poll(id).contains("\"status\":\"FAILED\",\"error\":\"timeout after 0s\""));
        tm.shutdown();
    }

    @Test
    void failureCarriesTheMessage() throws Exception {
        TaskManager tm = new TaskManager(1, 60);
        String id = tm.submit("boom", p -> { throw new IllegalStateException("no such dump"); });
        assertTrue(waitDone(tm, id).contains("\"status\":\"FAILED\",\"error\":\"no such dump\""));
        assertTrue(tm.poll("t-unknown").contains("NOT_FOUND"));
        tm.shutdown();
    }

    private static String waitDone(TaskManager tm, String id) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            String s = tm.poll(id);
            if (!s.contains("RUNNING")) return s;
            Thread.sleep(10);
        }
        throw new AssertionError("still running: " + id);
    }
}
