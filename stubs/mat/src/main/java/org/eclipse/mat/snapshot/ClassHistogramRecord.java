// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.snapshot;

import java.util.Map;

import org.eclipse.mat.hprof.HprofSnapshot;
import org.eclipse.mat.util.IProgressListener;

/** The histogram row of one class, holding the ids of its objects. */
public class ClassHistogramRecord extends HistogramRecord {
    private final int classId;
    private final int[] objectIds;
    /** Retained sizes of whole classes that the snapshot keeps across histograms; null for a subset's records. */
    private final Map<Integer, Long> stored;

    public ClassHistogramRecord(String label, int classId, int[] objectIds, long usedHeapSize, Map<Integer, Long> stored) {
        super(label, objectIds.length, usedHeapSize);
        this.classId = classId;
        this.objectIds = objectIds;
        this.stored = stored;
        if (stored != null) retainedHeapSize = stored.getOrDefault(classId, 0L);
    }

    public int getClassId() { return classId; }

    /** Computes (when calculateIfNotAvailable and no good enough value is stored), stores and returns the retained
     *  size of the record's objects: precise = of the objects as one set; approximate = the sum over the objects
     *  that no other object of the record dominates, negated. */
    public long calculateRetainedSize(ISnapshot snapshot, boolean calculateIfNotAvailable, boolean approximation,
                                      IProgressListener listener) {
        boolean have = retainedHeapSize > 0 || (retainedHeapSize < 0 && approximation);
        if (have || !calculateIfNotAvailable) return retainedHeapSize;
        retainedHeapSize = ((HprofSnapshot) snapshot).getRetainedSize(objectIds, approximation, listener);
        if (stored != null) stored.put(classId, retainedHeapSize);
        return retainedHeapSize;
    }
}
