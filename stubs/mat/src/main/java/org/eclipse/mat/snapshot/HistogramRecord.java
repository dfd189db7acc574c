// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.snapshot;

/** One row of a histogram: a label, an object count, their shallow sum and (once computed) their retained size. */
public class HistogramRecord {
    private final String label;
    private final long numberOfObjects;
    private final long usedHeapSize;
    /** 0 until computed; negative when approximate. */
    protected long retainedHeapSize;

    public HistogramRecord(String label, long numberOfObjects, long usedHeapSize) {
        this.label = label;
        this.numberOfObjects = numberOfObjects;
        this.usedHeapSize = usedHeapSize;
    }

    public String getLabel() { return label; }
    public long getNumberOfObjects() { return numberOfObjects; }
    public long getUsedHeapSize() { return usedHeapSize; }
    public long getRetainedHeapSize() { return retainedHeapSize; }
}
