/*
 * Checks the verdict in the first element returned by SqlExtractor.rate: each row-limiting form
 * (LIMIT, OFFSET/FETCH, FETCH FIRST, ROWNUM, TOP) rates safe, a SELECT without one rates risky or
 * unknown, and a DELETE rates safe.
 */
package com.bribevia.mat.query.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The risk rule of SQL found in thread stacks. */
class SqlExtractorTest {

    @Test
    void riskOfStatements() {
        assertEquals("risky", SqlExtractor.rate("select * from orders where id = 1")[0]);
        assertEquals("risky", SqlExtractor.rate("SELECT id FROM orders")[0]);
        // A SELECT filtered only by a range comparison rates unknown, not risky.
        assertEquals("unknown", SqlExtractor.rate("SELECT id FROM orders WHERE total > 10")[0]);
        assertEquals("safe", SqlExtractor.rate("SELECT * FROM orders LIMIT 10")[0]);
        assertEquals("safe", SqlExtractor.rate("SELECT * FROM orders OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY")[0]);
        assertEquals("safe", SqlExtractor.rate("SELECT id FROM orders FETCH FIRST 5 ROWS ONLY")[0]);
        assertEquals("safe", SqlExtractor.rate("SELECT * FROM orders WHERE ROWNUM <= 10")[0]);
        assertEquals("safe", SqlExtractor.rate("SELECT TOP 10 * FROM orders")[0]);
        assertEquals("safe", SqlExtractor.rate("DELETE FROM orders")[0]);
    }
}
