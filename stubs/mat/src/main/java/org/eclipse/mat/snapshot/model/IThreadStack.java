// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.snapshot.model;

/** The stack of one thread. */
public interface IThreadStack {
    /** In stack order, the innermost frame first. */
    IStackFrame[] getStackFrames();
}
