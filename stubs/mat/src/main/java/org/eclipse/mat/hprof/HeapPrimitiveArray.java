// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.hprof;

import java.nio.ByteBuffer;
import java.util.List;

import org.eclipse.mat.snapshot.model.IPrimitiveArray;
import org.eclipse.mat.snapshot.model.NamedReference;

/** An array of primitives; elements are read from the dump when asked for. */
final class HeapPrimitiveArray extends HeapObject implements IPrimitiveArray {
    /** The HPROF basic type of the elements. */
    final int type;

    HeapPrimitiveArray(HprofSnapshot snap, int id, int type) {
        super(snap, id);
        this.type = type;
    }

    @Override public int getLength() { return snap.arrayLength(id); }

    @Override public Object getValueAt(int index) {
        checkSlice(index, 1, getLength());
        int size = snap.file.sizeOf(type);
        return HprofFile.box(type, snap.file.raw(snap.dataOffset(id) + (long) index * size, type));
    }

    @Override public Class<?> getComponentType() {
        return new Class<?>[] {boolean.class, char.class, float.class, double.class, byte.class, short.class, int.class, long.class}[type - 4];
    }

    @Override public Object getValueArray(int offset, int length) {
        checkSlice(offset, length, getLength());
        int size = snap.file.sizeOf(type);
        byte[] b = snap.file.bytes(snap.dataOffset(id) + (long) offset * size, length * size);
        ByteBuffer bb = ByteBuffer.wrap(b);
        switch (type) {
            case 4: { boolean[] a = new boolean[length]; for (int i = 0; i < length; i++) a[i] = b[i] != 0; return a; }
            case 5: { char[] a = new char[length]; bb.asCharBuffer().get(a); return a; }
            case 6: { float[] a = new float[length]; bb.asFloatBuffer().get(a); return a; }
            case 7: { double[] a = new double[length]; bb.asDoubleBuffer().get(a); return a; }
            case 8: return b;
            case 9: { short[] a = new short[length]; bb.asShortBuffer().get(a); return a; }
            case 10: { int[] a = new int[length]; bb.asIntBuffer().get(a); return a; }
            default: { long[] a = new long[length]; bb.asLongBuffer().get(a); return a; }
        }
    }

    @Override public List<NamedReference> getOutboundReferences() { return refsWithClass(); }
}
