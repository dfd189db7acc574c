// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.hprof;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.mat.snapshot.model.Field;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.NamedReference;

/** A class of the dump: its layout, its statics, and the IClass view of it. */
final class HeapClass extends HeapObject implements IClass {
    final long addr, superAddr, loaderAddr;
    final String name;
    int superId = -1, loaderId = -1;
    /** Own instance fields, as the CLASS DUMP lists them. */
    final String[] ownNames, staticNames;
    final byte[] ownTypes, staticTypes;
    final long[] staticValues;
    /** All instance fields in INSTANCE DUMP order (own first, then the superclasses'), with their offsets. */
    String[] names;
    byte[] types;
    int[] offsets;

    HeapClass(HprofSnapshot snap, long addr, String name, long superAddr, long loaderAddr, String[] staticNames, byte[] staticTypes,
              long[] staticValues, String[] ownNames, byte[] ownTypes) {
        super(snap, -1);
        this.addr = addr;
        this.name = name;
        this.superAddr = superAddr;
        this.loaderAddr = loaderAddr;
        this.staticNames = staticNames;
        this.staticTypes = staticTypes;
        this.staticValues = staticValues;
        this.ownNames = ownNames;
        this.ownTypes = ownTypes;
    }

    @Override public String getName() { return name; }
    @Override public int[] getObjectIds() { return snap.instancesOf(id); }
    @Override public int getNumberOfObjects() { return snap.instanceCount(id); }
    @Override public IClass getSuperClass() { return superId < 0 ? null : (IClass) snap.getObject(superId); }

    @Override public String getTechnicalName() { return "class " + name + " @ 0x" + Long.toHexString(addr); }

    @Override public List<Field> getStaticFields() {
        List<Field> fs = new ArrayList<>();
        for (int i = 0; i < staticNames.length; i++) fs.add(new Field(staticNames[i], staticTypes[i], fieldValue(staticTypes[i], staticValues[i])));
        return fs;
    }

    @Override Object field(String fieldName) {
        for (int i = 0; i < staticNames.length; i++)
            if (staticNames[i].equals(fieldName)) return resolved(staticTypes[i], staticValues[i]);
        return null;
    }

    @Override public List<NamedReference> getOutboundReferences() {
        List<NamedReference> refs = refsWithClass();
        if (superId >= 0) refs.add(new NamedReference(snap, superAddr, "<super>"));
        if (loaderId >= 0) refs.add(new NamedReference(snap, loaderAddr, "<classloader>"));
        for (int i = 0; i < staticNames.length; i++)
            if (staticTypes[i] == 2 && staticValues[i] != 0) refs.add(new NamedReference(snap, staticValues[i], staticNames[i]));
        return refs;
    }
}
