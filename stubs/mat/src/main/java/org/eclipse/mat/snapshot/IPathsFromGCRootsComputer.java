// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.snapshot;

/** Yields the paths from the GC roots to one object, shortest first. */
public interface IPathsFromGCRootsComputer {
    /** The next path as [object, ..., gc root], a new one each call; null when none is left. */
    int[] getNextShortestPath();
}
