// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.snapshot.model;

import org.eclipse.mat.snapshot.ISnapshot;

/** An outbound reference with the name of the field, array slot ("[i]") or link ("<class>") that holds it. */
public class NamedReference extends ObjectReference {
    private final String name;

    public NamedReference(ISnapshot snapshot, long address, String name) {
        super(snapshot, address);
        this.name = name;
    }

    public String getName() { return name; }
}
