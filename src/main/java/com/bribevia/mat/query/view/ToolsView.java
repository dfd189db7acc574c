package com.bribevia.mat.query.view;

import com.bribevia.mat.query.model.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.mat.query.annotations.Argument;
import org.eclipse.mat.query.registry.ArgumentDescriptor;
import org.eclipse.mat.query.registry.QueryDescriptor;
import org.eclipse.mat.query.registry.QueryRegistry;

/** Lists the MAT queries registered in the QueryRegistry together with their argument specs.
 *  Two render modes:
 *   - compact (default) → command, short description, args with name/type/required/advice.
 *   - verbose=true      → adds name, help, category and per-argument help/default.
 *  coreOnly=true restricts the list to a curated subset; filter narrows by text.
 *  MAT-injected "snapshot"/"contexts"/"subject" args are omitted. */
public final class ToolsView {
    private ToolsView() {}

    public static String list(String filter, boolean coreOnly, boolean verbose) {
        QueryRegistry registry = QueryRegistry.instance();
        // The filter is lower-cased once here. matches() lower-cases each field it compares
        // against.
        String f = filter == null ? null : filter.toLowerCase();
        List<QueryDescriptor> all = new ArrayList<>(registry.getQueries());
        Json tools = Json.arr();
        int count = 0;
        for (QueryDescriptor q : all) {
            String id = safe(q.getIdentifier());
            // Queries without an identifier are skipped, because the identifier is what gets
            // reported as "command".
            if (id.isEmpty()) continue;
            if (coreOnly && !CORE_TOOLS.contains(id)) continue;
            if (f != null && !matches(q, f)) continue;
            tools.item(verbose ? renderToolVerbose(q) : renderToolCompact(q));
            // count only includes tools that passed every filter, so it always equals the array
            // length.
            count++;
        }
        return Json.obj()
            .raw("tools", tools.endArr())
            .kv("count", count)
            .kv("coreOnly", coreOnly)
            .kv("verbose", verbose)
            .endObj();
    }

    /** Filter matches identifier / name / help text (case-insensitive). */
    private static boolean matches(QueryDescriptor q, String f) {
        if (safe(q.getIdentifier()).toLowerCase().contains(f)) return true;
        if (safe(q.getName()).toLowerCase().contains(f)) return true;
        String help = safe(q.getHelp());
        return help.toLowerCase().contains(f);
    }

    /** COMPACT: command, short desc, args [{name,type,required,advice?}]. */
    private static String renderToolCompact(QueryDescriptor q) {
        Json args = Json.arr();
        for (ArgumentDescriptor a : q.getArguments()) {
            String an = safe(a.getName());
            // Both render modes drop these arguments, so the compact and verbose arg lists stay
            // aligned.
            if (isInternalArg(an)) continue;
            Json one = Json.obj().kv("name", an).kv("type", jsonType(a)).kv("required", a.isMandatory());
            String adv = adviceName(a);
            if (adv != null) one.kv("advice", adv);
            args.item(one.endObj());
        }
        return Json.obj()
            .kv("command", q.getIdentifier())
            .kv("desc", firstSentence(safe(q.getHelp()), 120))
            .raw("args", args.endArr())
            .endObj();
    }

    /** VERBOSE: command, name, help, category, args with type/required/help/advice/default. */
    private static String renderToolVerbose(QueryDescriptor q) {
        Json args = Json.arr();
        for (ArgumentDescriptor a : q.getArguments()) {
            String an = safe(a.getName());
            if (isInternalArg(an)) continue;
            Json o = Json.obj().kv("name", an).kv("type", jsonType(a)).kv("required", a.isMandatory());
            String help = a.getHelp();
            if (help != null && !help.isBlank()) o.kv("help", trim(decode(help), 200));
            String adv = adviceName(a);
            if (adv != null) o.kv("advice", adv);
            Object def = a.getDefaultValue();
            if (def != null) o.kv("default", trim(decode(String.valueOf(def)), 120));
            args.item(o.endObj());
        }
        return Json.obj()
            .kv("command", q.getIdentifier())
            .kv("name", cleanName(safe(q.getName()), q.getIdentifier()))
            .kv("help", trim(decode(safe(q.getHelp())), 400))
            .kv("category", cleanCategory(safe(q.getCategory())))
            .raw("args", args.endArr())
            .endObj();
    }

    /** Argument.Advice value name, null when NONE or unavailable. */
    private static String adviceName(ArgumentDescriptor a) {
        // Any failure reading the advice, including an Error, yields null. The argument is then
        // listed without advice.
        try {
            Argument.Advice adv = a.getAdvice();
            return (adv == null || adv == Argument.Advice.NONE) ? null : adv.name();
        } catch (Throwable t) {
            return null;
        }
    }

    /** MAT-internal injection args, never exposed. */
    private static boolean isInternalArg(String name) {
        return name.equals("snapshot") || name.equals("contexts") || name.equals("subject");
    }

    /** first sentence (≤ max chars). */
    private static String firstSentence(String s, int max) {
        if (s == null || s.isEmpty()) return "";
        s = decode(s).replaceAll("\\s+", " ").trim();
        int end = -1;
        for (String stop : new String[]{". ", "\u3002", "\n"}) {
            int idx = s.indexOf(stop);
            // idx > 0 ignores a stop at the very start. Using idx + 1 keeps the period, so "Shows
            // a histogram. Groups by class." becomes "Shows a histogram."
            if (idx > 0 && (end < 0 || idx < end)) end = idx + 1;
        }
        if (end > 0) s = s.substring(0, end).trim();
        // Truncated text gets an ellipsis appended, so the result can be max + 1 characters long.
        return s.length() <= max ? s : (s.substring(0, max).trim() + "\u2026");
    }

    /** Falls back to the identifier for empty or placeholder-like names. */
    private static String cleanName(String name, String id) {
        if (name.isEmpty() || name.toLowerCase().contains("custom fields") || name.toLowerCase().startsWith("exclude ")) return id;
        return name;
    }

    /** __hidden__ → empty; strip light numeric prefixes ("1|OQL Engine" → "OQL Engine"). */
    private static String cleanCategory(String c) {
        if (c.equals("__hidden__") || c.isEmpty()) return "";
        int bar = c.indexOf('|');
        // Only a purely numeric prefix is removed. "A|B" and "|B" are returned unchanged.
        if (bar >= 0 && c.substring(0, bar).matches("\\d+")) return c.substring(bar + 1);
        return c;
    }

    private static String decode(String s) {
        if (s == null) return "";
        // Only these five entities are replaced; any other entity passes through as is. "&amp;" goes
        // last, so "&amp;lt;" gives "&lt;" and is not decoded twice.
        return s.replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    /** Map ArgumentDescriptor → a stable simple string the AI can reason about. */
    private static String jsonType(ArgumentDescriptor a) {
        // Boolean and enum are checked before the Java type, so they never fall into the numeric
        // or string cases.
        if (a.isBoolean()) return "boolean";
        if (a.isEnum()) return "enum";
        Class<?> t = a.getType();
        boolean numeric = t==int.class||t==Integer.class||t==long.class||t==Long.class||t==double.class||t==Double.class;
        // Any type that is neither numeric nor String is reported as "objectId". For example, a
        // float argument would appear as "objectId".
        String base = numeric ? "number" : (t==String.class ? "string" : "objectId");
        // Multi-valued arguments get "[]" appended, e.g. "number[]".
        return a.isMultiple() ? base + "[]" : base;
    }

    /* curated subset listed when coreOnly is set. */
    private static final Set<String> CORE_TOOLS = Set.of(
        "histogram","dominator_tree","thread_overview","oql","leakhunter",
        "path2gc","merge_shortest_paths","top_consumers","show_retained_set",
        "duplicate_classes","gc_roots","find_strings");

    /* -------------------- helpers -------------------- */
    private static String safe(String s) { return s == null ? "" : s; }
    /**
     * Whitespace runs collapse to single spaces before the length check. Cut text ends with an
     * ellipsis, so the result can be max + 1 characters long.
     */
    private static String trim(String s, int max) { if (s == null) return ""; s = s.replaceAll("\\s+", " ").trim(); return s.length() <= max ? s : s.substring(0, max) + "…"; }
}
