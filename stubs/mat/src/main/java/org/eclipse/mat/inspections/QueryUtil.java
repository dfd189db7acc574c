// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.inspections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntToLongFunction;

import org.eclipse.mat.hprof.HprofSnapshot;
import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.NamedReference;
import org.eclipse.mat.util.IProgressListener;

/** Helpers shared by the queries. */
final class QueryUtil {
    private QueryUtil() {}

    static HprofSnapshot hprof(ISnapshot snapshot) {
        if (snapshot instanceof HprofSnapshot h) return h;
        throw new IllegalArgumentException("The query needs a snapshot opened by SnapshotFactory");
    }

    static void checkCanceled(IProgressListener listener) {
        if (listener != null && listener.isCanceled()) throw new IProgressListener.OperationCanceledException();
    }

    /** 12345678 as "12,345,678". */
    static String number(long value) { return String.format(Locale.US, "%,d", value); }

    /** part of total in percent with two decimals, "45.23". */
    static String percent(long part, long total) {
        return String.format(Locale.US, "%.2f", total == 0 ? 0.0 : part * 100.0 / total);
    }

    /** Whether part is at least percent of total. */
    static boolean atLeast(long part, int percent, long total) { return part * 100 >= (long) percent * total; }

    /** The technical name of the class's loader, or "<system class loader>". */
    static String loaderLabel(IClass c) {
        for (NamedReference r : c.getOutboundReferences()) {
            if (!"<classloader>".equals(r.getName()) || r.getObjectAddress() == 0) continue;
            try {
                return r.getObject().getTechnicalName();
            } catch (RuntimeException e) {
                break;
            }
        }
        return "<system class loader>";
    }

    static String className(ISnapshot snapshot, int classId) {
        return ((IClass) snapshot.getObject(classId)).getName();
    }

    /** Per class of the objects {class id, objects, summed size}, the biggest sum first. */
    static List<long[]> byClass(ISnapshot snapshot, int[] ids, IntToLongFunction size, IProgressListener listener) {
        HprofSnapshot heap = hprof(snapshot);
        Map<Integer, long[]> byClass = new HashMap<>();
        for (int id : ids) {
            checkCanceled(listener);
            long[] row = byClass.computeIfAbsent(heap.getClassIdOf(id), k -> new long[] {k, 0, 0});
            row[1]++;
            row[2] += size.applyAsLong(id);
        }
        List<long[]> rows = new ArrayList<>(byClass.values());
        rows.sort((a, b) -> Long.compare(b[2], a[2]));
        return rows;
    }

    /** The ids sorted by retained heap, biggest first. */
    static int[] byRetainedDesc(ISnapshot snapshot, int[] ids) {
        return Arrays.stream(ids).boxed()
            .sorted(Comparator.comparingLong((Integer id) -> snapshot.getRetainedHeapSize(id)).reversed())
            .mapToInt(Integer::intValue).toArray();
    }
}
