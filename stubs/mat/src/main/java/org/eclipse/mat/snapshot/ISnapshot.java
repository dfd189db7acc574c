// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.snapshot;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.mat.snapshot.model.GCRootInfo;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.IObject;
import org.eclipse.mat.snapshot.model.IThreadStack;
import org.eclipse.mat.util.IProgressListener;

/** An opened heap dump: objects by dense int id. */
public interface ISnapshot {
    SnapshotInfo getSnapshotInfo();
    Histogram getHistogram(IProgressListener listener);
    Histogram getHistogram(int[] objectIds, IProgressListener listener);
    IObject getObject(int objectId);
    int[] getInboundRefererIds(int objectId);
    /** Objects the given one immediately dominates; -1 is the synthetic root over the GC roots. */
    int[] getImmediateDominatedIds(int objectId);
    long getRetainedHeapSize(int objectId);
    long getHeapSize(int objectId);
    /** Classes of that name; with includeSubClasses their subclasses too. Null when none. */
    Collection<IClass> getClassesByName(String name, boolean includeSubClasses);
    /** The stack of a thread object, or null. */
    IThreadStack getThreadStack(int objectId);
    IPathsFromGCRootsComputer getPathsFromGCRoots(int objectId, Map<IClass, Set<String>> excludeMap);
    /** Throws IllegalArgumentException for an address that is no object. */
    int mapAddressToId(long objectAddress);
    long mapIdToAddress(int objectId);
    /** The GC root records of an object, or null when it is no GC root. */
    GCRootInfo[] getGCRootInfo(int objectId);
}
