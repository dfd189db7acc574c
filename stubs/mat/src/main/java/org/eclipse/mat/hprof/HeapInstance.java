// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.hprof;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.mat.snapshot.model.Field;
import org.eclipse.mat.snapshot.model.IInstance;
import org.eclipse.mat.snapshot.model.NamedReference;

/** A plain instance; its field values are read from the dump when asked for. */
final class HeapInstance extends HeapObject implements IInstance {
    HeapInstance(HprofSnapshot snap, int id) { super(snap, id); }

    private HeapClass layout() { return (HeapClass) getClazz(); }

    private long raw(HeapClass c, int i) {
        long v = snap.file.raw(snap.dataOffset(id) + c.offsets[i], c.types[i]);
        return c.types[i] == 2 ? snap.live(v) : v;
    }

    @Override public List<Field> getFields() {
        HeapClass c = layout();
        List<Field> fs = new ArrayList<>();
        for (int i = 0; c != null && i < c.names.length; i++) fs.add(new Field(c.names[i], c.types[i], fieldValue(c.types[i], raw(c, i))));
        return fs;
    }

    @Override Object field(String name) {
        HeapClass c = layout();
        for (int i = 0; c != null && i < c.names.length; i++)
            if (c.names[i].equals(name)) return resolved(c.types[i], raw(c, i));
        return null;
    }

    @Override public List<NamedReference> getOutboundReferences() {
        List<NamedReference> refs = refsWithClass();
        HeapClass c = layout();
        for (int i = 0; c != null && i < c.names.length; i++) {
            if (c.types[i] != 2) continue;
            long v = raw(c, i);
            if (v != 0) refs.add(new NamedReference(snap, v, c.names[i]));
        }
        return refs;
    }
}
