// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.query;

import java.util.List;

/** A pie chart result. */
public interface IResultPie extends IResult {
    interface Slice {
        String getLabel();
        String getDescription();
        double getValue();
        IContextObject getContext();
    }

    List<? extends Slice> getSlices();
}
