// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.snapshot.model;

import org.eclipse.mat.snapshot.ISnapshot;

/** A reference to an object by address. */
public class ObjectReference {
    private final ISnapshot snapshot;
    private final long address;

    public ObjectReference(ISnapshot snapshot, long address) {
        this.snapshot = snapshot;
        this.address = address;
    }

    public long getObjectAddress() { return address; }
    public int getObjectId() { return snapshot.mapAddressToId(address); }
    public IObject getObject() { return snapshot.getObject(getObjectId()); }

    @Override public String toString() { return "0x" + Long.toHexString(address); }
}
