package com.bribevia.mat.query.http;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Query-string parsing and validation helpers for GET parameters.
 */
final class Query {

    /** Returns the decoded query parameters; an absent query string yields an empty map. */
    static Map<String, String> parse(HttpExchange ex) {
        Map<String, String> m = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        // Duplicate keys keep the last value. A pair without '=' maps to "".
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                m.put(dec(pair), "");
            } else {
                // Only the first '=' splits, so "a=b=c" gives a -> "b=c".
                m.put(dec(pair.substring(0, eq)), dec(pair.substring(eq + 1)));
            }
        }
        return m;
    }

    /**
     * Reads an integer query parameter; returns {@code def} if it is absent, blank or
     * not an integer.
     */
    static int intOr(Map<String, String> q, String key, int def) {
        String v = q.get(key);
        if (v == null || v.isBlank()) {
            return def;
        }
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Parses an object id: decimal ({@code "12345"}) or hexadecimal with a {@code 0x}
     * prefix ({@code "0x1aefd030"}).
     *
     * <p>Hex ids above {@code 0x7FFFFFFF} wrap negative ({@code (int)}).
     *
     * @throws IllegalArgumentException if missing, empty, unparseable, or too large
     */
    static int parseObjectId(String s) {
        if (s == null) throw new IllegalArgumentException("missing object id");
        String t = s.trim();
        if (t.isEmpty()) throw new IllegalArgumentException("missing object id");
        try {
            if (t.startsWith("0x") || t.startsWith("0X")) {
                // "0x" alone fails here and is reported as invalid.
                long v = Long.parseLong(t.substring(2), 16);
                if (v > 0xFFFFFFFFL) {
                    throw new IllegalArgumentException("object id out of 32-bit range: " + s);
                }
                // For example, 0x80000000 gives -2147483648 and 0xFFFFFFFF gives -1.
                return (int) v; // wrap >2^31 into the negative int range
            }
            // Decimal values outside the int range throw NumberFormatException and are reported as
            // invalid.
            return Integer.parseInt(t); // decimal, including negatives
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                "invalid object id: " + s + " (decimal integer expected; use '0x' prefix for hex)");
        }
    }

    private static String dec(String s) {
        // Malformed %-escapes make decode throw IllegalArgumentException, which reaches the caller
        // of parse.
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
