package com.bribevia.mat.query.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Stored object sets: found only under their own dump, and the oldest dropped first. */
class ResultSetCacheTest {

    @Test
    void unknownOtherDumpAndDropped() {
        ResultSetCache c = new ResultSetCache();
        String first = c.put("/dumps/a", new int[]{1, 2});
        assertArrayEquals(new int[]{1, 2}, c.get(first, "/dumps/a"));
        assertNull(c.get(first, "/dumps/b"));
        assertNull(c.get("rs-unknown", "/dumps/a"));
        for (int i = 0; i < 64; i++) c.put("/dumps/a", new int[]{i});
        assertNull(c.get(first, "/dumps/a"));
    }
}
