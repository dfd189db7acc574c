// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.oql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.IntStream;

import org.eclipse.mat.query.Column;
import org.eclipse.mat.query.IContextObject;
import org.eclipse.mat.query.IResultTable;
import org.eclipse.mat.snapshot.IOQLQuery;
import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.IObject;
import org.eclipse.mat.snapshot.model.IObjectArray;
import org.eclipse.mat.snapshot.model.IPrimitiveArray;
import org.eclipse.mat.util.IProgressListener;

/**
 * A small OQL: {@code SELECT * | <item>[, ...] FROM [INSTANCEOF] <class> [<alias>]
 * [WHERE <item> <op> <literal>]}. An item is {@code <alias>[.<field or @attribute>...]}; ops are
 * = != < <= > >= and LIKE (a regular expression that must match the whole text);
 * literals are numbers, 'strings' or "strings", null, true and false. Keywords ignore case.
 */
public class OQLQueryImpl implements IOQLQuery {
    private static final List<String> ATTRIBUTES = List.of("@objectId", "@objectAddress", "@usedHeapSize",
        "@retainedHeapSize", "@displayName", "@clazz", "@length");

    /** Quoted strings, operators and punctuation, words; spaces before each. */
    private static final Pattern TOKEN =
        Pattern.compile("\\s*(?:'([^']*)'|\"([^\"]*)\"|(<=|>=|!=|[=<>,*])|([\\w$.@\\[\\]/-]+)|$)");

    /** A token: w word, s quoted string, p punctuation or operator. */
    private record Token(char kind, String text) {}

    private final String query;
    private final List<Token> tokens;
    private int pos;

    private boolean star;
    private final List<String> items = new ArrayList<>();
    private final List<String[]> paths = new ArrayList<>();
    private boolean instanceOf;
    private String className;
    private String alias;
    private String[] wherePath;
    private String whereOp;
    private Object whereValue; // String, Long, Double or Boolean; null with whereNull
    private boolean whereNull;
    private Pattern wherePattern;

    /**
     * Parse errors surface here as IllegalArgumentException, raised from the constructor; in
     * Eclipse MAT the OQLQueryImpl constructor throws the checked OQLParseException instead.
     */
    public OQLQueryImpl(String query) {
        this.query = query == null ? "" : query.trim().replaceAll(";\\s*$", "");
        tokens = tokenize(this.query);
        parse();
    }

    @Override
    public Object execute(ISnapshot snapshot, IProgressListener listener) {
        Collection<IClass> classes = snapshot.getClassesByName(className, instanceOf);
        IntStream.Builder ids = IntStream.builder();
        for (IClass c : classes != null ? classes : List.<IClass>of()) {
            for (int id : c.getObjectIds()) {
                if (listener != null && listener.isCanceled()) throw new IProgressListener.OperationCanceledException();
                if (wherePath == null || matches(snapshot.getObject(id))) ids.add(id);
            }
        }
        int[] result = ids.build().toArray();
        return star ? result : table(snapshot, result);
    }

    private IResultTable table(ISnapshot snapshot, int[] ids) {
        Column[] columns = items.stream().map(Column::new).toArray(Column[]::new);
        return new IResultTable() {
            @Override public Column[] getColumns() { return columns; }
            @Override public int getRowCount() { return ids.length; }
            @Override public Object getRow(int rowNo) { return ids[rowNo]; }
            @Override public IContextObject getContext(Object row) { return () -> (Integer) row; }

            @Override public Object getColumnValue(Object row, int columnIndex) {
                IObject o = snapshot.getObject((Integer) row);
                String[] path = paths.get(columnIndex);
                return path.length == 0 ? o.getDisplayName() : show(eval(o, path));
            }
        };
    }

    // ---- evaluation ----

    private static Object eval(IObject o, String[] path) {
        Object v = o;
        for (String step : path) {
            if (!(v instanceof IObject cur)) return null;
            v = step.startsWith("@") ? attribute(cur, step) : cur.resolveValue(step);
        }
        return v;
    }

    private static Object attribute(IObject o, String name) {
        switch (name) {
            case "@objectId": return o.getObjectId();
            case "@objectAddress": return o.getObjectAddress();
            case "@usedHeapSize": return o.getUsedHeapSize();
            case "@retainedHeapSize": return o.getRetainedHeapSize();
            case "@displayName": return o.getDisplayName();
            case "@clazz": return o.getClazz();
            case "@length":
                if (o instanceof IObjectArray a) return a.getLength();
                if (o instanceof IPrimitiveArray a) return a.getLength();
                return null;
            default: throw new IllegalStateException(name);
        }
    }

    /** An object as its class-specific name, else its technical name; other values as they are. */
    private static Object show(Object v) {
        if (!(v instanceof IObject o)) return v;
        String name = o.getClassSpecificName();
        return name != null ? name : o.getTechnicalName();
    }

    private boolean matches(IObject o) {
        Object v = eval(o, wherePath);
        if (whereNull) {
            if (whereOp.equals("=")) return v == null;
            return whereOp.equals("!=") && v != null;
        }
        if (wherePattern != null) {
            boolean found = v != null && wherePattern.matcher(String.valueOf(show(v))).matches();
            return found;
        }
        Integer c = compare(v, whereValue);
        switch (whereOp) {
            case "=": return c != null && c == 0;
            case "!=": return c == null || c != 0;
            case "<": return c != null && c < 0;
            case "<=": return c != null && c <= 0;
            case ">": return c != null && c > 0;
            default: return c != null && c >= 0; // >=
        }
    }

    /** v against the literal, or null when they cannot be compared. */
    private static Integer compare(Object v, Object literal) {
        if (v == null) return null;
        if (literal instanceof String s) return String.valueOf(show(v)).compareTo(s);
        if (literal instanceof Boolean b) return v instanceof Boolean x ? Boolean.compare(x, b) : null;
        Number n = v instanceof Number x ? x : v instanceof Character ch ? Integer.valueOf(ch) : null;
        if (n == null) return null;
        if (literal instanceof Long l && !(n instanceof Double || n instanceof Float))
            return Long.compare(n.longValue(), l);
        return Double.compare(n.doubleValue(), ((Number) literal).doubleValue());
    }

    // ---- parsing ----

    private void parse() {
        // This grammar has no subqueries, built-in functions, DISTINCT, SELECT OBJECTS or AS
        // RETAINED SET, all of which Eclipse MAT's OQL accepts; any of them fails here as an
        // unexpected or wrong token.
        keyword("SELECT");
        star = accept("*");
        if (!star) {
            do {
                items.add(word("a column after SELECT"));
            } while (accept(","));
        }
        keyword("FROM");
        instanceOf = acceptKeyword("INSTANCEOF");
        Token cls = next("a class name after FROM");
        if (cls.kind == 'p') throw error("expected a class name after FROM, found '" + cls.text + "'");
        // A quoted class name is passed on as a literal name, whereas Eclipse MAT's OQL reads a
        // quoted FROM name as a regular expression over class names, and also accepts object ids
        // or addresses after FROM.
        className = cls.text;
        if (pos < tokens.size() && tokens.get(pos).kind == 'w' && !peekKeyword("WHERE")) alias = tokens.get(pos++).text;
        for (String item : items) paths.add(path(item));
        if (acceptKeyword("WHERE")) {
            wherePath = path(word("a field after WHERE"));
            parseCondition();
        }
        // Anything left after the one condition is refused, so WHERE clauses joined with AND or OR
        // fail here, though Eclipse MAT's OQL evaluates them.
        if (pos < tokens.size()) {
            String t = tokens.get(pos).text;
            throw error("unexpected '" + t + "'" + (t.equalsIgnoreCase("AND") || t.equalsIgnoreCase("OR")
                ? ": only one WHERE condition is supported" : ""));
        }
    }

    private void parseCondition() {
        Token op = next("an operator after the WHERE field");
        if (op.kind == 'p' && Set.of("=", "!=", "<", "<=", ">", ">=").contains(op.text)) whereOp = op.text;
        else if (op.text.equalsIgnoreCase("LIKE")) whereOp = "LIKE";
        else throw error("expected an operator (= != < <= > >= LIKE), found '" + op.text + "'");
        Token lit = next("a value after " + whereOp);
        if (lit.kind == 's') whereValue = lit.text;
        else if (lit.kind == 'p') throw error("expected a value after " + whereOp + ", found '" + lit.text + "'");
        else if (lit.text.equalsIgnoreCase("null")) whereNull = true;
        else if (lit.text.equalsIgnoreCase("true") || lit.text.equalsIgnoreCase("false"))
            whereValue = Boolean.valueOf(lit.text.toLowerCase());
        else whereValue = number(lit.text);
        if (whereOp.equals("LIKE")) {
            if (!(whereValue instanceof String s)) throw error(whereOp + " needs a quoted regular expression");
            try {
                wherePattern = Pattern.compile(s);
            } catch (PatternSyntaxException e) {
                throw error("bad regular expression '" + s + "': " + e.getDescription());
            }
        }
    }

    private Object number(String text) {
        try {
            if (text.startsWith("0x") || text.startsWith("0X")) return Long.parseLong(text.substring(2), 16);
            if (text.matches("-?\\d+")) return Long.parseLong(text);
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw error("cannot read the value '" + text + "'");
        }
    }

    /** The steps after the alias: [] for the alias itself, else fields and @attributes. */
    private String[] path(String item) {
        String[] steps = item.split("\\.", -1);
        int from = 0;
        if (alias != null && steps[0].equals(alias)) from = 1;
        else if (alias != null && !steps[0].startsWith("@"))
            throw error("unknown alias '" + steps[0] + "' in '" + item + "'; the FROM alias is '" + alias + "'");
        String[] path = Arrays.copyOfRange(steps, from, steps.length);
        for (String step : path) {
            if (step.isEmpty()) throw error("empty field name in '" + item + "'");
            if (step.startsWith("@") && !ATTRIBUTES.contains(step))
                throw error("unknown attribute " + step + "; known are " + String.join(", ", ATTRIBUTES));
        }
        return path;
    }

    /** Consumes the punctuation if it comes next. */
    private boolean accept(String punctuation) {
        boolean found = pos < tokens.size() && tokens.get(pos).kind == 'p' && tokens.get(pos).text.equals(punctuation);
        if (found) pos++;
        return found;
    }

    /** Consumes the keyword if it comes next. */
    private boolean acceptKeyword(String keyword) {
        boolean found = peekKeyword(keyword);
        if (found) pos++;
        return found;
    }

    private boolean peekKeyword(String keyword) {
        return pos < tokens.size() && tokens.get(pos).kind == 'w' && tokens.get(pos).text.equalsIgnoreCase(keyword);
    }

    private void keyword(String keyword) {
        Token t = next(keyword);
        if (t.kind != 'w' || !t.text.equalsIgnoreCase(keyword))
            throw error("expected " + keyword + ", found '" + t.text + "'");
    }

    private String word(String what) {
        Token t = next(what);
        if (t.kind != 'w') throw error("expected " + what + ", found '" + t.text + "'");
        return t.text;
    }

    private Token next(String what) {
        if (pos >= tokens.size()) throw error("expected " + what + " at the end of the query");
        return tokens.get(pos++);
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException("Cannot read the OQL query: " + message + " (query: " + query + ")");
    }

    private List<Token> tokenize(String q) {
        List<Token> out = new ArrayList<>();
        Matcher m = TOKEN.matcher(q);
        for (int at = 0; at < q.length(); at = m.end()) {
            m.region(at, q.length());
            if (!m.lookingAt()) {
                String rest = q.substring(at).trim();
                throw error(rest.matches("['\"].*") ? "unterminated string " + rest : "unexpected '" + rest + "'");
            }
            if (m.group(1) != null) out.add(new Token('s', m.group(1)));
            else if (m.group(2) != null) out.add(new Token('s', m.group(2)));
            else if (m.group(3) != null) out.add(new Token('p', m.group(3)));
            else if (m.group(4) != null) out.add(new Token('w', m.group(4)));
        }
        return out;
    }
}
