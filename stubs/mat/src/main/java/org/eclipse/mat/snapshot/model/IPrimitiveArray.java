// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.snapshot.model;

/** An array of primitives. */
public interface IPrimitiveArray extends IObject {
    int getLength();
    /** The element boxed. */
    Object getValueAt(int index);
    /** byte.class, char.class, ... */
    Class<?> getComponentType();
    /** A primitive array (byte[], char[], ...) of the elements asked for. */
    Object getValueArray(int offset, int length);
}
