// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.snapshot.query;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.mat.query.IResult;
import org.eclipse.mat.query.registry.ArgumentDescriptor;
import org.eclipse.mat.query.registry.QueryDescriptor;
import org.eclipse.mat.query.registry.QueryRegistry;
import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.util.IProgressListener;
import org.eclipse.mat.util.VoidProgressListener;

/** A query of the registry bound to a snapshot: set its arguments, then execute it. */
public final class SnapshotQuery {
    private final QueryDescriptor query;
    private final ISnapshot snapshot;
    private final Map<String, Object> args = new HashMap<>();

    private SnapshotQuery(QueryDescriptor query, ISnapshot snapshot) {
        this.query = query;
        this.snapshot = snapshot;
        if (snapshot != null) args.put("snapshot", snapshot);
    }

    /** The query of that identifier; an unknown one is an IllegalArgumentException. */
    public static SnapshotQuery lookup(String name, ISnapshot snapshot) {
        QueryDescriptor d = QueryRegistry.instance().getQuery(name);
        if (d == null) throw new IllegalArgumentException("Query not found: " + name);
        return new SnapshotQuery(d, snapshot);
    }

    /** Sets an argument; null unsets it. Object ids come as int[]. */
    public SnapshotQuery setArgument(String name, Object value) {
        ArgumentDescriptor a = query.getArgument(name);
        if (a == null)
            throw new IllegalArgumentException("Query " + query.getIdentifier() + " has no argument '" + name + "'");
        if (value == null) args.remove(name);
        else args.put(name, convert(a, value));
        return this;
    }

    /** Runs the query; a mandatory argument not set is an IllegalArgumentException. */
    public IResult execute(IProgressListener listener) {
        Map<String, Object> all = new HashMap<>(args);
        for (ArgumentDescriptor a : query.getArguments()) {
            if (all.containsKey(a.getName())) continue;
            if (a.getDefaultValue() != null) all.put(a.getName(), a.getDefaultValue());
            else if (a.isMandatory())
                throw new IllegalArgumentException("Query " + query.getIdentifier()
                    + " needs the argument '" + a.getName() + "'");
        }
        return query.getRunner().run(snapshot, all, listener != null ? listener : new VoidProgressListener());
    }

    private static Object convert(ArgumentDescriptor a, Object value) {
        if (a.getType() != int.class) return value;
        if (!(value instanceof int[] ids))
            throw new IllegalArgumentException("Argument '" + a.getName() + "' takes object ids (int[])");
        if (a.isMultiple()) return ids.clone();
        if (ids.length != 1)
            throw new IllegalArgumentException("Argument '" + a.getName() + "' takes one id, not " + ids.length);
        return ids[0];
    }
}
