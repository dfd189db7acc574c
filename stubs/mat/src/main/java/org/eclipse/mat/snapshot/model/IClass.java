// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.snapshot.model;

import java.util.List;

/** A class of the heap; itself an object. */
public interface IClass extends IObject {
    String getName();
    int[] getObjectIds();
    int getNumberOfObjects();
    IClass getSuperClass();
    List<Field> getStaticFields();
}
