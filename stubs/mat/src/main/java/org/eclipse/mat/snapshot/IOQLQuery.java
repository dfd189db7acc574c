// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.snapshot;

import org.eclipse.mat.util.IProgressListener;

/** A parsed OQL query. */
public interface IOQLQuery {
    /** int[] of object ids for SELECT *, an IResultTable for column queries. */
    Object execute(ISnapshot snapshot, IProgressListener listener);
}
