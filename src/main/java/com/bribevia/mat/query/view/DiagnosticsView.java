package com.bribevia.mat.query.view;

import com.bribevia.mat.query.core.QueryRunner;
import com.bribevia.mat.query.model.Json;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.mat.query.IResult;
import org.eclipse.mat.query.IResultTable;
import org.eclipse.mat.query.results.CompositeResult;
import org.eclipse.mat.query.results.TextResult;
import org.eclipse.mat.report.QuerySpec;
import org.eclipse.mat.report.SectionSpec;
import org.eclipse.mat.report.Spec;
import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.util.IProgressListener;

/**
 * Leak suspects, paths-to-GC-roots and other "diagnostics oriented"
 * helpers. These tools all funnel into the generic {@link QueryRunner} +
 * {@link ResultRenderer}.
 */
public final class DiagnosticsView
{
    /** Immutable holder for a parsed MAT leak-suspect header triple. */
    private record SuspectHeader(String className, int instanceCount, long retainedBytes)
    {
    }

    private DiagnosticsView()
    {
    }

    /**
     * Runs the {@code leakhunter} query and returns a structured JSON document.
     *
     * <p>The suspects report is a {@link SectionSpec} composed of many
     * {@link QuerySpec} children—one per problem suspect. We walk the tree
     * and emit an array-of-objects, where each entry looks like:</p>
     * <pre>
     * { "name": "Problem Suspect 1",
     *   "description": "3 instances of dk...HashMapNode occupy 12345678 (45.2%) bytes.",
     *   "preferredObjectId": 134218234,
     *   "command": "..." }
     * </pre>
     * Plus a separate {@code report} field that contains the rendered report.
     */
    public static String leakSuspects(ISnapshot snapshot, IProgressListener l) throws Exception
    {
        // A null argument map runs leakhunter with its default arguments.
        IResult r = QueryRunner.run(snapshot, "leakhunter", null, l);
        // The full rendered report goes into its own field next to the
        // structured `suspects` array.
        String fullReport = ResultRenderer.render(r);

        Json suspects = Json.arr();
        // When the result is not a SectionSpec, suspects stays an empty array while report still
        // carries the full rendered text.
        if (r instanceof SectionSpec root)
        {
            List<Spec> children = root.getChildren();
            if (children != null)
            {
                for (Spec child : children)
                {
                    if (!(child instanceof QuerySpec qs)) continue;
                    String name = qs.getName();
                    // Only children whose name starts with "Problem Suspect " become entries.
                    // Other sections of the report are skipped.
                    if (name == null || !name.startsWith("Problem Suspect ")) continue;
                    suspects.item(extractSuspect(qs, name));
                }
            }
        }
        return Json.obj()
            .kv("kind", "leak-suspects")
            .raw("suspects", suspects.endArr())
            .raw("report", fullReport)
            .endObj();
    }

    private static String extractSuspect(QuerySpec qs, String fallbackName)
    {
        // The name is always present. Every other field is added only when it was found, so
        // consumers must treat them as optional.
        Json out = Json.obj().kv("name", fallbackName);
        String description = null;
        // These -1 and null values mean "not found". The emit checks at the end of the method rely
        // on them.
        long retainedBytes = -1;
        int preferredObjectId = -1;
        String className = null;
        int instanceCount = -1;
        IResult inner = qs.getResult();
        if (inner instanceof CompositeResult cr)
        {
            for (CompositeResult.Entry e : cr.getResultEntries())
            {
                IResult child = e.getResult();
                // Only the first TextResult with non-null text becomes the description. Later text
                // entries are ignored.
                if (description == null && child instanceof TextResult tr && tr.getText() != null)
                {
                    description = stripHtml(tr.getText());
                    // Parse the structured header in description so we surface
                    // className / instanceCount / retainedBytes at JSON level,
                    // matching the histogram fields naming.
                    SuspectHeader h = parseSuspectHeader(description);
                    if (h != null)
                    {
                        className = h.className;
                        instanceCount = h.instanceCount;
                        retainedBytes = h.retainedBytes;
                    }
                }
                // The first table with a retained column fixes the id. Later tables never
                // overwrite it.
                if (preferredObjectId < 0)
                {
                    IResultTable table = asTable(child);
                    if (table != null && hasRetainedColumn(table) && table.getRowCount() > 0)
                    {
                        try
                        {
                            // Any failure while resolving the row context, including Errors,
                            // leaves the id at -1. The suspect is then still emitted, just without
                            // preferredObjectId.
                            preferredObjectId = table.getContext(table.getRow(0)).getObjectId();
                        }
                        catch (Throwable ignored)
                        {
                        }
                    }
                }
            }
        }
        if (description != null) out.kv("description", description);
        if (className != null) out.kv("className", className);
        // A count of 0 is omitted. So is a count that overflowed int, because parseCommaInt maps
        // that to -1.
        if (instanceCount > 0) out.kv("instanceCount", instanceCount);
        // Zero is kept as a real size. Only the -1 from a failed parse is dropped.
        if (retainedBytes >= 0) out.kv("retainedBytes", retainedBytes);
        if (preferredObjectId >= 0) out.kv("preferredObjectId", preferredObjectId);
        String cmd = qs.getCommand();
        if (cmd != null && !cmd.isEmpty()) out.kv("command", cmd);
        return out.endObj();
    }

    /** Returns the IResultTable backing {@code r}, dereferencing QuerySpec. */
    private static IResultTable asTable(IResult r)
    {
        if (r instanceof IResultTable t) return t;
        if (r instanceof QuerySpec qs)
        {
            IResult inner = qs.getResult();
            if (inner instanceof IResultTable t) return t;
        }
        return null;
    }

    /** True iff the table has a "Retained" column (so its first row is the biggest one). */
    private static boolean hasRetainedColumn(IResultTable t)
    {
        // The label match is a case-insensitive substring, so a label like "Retained Heap" counts.
        for (var c : t.getColumns())
            if (c.getLabel() != null && c.getLabel().toLowerCase().contains("retained"))
                return true;
        return false;
    }

    /** Lightweight HTML strip for the MAT-template descriptions. */
    private static String stripHtml(String s)
    {
        if (s == null) return null;
        // Tags are removed before entities are decoded. An encoded "&lt;b&gt;" therefore ends up
        // as a literal "<b>" in the output. Whitespace is collapsed last, so decoded &nbsp; runs
        // shrink to one space too.
        String noTags = s.replaceAll("<[^>]+>", "");
        return noTags.replace("&nbsp;", " ")
            .replace("&amp;", "&")
            .replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replaceAll("\\s+", " ")
            .trim();
    }

    /**
     * MAT leakhunter emits class names with a trailing comma + loader hint
     * (e.g. {@code de.xyz.Foo_$$_jvst00_0, loaded by jdk.internal...+<system>}).
     * This helper trims both the loader suffix and any trailing comma so the
     * JSON-exposed {@code className} is a clean fully-qualified name.
     */
    private static String cleanClassName(String s)
    {
        if (s == null) return null;
        int idx = s.indexOf(" loaded by ");
        if (idx >= 0) s = s.substring(0, idx);
        // Example: "Foo, loaded by x" becomes "Foo,", then "Foo". Trimming runs first so a comma
        // before trailing spaces is still removed.
        return s.trim().replaceAll(",+$", "");
    }

    // Class names in MAT's leak-suspect headers may contain dots, slashes,
    // dollar signs, underscores (e.g. CGLIB '$$_jvst00_0'). The lazy
    // match up to the anchor text plus the cleanClassName() step keeps the
    // class name tight without accidentally eating the metrics.
    private static final Pattern HEADER_N_INST   = Pattern.compile("^([\\d,]+) instances of (.+?) occupy ([\\d,]+) ");
    private static final Pattern HEADER_ONE_INST = Pattern.compile("^One instance of (.+?) occupies ([\\d,]+) ");
    private static final Pattern HEADER_THE_CLASS = Pattern.compile("^The class (.+?), loaded by .+?, occupies ([\\d,]+) ");

    /**
     * Extracts a structured (className, instanceCount, retainedBytes) tuple
     * from MAT's leak-suspect description text. The text must begin with one of:
     * <ul>
     *   <li>{@code N instances of &lt;CN&gt; occupy X ...}</li>
     *   <li>{@code One instance of &lt;CN&gt; occupies X ...}</li>
     *   <li>{@code The class &lt;CN&gt;, loaded by ..., occupies X ...}</li>
     * </ul>
     * Returns null when no known pattern matches.
     */
    private static SuspectHeader parseSuspectHeader(String text)
    {
        if (text == null) return null;
        // The three prefixes cannot overlap, because N_INST needs leading digits. The order of the
        // checks therefore only sets which one is tried first. Example: "1,528,732 instances of
        // java.lang.String occupy 48,919,424 (12.3%) bytes." gives ("java.lang.String", 1528732,
        // 48919424).
        Matcher m = HEADER_N_INST.matcher(text);
        if (m.find())
            return new SuspectHeader(cleanClassName(m.group(2)),
                                    parseCommaInt(m.group(1)),
                                    parseCommaLong(m.group(3)));
        m = HEADER_ONE_INST.matcher(text);
        if (m.find())
            return new SuspectHeader(cleanClassName(m.group(1)),
                                    1,
                                    parseCommaLong(m.group(2)));
        m = HEADER_THE_CLASS.matcher(text);
        if (m.find())
            return new SuspectHeader(cleanClassName(m.group(1)),
                                    1,
                                    parseCommaLong(m.group(2)));
        return null;
    }

    /** Parses comma-separated decimal ("1,528,732"), returns -1 on bad input. */
    private static long parseCommaLong(String s)
    {
        if (s == null) return -1;
        // The captured groups hold only digits and commas. A group of commas alone becomes "" and
        // makes parseLong throw, which yields -1.
        try { return Long.parseLong(s.replace(",", "")); }
        catch (NumberFormatException e) { return -1; }
    }

    /** Comma-aware int parser. Returns -1 on bad input or when the value does not fit in an int. */
    private static int parseCommaInt(String s)
    {
        long v = parseCommaLong(s);
        // Example: "3,000,000,000" fits in a long but exceeds Integer.MAX_VALUE, so the result is
        // -1.
        return (v < 0 || v > Integer.MAX_VALUE) ? -1 : (int) v;
    }

    /**
     * Path to GC roots, returned in two forms: a {@code paths} array built by
     * {@link PathsLinearizer} and the rendered {@code tree} produced by the
     * {@code path2gc} query.
     */
    public static String pathToGcRoots(ISnapshot snapshot, int objectId, boolean excludeWeakSoft,
                                       IProgressListener l) throws Exception
    {
        // Build the tree.
        IResult r = QueryRunner.run(snapshot, "path2gc",
            Map.of("object", new int[]{objectId}), l);
        String rendered = ResultRenderer.render(r);
        // Build the linear path list.
        String paths = PathsLinearizer.pathsFromGCRoots(snapshot, objectId, 5, 30);
        // Stitch the two payloads together so the caller can pick the view
        // they prefer without re-issuing the request.
        return Json.obj()
            .kv("kind", "paths-to-gc-roots")
            .kv("objectId", objectId)
            .raw("paths", paths)
            .raw("tree", rendered)
            .endObj();
    }

    /** "Merge shortest paths for a small batch of objects into a single tree". */
    public static String mergeShortestPaths(ISnapshot snapshot, int[] objectIds, IProgressListener l)
            throws Exception
    {
        Map<String, Object> args = new HashMap<>();
        // A HashMap accepts a null objectIds value, whereas Map.of would throw
        // NullPointerException.
        args.put("objects", objectIds);
        IResult r = QueryRunner.run(snapshot, "merge_shortest_paths", args, l);
        return ResultRenderer.render(r);
    }

    /** Runs the "top consumers" query. */
    public static String topConsumers(ISnapshot snapshot, IProgressListener l) throws Exception
    {
        IResult r = QueryRunner.run(snapshot, "top_consumers", null, l);
        return ResultRenderer.render(r);
    }

    /** Show the retained set of a set of objects. */
    public static String retainedSet(ISnapshot snapshot, int[] objectIds, IProgressListener l) throws Exception
    {
        Map<String, Object> args = new HashMap<>();
        args.put("objects", objectIds);
        IResult r = QueryRunner.run(snapshot, "show_retained_set", args, l);
        return ResultRenderer.render(r);
    }

    /** Adapter for arbitrary query invocation. */
    public static String runArbitrary(ISnapshot snapshot, String command,
                                      Map<String, Object> arguments, IProgressListener l) throws Exception
    {
        IResult r = QueryRunner.run(snapshot, command, arguments, l);
        return ResultRenderer.render(r);
    }
}
