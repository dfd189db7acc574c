// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.inspections;

import java.util.Map;

import org.eclipse.mat.query.IResult;
import org.eclipse.mat.query.results.CompositeResult;
import org.eclipse.mat.query.results.PieImpl;
import org.eclipse.mat.query.results.TableResult;
import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.model.IObject;
import org.eclipse.mat.util.IProgressListener;

/** top_consumers: the biggest top-level dominators, and their classes, that retain threshold_percent or more. */
public final class TopConsumersQuery {
    private static final int MAX_SLICES = 10;

    private TopConsumersQuery() {}

    public static IResult run(ISnapshot snapshot, Map<String, Object> args, IProgressListener listener) {
        int threshold = (Integer) args.get("threshold_percent");
        long used = snapshot.getSnapshotInfo().getUsedHeapSize();
        int[] top = QueryUtil.byRetainedDesc(snapshot, snapshot.getImmediateDominatedIds(-1));

        PieImpl pie = new PieImpl();
        long shown = 0;
        for (int i = 0; i < top.length && i < MAX_SLICES; i++) {
            long retained = snapshot.getRetainedHeapSize(top[i]);
            if (!QueryUtil.atLeast(retained, threshold, used)) break;
            IObject o = snapshot.getObject(top[i]);
            pie.addSlice(o.getTechnicalName(), o.getDisplayName() + ": " + QueryUtil.number(retained) + " bytes ("
                + QueryUtil.percent(retained, used) + "%)", retained, top[i]);
            shown += retained;
        }
        if (used > shown) pie.addSlice("Remainder", "The rest of the heap: " + QueryUtil.number(used - shown)
            + " bytes (" + QueryUtil.percent(used - shown, used) + "%)", used - shown, -1);

        TableResult table = new TableResult("Class Name", "Objects", "Retained Heap");
        for (long[] c : QueryUtil.byClass(snapshot, top, snapshot::getRetainedHeapSize, listener)) {
            if (!QueryUtil.atLeast(c[2], threshold, used)) break;
            table.addRow((int) c[0], QueryUtil.className(snapshot, (int) c[0]), (int) c[1], c[2]);
        }
        // This stub returns only the pie of the biggest objects and the table of their classes,
        // while the top consumers query of Eclipse Memory Analyzer also reports the biggest class
        // loaders and packages.
        return new CompositeResult()
            .addResult("Biggest Objects (Overview)", pie)
            .addResult("Biggest Top-Level Dominator Classes", table);
    }
}
