// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.query.results;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.mat.query.IContextObject;
import org.eclipse.mat.query.IResultPie;

/** A pie of slices; the service knows pies by this simple class name. */
public class PieImpl implements IResultPie {
    private record SliceImpl(String label, String description, double value, int objectId) implements Slice {
        @Override public String getLabel() { return label; }
        @Override public String getDescription() { return description; }
        @Override public double getValue() { return value; }
        @Override public IContextObject getContext() { return objectId < 0 ? null : () -> objectId; }
    }

    private final List<Slice> slices = new ArrayList<>();

    /** Adds a slice; objectId -1 for one without an object. */
    public PieImpl addSlice(String label, String description, double value, int objectId) {
        slices.add(new SliceImpl(label, description, value, objectId));
        return this;
    }

    @Override public List<? extends Slice> getSlices() { return slices; }
}
