// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.snapshot.model;

/** One frame of a thread stack. */
public interface IStackFrame {
    /** "at pkg.Cls.method(sig) (File.java:12)". */
    String getText();
    /** Objects that the frame holds as locals (java-frame roots). */
    int[] getLocalObjectsIds();
}
