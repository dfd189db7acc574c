// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.query;

/** The heap object a result row stands for. */
public interface IContextObject {
    int getObjectId();
}
