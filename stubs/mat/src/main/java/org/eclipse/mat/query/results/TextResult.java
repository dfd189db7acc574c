// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.query.results;

import org.eclipse.mat.query.IResult;

/** A piece of text. */
public class TextResult implements IResult {
    private final String text;

    public TextResult(String text) { this.text = text; }

    public String getText() { return text; }
}
