/*
 * Pins the parsing rules of Query and MiniJson: object ids in decimal or hex, integer query
 * parameters that fall back to a default, and string, number and int-array values read from a flat
 * JSON body.
 */
package com.bribevia.mat.query.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Parameter and body parsing that every handler rests on. */
class QueryRulesTest {

    @Test
    void parseObjectIdReadsDecimalAndHex() {
        assertEquals(12345, Query.parseObjectId(" 12345 "));
        assertEquals(-7, Query.parseObjectId("-7"));
        assertEquals(0x1aefd030, Query.parseObjectId("0x1aefd030"));
        // Hex keeps the 32 bits as they are, in either prefix case: 0x80000000 becomes
        // Integer.MIN_VALUE and 0xFFFFFFFF becomes -1.
        assertEquals(Integer.MIN_VALUE, Query.parseObjectId("0X80000000"));
        assertEquals(-1, Query.parseObjectId("0xFFFFFFFF"));
    }

    @Test
    void parseObjectIdRejectsBadInput() {
        // A bare prefix, trailing letters, hex past 32 bits and decimal past the int range all
        // throw, as do null and blank.
        for (String bad : new String[]{null, " ", "0x", "12abc", "0x100000000", "99999999999"}) {
            assertThrows(IllegalArgumentException.class, () -> Query.parseObjectId(bad), String.valueOf(bad));
        }
    }

    @Test
    void intOrFallsBackToDefault() {
        Map<String, String> q = Map.of("top", "25", "blank", " ", "word", "ten");
        assertEquals(25, Query.intOr(q, "top", 50));
        assertEquals(50, Query.intOr(q, "missing", 50));
        // Blank and non-numeric values fall back like a missing key rather than throwing.
        assertEquals(50, Query.intOr(q, "blank", 50));
        assertEquals(50, Query.intOr(q, "word", 50));
    }

    @Test
    void miniJsonReadsValuesAndDefaults() {
        String body = "{\"q\":\"SELECT \\\"x\\\" FROM a\\nb\",\"limit\":20,\"objectId\":42,\"objects\":[3, 1,2]}";
        assertEquals("SELECT \"x\" FROM a\nb", MiniJson.getString(body, "q"));
        assertEquals(20, MiniJson.getLong(body, "limit", 200));
        assertEquals(42, MiniJson.getLong(body, "objectId", -1));
        assertArrayEquals(new int[]{3, 1, 2}, MiniJson.getIntArray(body, "objects"));
        assertNull(MiniJson.getString(body, "direction"));
        // An empty body gives the default, and a missing array gives an empty one rather than
        // null.
        assertEquals(-1, MiniJson.getLong("", "objectId", -1));
        assertEquals(0, MiniJson.getIntArray("{}", "objects").length);
    }
}
