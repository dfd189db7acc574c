// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.inspections.collectionextract;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.mat.snapshot.model.IObject;

/** Reads the key/value pairs of one kind of map from the heap; a null key or value is null. */
public interface IMapExtractor extends ICollectionExtractor {
    Iterator<Map.Entry<IObject, IObject>> extractMapEntries(IObject map);
}
