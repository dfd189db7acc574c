// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.query.results;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.mat.query.Column;
import org.eclipse.mat.query.IContextObject;
import org.eclipse.mat.query.IResultTree;

/** A tree of nodes built up front; each node stands for a heap object. */
public class TreeResult implements IResultTree {
    public static class Node {
        private final int objectId;
        private final Object[] values;
        private final List<Node> children = new ArrayList<>();

        public Node(int objectId, Object... values) {
            this.objectId = objectId;
            this.values = values;
        }

        public Object[] getValues() { return values; }
        public List<Node> getChildren() { return children; }

        /** The child standing for that object, or null. */
        public static Node find(List<Node> nodes, int objectId) {
            for (Node n : nodes) if (n.objectId == objectId) return n;
            return null;
        }
    }

    private final Column[] columns;
    private final List<Node> roots;

    public TreeResult(List<Node> roots, String... labels) {
        this.roots = roots;
        columns = new Column[labels.length];
        for (int i = 0; i < labels.length; i++) columns[i] = new Column(labels[i]);
    }

    @Override public Column[] getColumns() { return columns; }
    @Override public List<?> getElements() { return roots; }
    @Override public List<?> getChildren(Object parent) { return ((Node) parent).children; }
    @Override public boolean hasChildren(Object element) { return !((Node) element).children.isEmpty(); }
    @Override public Object getColumnValue(Object row, int columnIndex) { return ((Node) row).values[columnIndex]; }

    @Override public IContextObject getContext(Object row) {
        int id = ((Node) row).objectId;
        return id < 0 ? null : () -> id;
    }
}
