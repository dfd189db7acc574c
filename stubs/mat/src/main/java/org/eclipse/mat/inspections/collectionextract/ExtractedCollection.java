// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.inspections.collectionextract;

import java.util.Arrays;
import java.util.Iterator;

import org.eclipse.mat.snapshot.model.IObject;

/** The elements of a list or set of the heap, in order. */
public class ExtractedCollection implements Iterable<IObject> {
    private final IObject collection;
    private final ICollectionExtractor extractor;

    public ExtractedCollection(IObject collection, ICollectionExtractor extractor) {
        this.collection = collection;
        this.extractor = extractor;
    }

    @Override public Iterator<IObject> iterator() {
        return Arrays.stream(extractor.extractEntryIds(collection)).mapToObj(collection.getSnapshot()::getObject).iterator();
    }
}
