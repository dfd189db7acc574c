package com.bribevia.mat.query.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Object sets stored on the server (resultSetId), each tied to its dump directory. Holds the newest
 * {@link #MAX_SETS}; older ones are dropped.
 */
public final class ResultSetCache {

    private static final int MAX_SETS = 64;

    private record Stored(String dumpDir, int[] ids) {}

    private final AtomicLong seq = new AtomicLong();
    private final Map<String, Stored> sets = new LinkedHashMap<>() {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Stored> eldest) {
            return size() > MAX_SETS;
        }
    };

    /** Stores the ids and returns a new id for them. */
    public synchronized String put(String dumpDir, int[] ids) {
        String id = "rs-" + seq.incrementAndGet();
        sets.put(id, new Stored(dumpDir, ids));
        return id;
    }

    /** The stored ids, or null when the id is unknown, was dropped or belongs to another dump. */
    public synchronized int[] get(String id, String dumpDir) {
        Stored s = sets.get(id);
        return s != null && Objects.equals(s.dumpDir(), dumpDir) ? s.ids() : null;
    }
}
