package com.bribevia.mat.query;

import com.alibaba.druid.pool.DruidDataSource;
import com.sun.management.HotSpotDiagnosticMXBean;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.ref.Reference;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;

/**
 * Test fixture, run by the tests in its own JVM: builds a known heap and writes it with
 * dumpHeap to {@code <args[0]>/fixture.hprof}.
 */
public final class HeapFixture {

    static final ThreadLocal<byte[]> BUFFER = new ThreadLocal<>();
    static final ThreadLocal<String> NOTE = new ThreadLocal<>();

    /** The known collections, found by the tests through this class. */
    public static final class Data {
        final HashMap<String, Integer> map = new HashMap<>();
        final ArrayList<String> list = new ArrayList<>();
        final Object[] array = new Object[5];
    }

    /** The one object that retains most of the heap. */
    public static final class Retainer {
        final byte[] payload = new byte[32 << 20];
    }

    /** A chain of links, longer than the 30 hops that a path to a GC root keeps. */
    public static final class Link {
        final int depth;
        final Link next;
        final String note = "page\fbreak";
        final char[] chars = note.toCharArray();

        Link(int depth, Link next) {
            this.depth = depth;
            this.next = next;
        }
    }

    public static void main(String[] args) throws Exception {
        Data data = new Data();
        data.map.put("alpha", 1);
        data.map.put("beta", 2);
        data.map.put("gamma", 3);
        data.list.add("one");
        data.list.add("two");
        data.array[0] = "first";
        data.array[2] = data.list;
        Retainer retainer = new Retainer();
        Link chain = null;
        for (int depth = 40; depth > 0; depth--) chain = new Link(depth, chain);

        CountDownLatch ready = new CountDownLatch(6);
        start("sql-risky", () -> hold("SELECT * FROM orders", ready));
        start("sql-paged", () -> hold("SELECT id, total FROM orders ORDER BY id LIMIT 20", ready));
        start("update-worker", () -> hold("UPDATE orders SET total = 0 WHERE id = 7", ready));
        start("oom-victim", () -> hold(new OutOfMemoryError("Java heap space"), ready));
        start("tl-a", () -> {
            BUFFER.set(new byte[4 << 20]);
            NOTE.set("a note");
            hold(null, ready);
        });
        start("tl-b", () -> {
            BUFFER.set(new byte[4 << 20]);
            hold(null, ready);
        });

        HikariConfig hc = new HikariConfig();
        hc.setJdbcUrl("jdbc:h2:mem:hikari;DB_CLOSE_DELAY=-1");
        hc.setUsername("sa");
        hc.setPassword("hikari-secret");
        hc.setMaximumPoolSize(2);
        HikariDataSource hikari = new HikariDataSource(hc);
        Connection hikariConn = hikari.getConnection();

        DruidDataSource druid = new DruidDataSource();
        druid.setUrl("jdbc:h2:mem:druid;DB_CLOSE_DELAY=-1");
        druid.setUsername("sa");
        druid.setPassword("druid-secret");
        druid.setMaxActive(2);
        druid.setRemoveAbandoned(true);
        druid.init();
        Connection druidConn = druid.getConnection();

        ready.await();
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class)
            .dumpHeap(new File(args[0], "fixture.hprof").getPath(), true);
        Reference.reachabilityFence(data);
        Reference.reachabilityFence(retainer);
        Reference.reachabilityFence(chain);
        Reference.reachabilityFence(hikariConn);
        Reference.reachabilityFence(druidConn);
        System.exit(0);
    }

    private static void start(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }

    /** Parks for good, in timed parks, with {@code local} held in this frame. */
    private static void hold(Object local, CountDownLatch ready) {
        ready.countDown();
        while (true) {
            LockSupport.parkNanos(60_000_000_000L);
            Reference.reachabilityFence(local);
        }
    }
}
