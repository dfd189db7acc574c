// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.inspections;

import java.util.Map;

import org.eclipse.mat.query.IResult;
import org.eclipse.mat.query.results.TableResult;
import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.util.IProgressListener;

/** show_retained_set: a class histogram of what only the given objects keep alive, biggest shallow heap first. */
public final class RetainedSetQuery {
    private RetainedSetQuery() {}

    public static IResult run(ISnapshot snapshot, Map<String, Object> args, IProgressListener listener) {
        int[] retained = QueryUtil.hprof(snapshot).getRetainedSet((int[]) args.get("objects"), listener);
        TableResult table = new TableResult("Class Name", "Objects", "Shallow Heap");
        for (long[] c : QueryUtil.byClass(snapshot, retained, snapshot::getHeapSize, listener))
            table.addRow((int) c[0], QueryUtil.className(snapshot, (int) c[0]), (int) c[1], c[2]);
        return table;
    }
}
