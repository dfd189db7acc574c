package com.bribevia.mat.query.http;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads single top-level values out of small JSON request bodies ({@code {"q":"...","limit":50}}).
 * Absent keys and empty bodies give the defaults.
 */
final class MiniJson {
    private MiniJson() {}

    /** The string value of {@code key}, unescaped; null when absent or not a string. */
    static String getString(String body, String key) {
        Matcher m = value(body, key, "\"((?:[^\"\\\\]|\\\\.)*)\"");
        return m == null ? null : unescape(m.group(1));
    }

    /** The integer value of {@code key}; {@code def} when absent. */
    static long getLong(String body, String key, long def) {
        Matcher m = value(body, key, "(-?\\d+)");
        if (m == null) return def;
        try {
            return Long.parseLong(m.group(1));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The integers of the array under {@code key}; empty when absent. */
    static int[] getIntArray(String body, String key) {
        Matcher m = value(body, key, "\\[([^\\]]*)\\]");
        if (m == null) return new int[0];
        return Pattern.compile("-?\\d+").matcher(m.group(1)).results()
            .mapToInt(r -> Integer.parseInt(r.group())).toArray();
    }

    private static Matcher value(String body, String key, String valueRegex) {
        if (body == null || body.isBlank()) return null;
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*" + valueRegex).matcher(body);
        return m.find() ? m : null;
    }

    private static String unescape(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) {
                out.append(c);
                continue;
            }
            char n = s.charAt(++i);
            switch (n) {
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'u' -> {
                    out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                }
                default -> out.append(n);
            }
        }
        return out.toString();
    }
}
