// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.report;

import org.eclipse.mat.query.IResult;

/** A part of a report that holds one query result and the command that gives it. */
public class QuerySpec extends Spec {
    private final String command;
    private final IResult result;

    public QuerySpec(String name, String command, IResult result) {
        super(name);
        this.command = command;
        this.result = result;
    }

    public String getCommand() { return command; }
    public IResult getResult() { return result; }
}
