package com.bribevia.mat.query.view;

import com.bribevia.mat.query.model.Json;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.mat.snapshot.ClassHistogramRecord;
import org.eclipse.mat.snapshot.Histogram;
import org.eclipse.mat.snapshot.HistogramRecord;
import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.util.IProgressListener;
import org.eclipse.mat.util.VoidProgressListener;

/**
 * Class-level histogram queries as a structured JSON response that:
 * <ul>
 *   <li>supports paging via {@code top} + {@code cursor} (zero-based offset)</li>
 *   <li>reports shallow + retained sizes</li>
 *   <li>marks approximate retained figures so the caller knows the quality</li>
 * </ul>
 *
 * <p>Sorting is done in-memory over the full
 * {@link Histogram#getClassHistogramRecords()} set.</p>
 */
public final class HistogramView
{
    /**
     * One shared listener that discards all progress reports.
     */
    private static final IProgressListener SILENT = new VoidProgressListener();

    public enum Sort
    {
        RETAINED, SHALLOW, COUNT
    }

    /**
     * Returns a paged, sortable view of every class in the snapshot.
     *
     * @param top  max rows to return
     * @param offset how many rows to skip (paging cursor)
     * @param sort RETAINED, SHALLOW, or COUNT
     * @param approximateRetained if true and {@code sort == RETAINED}, retained
     *                            sizes are estimated approximately.
     */
    public static String byClass(ISnapshot snapshot, int top, int offset, Sort sort,
                                 boolean approximateRetained) throws Exception
    {
        Histogram histogram = snapshot.getHistogram(SILENT);
        return renderRecords(snapshot, histogram, top, offset, sort, approximateRetained);
    }

    /** Histogram of an explicit subset of objects (= group-by-of-instances). */
    public static String bySubset(ISnapshot snapshot, int[] objectIds, int top, int offset,
                                  Sort sort, boolean approximateRetained) throws Exception
    {
        Histogram histogram = snapshot.getHistogram(objectIds, SILENT);
        return renderRecords(snapshot, histogram, top, offset, sort, approximateRetained);
    }

    private static String renderRecords(ISnapshot snapshot, Histogram histogram, int top, int offset,
                                        Sort sort, boolean approximateRetained) throws Exception
    {
        // The records are copied so sorting never reorders the histogram's own collection.
        List<ClassHistogramRecord> records = new ArrayList<>(histogram.getClassHistogramRecords());

        // Compute approximate retained sizes for all records before sorting.
        if (sort == Sort.RETAINED && approximateRetained)
            for (ClassHistogramRecord r : records)
                r.calculateRetainedSize(snapshot, true, true, SILENT);

        Comparator<ClassHistogramRecord> cmp = switch (sort)
        {
            // Approximate values are stored negated. Sorting by absolute value keeps them in order
            // alongside exact ones.
            case RETAINED -> Comparator.comparingLong(HistogramView::absRetained).reversed();
            // The type witness pins T to ClassHistogramRecord. Without it, the method reference
            // infers HistogramRecord and the comparator would not fit.
            case SHALLOW -> Comparator.<ClassHistogramRecord>comparingLong(HistogramRecord::getUsedHeapSize).reversed();
            case COUNT -> Comparator.<ClassHistogramRecord>comparingLong(HistogramRecord::getNumberOfObjects).reversed();
        };
        records.sort(cmp);

        int total = records.size();
        int from = Math.min(offset, total);
        int to = Math.min(offset + top, total);

        // Sum shallow across the page so the caller can size its own pie/bar.
        long shallowSum = 0L;
        Json rows = Json.arr();
        for (int i = from; i < to; i++)
        {
            ClassHistogramRecord r = records.get(i);
            // pageShallow covers only the rows returned on this page, not the whole histogram.
            shallowSum += r.getUsedHeapSize();
            long raw = r.getRetainedHeapSize();
            // Example: raw -1024 gives retainedBytes 1024 with approx true. Raw 0 means no figure
            // exists, so the row shows "n/a".
            long retainedBytes = Math.abs(raw);
            // A negative sentinel means MAT returned an approximate value; we
            // mark it explicitly so tools can render the speed/precision tradeoff.
            boolean approx = raw < 0;
            boolean hasRetained = raw != 0;
            // Several field names carry the same value.
            Json row = Json.obj()
                .kv("classId", r.getClassId())
                .kv("objectId", r.getClassId())
                .kv("id", r.getClassId())
                .kv("label", r.getLabel())
                .kv("className", r.getLabel())
                .kv("count", r.getNumberOfObjects())
                .kv("objectCount", r.getNumberOfObjects())
                .kv("numberOfObjects", r.getNumberOfObjects())
                .kv("shallowBytes", r.getUsedHeapSize())
                .kv("shallowHeap", r.getUsedHeapSize())
                .kv("shallow", Json.humanBytes(r.getUsedHeapSize()))
                .kv("retainedBytes", hasRetained ? retainedBytes : 0L)
                .kv("retainedHeap", hasRetained ? retainedBytes : 0L)
                .kv("retained", hasRetained ? Json.humanBytes(retainedBytes) : "n/a")
                .kv("retainedApprox", approx);
            rows.item(row.endObj());
        }

        Json out = Json.obj()
            .kv("groupBy", "class")
            .kv("sort", sort.name().toLowerCase())
            .kv("retainedMode", sort == Sort.RETAINED && approximateRetained ? "approximate" : "raw")
            .raw("rows", rows.endArr())
            .kv("totalRows", total)
            .kv("returned", to - from)
            .kv("pageShallow", Json.humanBytes(shallowSum));
        // This uses the same "offset:N" cursor scheme as the dominator view.
        if (to < total) out.kv("cursor", "offset:" + to);
        return out.endObj();
    }

    private static long absRetained(ClassHistogramRecord r)
    {
        return Math.abs(r.getRetainedHeapSize());
    }
}
