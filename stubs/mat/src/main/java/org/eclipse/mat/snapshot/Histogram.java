// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.snapshot;

import java.util.Collection;
import java.util.List;

/** Objects grouped by class: one record per class. */
public class Histogram {
    private final List<ClassHistogramRecord> records;

    public Histogram(List<ClassHistogramRecord> records) { this.records = records; }

    public Collection<ClassHistogramRecord> getClassHistogramRecords() { return records; }
}
