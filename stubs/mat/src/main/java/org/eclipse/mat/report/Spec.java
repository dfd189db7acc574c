// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.report;

import org.eclipse.mat.query.IResult;

/** A named part of a report. */
public abstract class Spec implements IResult {
    private final String name;

    protected Spec(String name) { this.name = name; }

    public String getName() { return name; }
}
