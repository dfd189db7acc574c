// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.inspections.collectionextract;

import org.eclipse.mat.snapshot.model.IObject;

/** Reads the entries of one kind of collection from the heap. */
public interface ICollectionExtractor {
    /** The ids of the entries: the elements of a list or set, the entry objects of a map. */
    int[] extractEntryIds(IObject collection);

    /** The number of entries, or null when unknown. */
    Integer getSize(IObject collection);
}
