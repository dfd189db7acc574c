// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.inspections.collectionextract;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.mat.snapshot.model.IObject;

/** The key/value pairs of a map of the heap. */
public class ExtractedMap implements Iterable<Map.Entry<IObject, IObject>> {
    private final IObject map;
    private final IMapExtractor extractor;

    public ExtractedMap(IObject map, IMapExtractor extractor) {
        this.map = map;
        this.extractor = extractor;
    }

    @Override public Iterator<Map.Entry<IObject, IObject>> iterator() { return extractor.extractMapEntries(map); }
}
