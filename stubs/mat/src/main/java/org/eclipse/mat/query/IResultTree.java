// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.query;

import java.util.List;

/** A result of rows that have child rows. */
public interface IResultTree extends IResult {
    Column[] getColumns();
    List<?> getElements();
    List<?> getChildren(Object parent);
    boolean hasChildren(Object element);
    Object getColumnValue(Object row, int columnIndex);
    IContextObject getContext(Object row);
}
