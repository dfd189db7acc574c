// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.snapshot.model;

/** An array of references; elements are addresses, 0 for null. */
public interface IObjectArray extends IObject {
    int getLength();
    long[] getReferenceArray();
    long[] getReferenceArray(int offset, int length);
}
