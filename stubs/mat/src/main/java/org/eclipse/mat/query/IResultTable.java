// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.query;

/** A result of rows and columns. */
public interface IResultTable extends IResult {
    Column[] getColumns();
    int getRowCount();
    Object getRow(int rowNo);
    Object getColumnValue(Object row, int columnIndex);
    IContextObject getContext(Object row);
}
