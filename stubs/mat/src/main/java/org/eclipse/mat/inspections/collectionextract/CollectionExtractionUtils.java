// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.inspections.collectionextract;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.IInstance;
import org.eclipse.mat.snapshot.model.IObject;
import org.eclipse.mat.snapshot.model.IObjectArray;

/** Extractors by class (or nearest known superclass), reading the JDK's own fields: HashMap, LinkedHashMap,
 *  HashSet, Hashtable, Properties, ConcurrentHashMap, IdentityHashMap, ArrayList, CopyOnWriteArrayList. */
public final class CollectionExtractionUtils {
    private static final IMapExtractor HASHTABLE = new HashExtractor("value", "count"), CONCURRENT = new HashExtractor("val", null);
    private static final Map<String, ICollectionExtractor> BY_CLASS = Map.of(
        "java.util.HashMap", new HashExtractor("value", "size"),
        "java.util.Hashtable", HASHTABLE,
        "java.util.Properties", new PropertiesExtractor(),
        "java.util.concurrent.ConcurrentHashMap", CONCURRENT,
        "java.util.IdentityHashMap", new IdentityExtractor(),
        "java.util.HashSet", new SetExtractor(),
        "java.util.ArrayList", new ListExtractor("elementData", "size"),
        "java.util.concurrent.CopyOnWriteArrayList", new ListExtractor("array", null));

    private CollectionExtractionUtils() {}

    /** The extractor for the object's class or its nearest known superclass; null when there is none. */
    public static ICollectionExtractor findCollectionExtractor(IObject collection) {
        if (!(collection instanceof IInstance)) return null;
        for (IClass c = collection.getClazz(); c != null; c = c.getSuperClass())
            if (BY_CLASS.containsKey(c.getName())) return BY_CLASS.get(c.getName());
        return null;
    }

    /** The entries of a map; null when the object is no known map. */
    public static ExtractedMap extractMap(IObject map) {
        return findCollectionExtractor(map) instanceof IMapExtractor e ? new ExtractedMap(map, e) : null;
    }

    /** The elements of a list or set; null when the object is no known list or set. */
    public static ExtractedCollection extractList(IObject list) {
        ICollectionExtractor e = findCollectionExtractor(list);
        return e == null || e instanceof IMapExtractor ? null : new ExtractedCollection(list, e);
    }

    private static IObject ref(IObject o, String field) {
        return o != null && o.resolveValue(field) instanceof IObject v ? v : null;
    }

    private static Integer integer(IObject o, String field) {
        return field != null && o.resolveValue(field) instanceof Integer i ? i : null;
    }

    /** The non-null elements of an array field, at most limit of them. */
    private static List<IObject> elements(IObject o, String field, int step, Integer limit) {
        List<IObject> out = new ArrayList<>();
        if (!(ref(o, field) instanceof IObjectArray a)) return out;
        ISnapshot s = o.getSnapshot();
        long[] refs = a.getReferenceArray();
        for (int i = 0; i < Math.min(refs.length, limit == null ? refs.length : limit); i += step)
            out.add(refs[i] == 0 ? null : s.getObject(s.mapAddressToId(refs[i])));
        return out;
    }

    private static Iterator<Map.Entry<IObject, IObject>> pairs(List<IObject> keys, List<IObject> values) {
        List<Map.Entry<IObject, IObject>> out = new ArrayList<>();
        for (int i = 0; i < keys.size(); i++) out.add(new SimpleImmutableEntry<>(keys.get(i), values.get(i)));
        return out.iterator();
    }

    /** HashMap, Hashtable, ConcurrentHashMap: a "table" of nodes chained by "next"; a ConcurrentHashMap tree
     *  bin chains its nodes from "first"; its forwarding and reservation nodes (hash < 0) are no entries. */
    private static final class HashExtractor implements IMapExtractor {
        private final String value, size;

        HashExtractor(String value, String size) {
            this.value = value;
            this.size = size;
        }

        List<IObject> nodes(IObject map) {
            List<IObject> out = new ArrayList<>();
            for (IObject node : elements(map, "table", 1, null)) {
                if (node != null && ref(node, "key") == null && ref(node, "first") != null) node = ref(node, "first");
                for (int guard = 0; node != null && guard < 10_000_000; node = ref(node, "next"), guard++)
                    if (ref(node, "key") != null || node.resolveValue("hash") instanceof Integer h && h >= 0) out.add(node);
            }
            return out;
        }

        @Override public int[] extractEntryIds(IObject map) { return nodes(map).stream().mapToInt(IObject::getObjectId).toArray(); }
        @Override public Integer getSize(IObject map) { return integer(map, size) != null ? integer(map, size) : nodes(map).size(); }

        @Override public Iterator<Map.Entry<IObject, IObject>> extractMapEntries(IObject map) {
            List<IObject> nodes = nodes(map);
            return pairs(nodes.stream().map(n -> ref(n, "key")).toList(), nodes.stream().map(n -> ref(n, value)).toList());
        }
    }

    /** Properties: its ConcurrentHashMap "map" (JDK 9+), else its own Hashtable. */
    private static final class PropertiesExtractor implements IMapExtractor {
        private IMapExtractor of(IObject p) { return ref(p, "map") != null ? CONCURRENT : HASHTABLE; }
        private IObject target(IObject p) { return ref(p, "map") != null ? ref(p, "map") : p; }
        @Override public int[] extractEntryIds(IObject p) { return of(p).extractEntryIds(target(p)); }
        @Override public Integer getSize(IObject p) { return of(p).getSize(target(p)); }
        @Override public Iterator<Map.Entry<IObject, IObject>> extractMapEntries(IObject p) { return of(p).extractMapEntries(target(p)); }
    }

    /** IdentityHashMap: keys and values alternate in "table", the key NULL_KEY standing for null. Entry ids are the keys. */
    private static final class IdentityExtractor implements IMapExtractor {
        private List<IObject> keys(IObject map) {
            List<IObject> keys = elements(map, "table", 2, null);
            keys.removeIf(k -> k == null);
            return keys;
        }

        @Override public int[] extractEntryIds(IObject map) { return keys(map).stream().mapToInt(IObject::getObjectId).toArray(); }
        @Override public Integer getSize(IObject map) { return integer(map, "size") != null ? integer(map, "size") : keys(map).size(); }

        @Override public Iterator<Map.Entry<IObject, IObject>> extractMapEntries(IObject map) {
            List<IObject> table = elements(map, "table", 1, null), keys = new ArrayList<>(), values = new ArrayList<>();
            IObject nullKey = ref(map.getClazz(), "NULL_KEY");
            for (int i = 0; i + 1 < table.size(); i += 2) {
                if (table.get(i) == null) continue;
                keys.add(table.get(i).equals(nullKey) ? null : table.get(i));
                values.add(table.get(i + 1));
            }
            return pairs(keys, values);
        }
    }

    /** HashSet and LinkedHashSet: the keys of the backing "map". */
    private static final class SetExtractor implements ICollectionExtractor {
        @Override public int[] extractEntryIds(IObject set) {
            IObject map = ref(set, "map");
            List<Integer> ids = new ArrayList<>();
            if (findCollectionExtractor(map) instanceof IMapExtractor e)
                e.extractMapEntries(map).forEachRemaining(en -> { if (en.getKey() != null) ids.add(en.getKey().getObjectId()); });
            return ids.stream().mapToInt(Integer::intValue).toArray();
        }

        @Override public Integer getSize(IObject set) {
            ICollectionExtractor e = findCollectionExtractor(ref(set, "map"));
            return e == null ? null : e.getSize(ref(set, "map"));
        }
    }

    /** ArrayList and CopyOnWriteArrayList: the non-null slots of an array, up to a size field when there is one. */
    private static final class ListExtractor implements ICollectionExtractor {
        private final String array, size;

        ListExtractor(String array, String size) {
            this.array = array;
            this.size = size;
        }

        @Override public int[] extractEntryIds(IObject list) {
            return elements(list, array, 1, integer(list, size)).stream().filter(o -> o != null).mapToInt(IObject::getObjectId).toArray();
        }

        @Override public Integer getSize(IObject list) {
            return integer(list, size) != null ? integer(list, size) : elements(list, array, 1, null).size();
        }
    }
}
