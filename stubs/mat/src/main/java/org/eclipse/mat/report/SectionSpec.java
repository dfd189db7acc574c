// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.report;

import java.util.ArrayList;
import java.util.List;

/** A part of a report that holds other parts, with an overall status. */
public class SectionSpec extends Spec {
    public enum Status { SUCCESS, WARNING, ERROR }

    private final List<Spec> children = new ArrayList<>();
    private Status status = Status.SUCCESS;

    public SectionSpec(String name) { super(name); }

    public SectionSpec add(Spec child) {
        children.add(child);
        return this;
    }

    public List<Spec> getChildren() { return children; }
    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }
}
