package com.bribevia.mat.query.core;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.SnapshotFactory;
import org.eclipse.mat.util.VoidProgressListener;

/**
 * Opens the {@code .hprof} dump of a dump directory once and shares it between requests and tasks.
 * Callers hold a {@link Lease} while they read the snapshot; at most {@link #MAX_OPEN} snapshots stay
 * open, and the least recently used one that no lease holds is disposed to make room.
 */
public final class SnapshotManager implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(SnapshotManager.class.getName());
    private static final int MAX_OPEN = 3;

    /** Access-ordered, so iteration starts at the least recently used dump. */
    private final Map<String, Entry> entries = new LinkedHashMap<>(16, 0.75f, true);

    private static final class Entry {
        final File dump;
        int leases;               // guarded by the manager
        volatile ISnapshot snapshot;
        Entry(File dump) { this.dump = dump; }
    }

    /** A use of one open snapshot; closing it lets the manager dispose the snapshot later. */
    public final class Lease implements AutoCloseable {
        private final Entry entry;
        private boolean closed;

        private Lease(Entry entry) { this.entry = entry; }

        public ISnapshot snapshot() { return entry.snapshot; }

        @Override public void close() {
            synchronized (SnapshotManager.this) {
                if (!closed) entry.leases--;
                closed = true;
            }
        }
    }

    /**
     * @throws IllegalArgumentException when the directory does not exist or holds no .hprof file
     * @throws IllegalStateException when the dump cannot be opened
     */
    public Lease acquire(String dumpDir) {
        File dump = findDump(dumpDir);
        Entry e;
        synchronized (this) {
            e = entries.computeIfAbsent(dump.getAbsolutePath(), k -> new Entry(dump));
            e.leases++;
        }
        // Opened under the entry's own lock: concurrent first requests open the dump once, and
        // requests for other dumps are not held up.
        synchronized (e) {
            if (e.snapshot == null) {
                evictIdle();
                try {
                    LOG.info("opening " + dump);
                    e.snapshot = SnapshotFactory.openSnapshot(dump, Map.of(), new VoidProgressListener());
                } catch (Exception ex) {
                    synchronized (this) {
                        e.leases--;
                        if (e.leases == 0) entries.remove(dump.getAbsolutePath());
                    }
                    throw new IllegalStateException("cannot open dump " + dump + ": "
                        + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName()), ex);
                }
            }
        }
        return new Lease(e);
    }

    private static File findDump(String dumpDir) {
        File dir = new File(dumpDir);
        if (!dir.isDirectory()) throw new IllegalArgumentException("dumpDir is not a directory: " + dumpDir);
        File[] dumps = dir.listFiles((d, name) -> name.endsWith(".hprof"));
        if (dumps == null || dumps.length == 0) throw new IllegalArgumentException("no .hprof file in " + dumpDir);
        Arrays.sort(dumps);
        return dumps[0];
    }

    /** Disposes least recently used idle snapshots until there is room for one more. */
    private synchronized void evictIdle() {
        long open = entries.values().stream().filter(x -> x.snapshot != null).count();
        for (Iterator<Entry> it = entries.values().iterator(); it.hasNext() && open >= MAX_OPEN; ) {
            Entry x = it.next();
            if (x.snapshot == null || x.leases > 0) continue;
            LOG.info("disposing " + x.dump);
            SnapshotFactory.dispose(x.snapshot);
            x.snapshot = null;
            it.remove();
            open--;
        }
    }

    /** Disposes every open snapshot (service stop). */
    @Override public synchronized void close() {
        for (Entry x : entries.values()) if (x.snapshot != null) SnapshotFactory.dispose(x.snapshot);
        entries.clear();
    }
}
