// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.query;

/** A column of a table or tree result. */
public class Column {
    private final String label;
    public Column(String label) { this.label = label; }
    public String getLabel() { return label; }
}
