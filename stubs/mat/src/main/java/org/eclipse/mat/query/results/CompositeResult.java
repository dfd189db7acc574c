// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.query.results;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.mat.query.IResult;

/** Several named results shown together. */
public class CompositeResult implements IResult {
    public static class Entry {
        private final String name;
        private final IResult result;

        Entry(String name, IResult result) {
            this.name = name;
            this.result = result;
        }

        public String getName() { return name; }
        public IResult getResult() { return result; }
    }

    private final List<Entry> entries = new ArrayList<>();

    public CompositeResult addResult(String name, IResult result) {
        entries.add(new Entry(name, result));
        return this;
    }

    public List<Entry> getResultEntries() { return entries; }
}
