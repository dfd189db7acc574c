// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.hprof;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.model.GCRootInfo;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.IObject;
import org.eclipse.mat.snapshot.model.NamedReference;
import org.eclipse.mat.snapshot.model.ObjectReference;

/** The common part of the heap objects: everything by id from the snapshot. */
abstract class HeapObject implements IObject {
    private static final int MAX_TEXT = 1 << 16;
    final HprofSnapshot snap;
    int id;

    HeapObject(HprofSnapshot snap, int id) {
        this.snap = snap;
        this.id = id;
    }

    /** The value of one field by name: an IObject or null for a reference, a boxed primitive, or null when unknown. */
    Object field(String name) { return null; }

    @Override public int getObjectId() { return id; }
    @Override public long getObjectAddress() { return snap.mapIdToAddress(id); }
    @Override public IClass getClazz() { return snap.classOf(id); }
    @Override public long getUsedHeapSize() { return snap.getHeapSize(id); }
    @Override public long getRetainedHeapSize() { return snap.getRetainedHeapSize(id); }
    @Override public GCRootInfo[] getGCRootInfo() { return snap.getGCRootInfo(id); }
    @Override public ISnapshot getSnapshot() { return snap; }

    @Override public String getTechnicalName() {
        IClass c = getClazz();
        return (c == null ? "?" : c.getName()) + " @ 0x" + Long.toHexString(getObjectAddress());
    }

    @Override public String getDisplayName() {
        String s = getClassSpecificName();
        return s == null ? getTechnicalName() : getTechnicalName() + "  " + s;
    }

    @Override public Object resolveValue(String path) {
        Object cur = this;
        for (String part : path.split("\\.")) {
            if (!(cur instanceof HeapObject o)) return null;
            cur = o.field(part);
        }
        return cur;
    }

    /** A Field's value: an ObjectReference (null for 0) or the boxed primitive. */
    Object fieldValue(int type, long v) { return type != 2 ? HprofFile.box(type, v) : v == 0 ? null : new ObjectReference(snap, v); }

    /** A resolved value: the IObject (null for 0) or the boxed primitive. */
    Object resolved(int type, long v) { return type == 2 ? snap.objectAt(v) : HprofFile.box(type, v); }

    void checkSlice(int offset, int length, int total) {
        if (offset < 0 || length < 0 || offset + length > total)
            throw new IndexOutOfBoundsException("slice " + offset + "+" + length + " of an array of " + total);
    }

    /** A list starting with the object's class as "<class>". */
    List<NamedReference> refsWithClass() {
        List<NamedReference> refs = new ArrayList<>();
        IClass c = getClazz();
        if (c != null) refs.add(new NamedReference(snap, c.getObjectAddress(), "<class>"));
        return refs;
    }

    @Override public String getClassSpecificName() {
        HeapClass c = (HeapClass) getClazz();
        if (c == null || this instanceof HeapClass) return null;
        switch (c.getName()) {
            case "java.lang.String": return stringValue();
            case "java.lang.Integer": case "java.lang.Long": case "java.lang.Short": case "java.lang.Byte":
            case "java.lang.Character": case "java.lang.Boolean": case "java.lang.Float": case "java.lang.Double":
                Object v = field("value");
                return v == null ? null : String.valueOf(v);
            case "java.lang.StackTraceElement": return stackTraceElement();
            default:
                for (HeapClass k = c; k != null; k = (HeapClass) k.getSuperClass())
                    if (k.getName().equals("java.lang.Thread")) return text(field("name"));
                return null;
        }
    }

    private String stringValue() {
        Object v = field("value");
        if (!(v instanceof HeapPrimitiveArray a)) return null;
        if (a.type != 8) return text(a); // JDK 8: char[]
        // JDK 9+: byte[] with coder 0 (Latin-1) or 1 (UTF-16, in the byte order of x86 HotSpot)
        boolean utf16 = field("coder") instanceof Byte b && b == 1;
        byte[] bytes = (byte[]) a.getValueArray(0, Math.min(a.getLength(), utf16 ? 2 * MAX_TEXT : MAX_TEXT));
        return new String(bytes, utf16 ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
    }

    /** A String's text or a char[]'s characters; null otherwise. */
    private static String text(Object v) {
        if (v instanceof HeapPrimitiveArray a && a.type == 5) return new String((char[]) a.getValueArray(0, Math.min(a.getLength(), MAX_TEXT)));
        return v instanceof HeapObject o ? o.getClassSpecificName() : null;
    }

    private String stackTraceElement() {
        String cls = text(field("declaringClass")), method = text(field("methodName")), file = text(field("fileName"));
        int line = field("lineNumber") instanceof Integer i ? i : -1;
        String where = line == -2 ? "Native Method" : file == null ? "Unknown Source" : line >= 0 ? file + ":" + line : file;
        return cls + "." + method + "(" + where + ")";
    }

    @Override public boolean equals(Object o) { return o instanceof HeapObject h && h.snap == snap && h.id == id; }
    @Override public int hashCode() { return id; }
}
