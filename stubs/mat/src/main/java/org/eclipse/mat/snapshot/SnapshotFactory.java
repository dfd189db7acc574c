// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.snapshot;

import java.io.File;
import java.util.Map;

import org.eclipse.mat.hprof.HprofSnapshot;
import org.eclipse.mat.oql.OQLQueryImpl;
import org.eclipse.mat.util.IProgressListener;

/** Opens heap dumps and parses OQL. */
public final class SnapshotFactory {
    private SnapshotFactory() {}

    /** Reads a binary HPROF dump; a file that is not one gives an exception with a message. args are not used. */
    public static ISnapshot openSnapshot(File file, Map<String, String> args, IProgressListener listener) throws Exception {
        return HprofSnapshot.open(file, listener);
    }

    public static void dispose(ISnapshot snapshot) {
        if (snapshot instanceof HprofSnapshot h) h.dispose();
    }

    /** Parses an OQL query; one it cannot read throws IllegalArgumentException with a message. */
    public static IOQLQuery createQuery(String queryString) {
        return new OQLQueryImpl(queryString);
    }
}
