// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.hprof;

import java.util.List;

import org.eclipse.mat.snapshot.model.IObjectArray;
import org.eclipse.mat.snapshot.model.NamedReference;

/** An array of references; elements are read from the dump when asked for (0 for null or an address that is no object). */
final class HeapObjectArray extends HeapObject implements IObjectArray {
    HeapObjectArray(HprofSnapshot snap, int id) { super(snap, id); }

    @Override public int getLength() { return snap.arrayLength(id); }
    @Override public long[] getReferenceArray() { return getReferenceArray(0, getLength()); }

    @Override public long[] getReferenceArray(int offset, int length) {
        checkSlice(offset, length, getLength());
        long[] out = new long[length];
        long p = snap.dataOffset(id) + (long) offset * snap.file.idSize;
        for (int i = 0; i < length; i++) out[i] = snap.live(snap.file.id(p + (long) i * snap.file.idSize));
        return out;
    }


    @Override public List<NamedReference> getOutboundReferences() {
        List<NamedReference> refs = refsWithClass();
        long[] elems = getReferenceArray();
        for (int i = 0; i < elems.length; i++) if (elems[i] != 0) refs.add(new NamedReference(snap, elems[i], "[" + i + "]"));
        return refs;
    }
}
