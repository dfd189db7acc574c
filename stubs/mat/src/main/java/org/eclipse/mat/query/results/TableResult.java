// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.query.results;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.mat.query.Column;
import org.eclipse.mat.query.IContextObject;
import org.eclipse.mat.query.IResultTable;

/** A table filled row by row; each row may stand for a heap object. */
public class TableResult implements IResultTable {
    private record Row(int objectId, Object[] values) {}

    private final Column[] columns;
    private final List<Row> rows = new ArrayList<>();

    public TableResult(String... labels) {
        columns = new Column[labels.length];
        for (int i = 0; i < labels.length; i++) columns[i] = new Column(labels[i]);
    }

    /** Adds a row; objectId -1 for a row without an object. */
    public TableResult addRow(int objectId, Object... values) {
        rows.add(new Row(objectId, values));
        return this;
    }

    @Override public Column[] getColumns() { return columns; }
    @Override public int getRowCount() { return rows.size(); }
    @Override public Object getRow(int rowNo) { return rows.get(rowNo); }
    @Override public Object getColumnValue(Object row, int columnIndex) { return ((Row) row).values[columnIndex]; }

    @Override public IContextObject getContext(Object row) {
        int id = ((Row) row).objectId;
        return id < 0 ? null : () -> id;
    }
}
