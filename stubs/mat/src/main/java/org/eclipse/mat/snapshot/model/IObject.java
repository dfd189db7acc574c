// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.snapshot.model;

import java.util.List;

import org.eclipse.mat.snapshot.ISnapshot;

/** One object of the heap: an instance, an array or a class. */
public interface IObject {
    int getObjectId();
    long getObjectAddress();
    IClass getClazz();
    long getUsedHeapSize();
    long getRetainedHeapSize();
    /** Technical name, plus two spaces and the class-specific name when there is one. */
    String getDisplayName();
    /** "cls @ 0xaddr". */
    String getTechnicalName();
    /** A readable value (a String's text, a boxed value, a thread name), or null. */
    String getClassSpecificName();
    List<NamedReference> getOutboundReferences();
    GCRootInfo[] getGCRootInfo();
    /** Follows fields by name, "a.b.c": an IObject for a reference (null for null), a boxed primitive, or null. */
    Object resolveValue(String field);
    ISnapshot getSnapshot();
}
