package com.bribevia.mat.query.core;

import java.util.Map;

import org.eclipse.mat.query.IResult;
import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.query.SnapshotQuery;
import org.eclipse.mat.util.IProgressListener;
import org.eclipse.mat.util.VoidProgressListener;

/** Runs a MAT query by its command name. */
public final class QueryRunner {
    private QueryRunner() {}

    /**
     * @param args argument name to value (null: none)
     * @param listener progress and cancel (null: a VoidProgressListener)
     * @throws IllegalArgumentException when no query has that name
     */
    public static IResult run(ISnapshot snapshot, String command, Map<String, Object> args,
                              IProgressListener listener) throws Exception {
        SnapshotQuery query;
        try {
            query = SnapshotQuery.lookup(command, snapshot);
        } catch (Exception e) {
            throw new IllegalArgumentException("unknown command '" + command + "': " + e.getMessage(), e);
        }
        if (args != null) for (Map.Entry<String, Object> a : args.entrySet()) query.setArgument(a.getKey(), a.getValue());
        return query.execute(listener != null ? listener : new VoidProgressListener());
    }
}
