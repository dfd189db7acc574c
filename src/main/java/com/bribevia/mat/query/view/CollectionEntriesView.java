/*
 * Lists the entries of a collection or map object from a snapshot, one page at a time. entries
 * asks the collection extraction utilities for an extractor and fails with an error object when
 * none is found. Map extractors yield key/value object pairs rendered by renderObj. Other
 * extractors yield entry ids rendered by renderRef. Map iteration stops counting at MAX, so
 * totalRows for a map can be a lower bound, marked by truncated.
 */
package com.bribevia.mat.query.view;

import com.bribevia.mat.query.model.Json;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.mat.inspections.collectionextract.CollectionExtractionUtils;
import org.eclipse.mat.inspections.collectionextract.ICollectionExtractor;
import org.eclipse.mat.inspections.collectionextract.IMapExtractor;
import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.model.IObject;

/**
 * 集合/Map 条目展开。
 * 对 Map 用 IMapExtractor#extractMapEntries 取 key/value，对其他集合用 ICollectionExtractor#extractEntryIds；
 * 再对每个条目 getObject 取 label。仅当能找到集合提取器时才返回条目。
 */
public final class CollectionEntriesView {

    /**
     * Cap on how many map entries are walked per call; past it totalRows stops growing.
     */
    private static final int MAX = 50000;

    private CollectionEntriesView() {
    }

    public static String entries(ISnapshot s, int objectId, int top, int offset) throws Exception {
        IObject o = s.getObject(objectId);
        if (o == null) return Json.obj().kv("error", "object not found: " + objectId).endObj();
        ICollectionExtractor ext;
        // A failing lookup is treated like a missing extractor, so the caller gets the error
        // object instead of an exception.
        try {
            ext = CollectionExtractionUtils.findCollectionExtractor(o);
        } catch (Throwable t) {
            ext = null;
        }
        if (ext == null)
            return Json.obj().kv("error", "no collection extractor for " + (o.getClazz() != null ? o.getClazz().getName() : "?")).endObj();

        boolean isMap = ext instanceof IMapExtractor;
        Json rows = Json.arr();
        int total = 0;
        boolean truncated = false;
        if (!isMap) {
            int[] ids;
            try {
                ids = ext.extractEntryIds(o);
            } catch (Throwable t) {
                // A failed extraction yields no ids, so the response reports zero rows rather than
                // an error.
                ids = new int[0];
            }
            total = ids.length;
            int from = Math.min(offset, total), to = Math.min(offset + top, total);
            for (int i = from; i < to; i++) {
                int id = ids[i];
                // A negative id marks a null entry and is emitted as an isNull row.
                rows.item(id >= 0 ? renderRef(s, id) : Json.obj().kv("isNull", true).endObj());
            }
            // All ids are already in memory and all are counted, so here the flag only reports
            // that the size exceeds MAX.
            truncated = total > MAX;
        } else {
            IMapExtractor me = (IMapExtractor) ext;
            Iterator<Map.Entry<IObject, IObject>> it = me.extractMapEntries(o);
            int idx = 0;
            // The iterator always starts from the first entry, so entries before offset are
            // consumed but not rendered; only indexes in [offset, offset + top) produce rows.
            while (it.hasNext() && idx < MAX) {
                Map.Entry<IObject, IObject> e = it.next();
                if (idx >= offset && idx < offset + top) {
                    rows.item(Json.obj()
                            .raw("key", renderObj(e.getKey()))
                            .raw("value", renderObj(e.getValue()))
                            .endObj());
                }
                idx++;
            }
            total = idx;
            // The truncated flag is set only when the cap was hit and the iterator still had
            // entries left.
            truncated = idx >= MAX && it.hasNext();
        }
        Json out = Json.obj().kv("kind", isMap ? "map-entries" : "collection-entries").kv("objectId", objectId)
                .kv("totalRows", total).kv("returned", Math.max(0, Math.min(top, total - Math.max(offset, 0))))
                .raw("rows", rows.endArr());
        // The cursor points at the next page and is present only when entries remain after this
        // page.
        if (offset + top < total) out.kv("cursor", "offset:" + Math.min(offset + top, total));
        if (truncated) out.kv("truncated", true);
        return out.endObj();
    }

    private static String renderObj(IObject o) {
        if (o == null) return Json.obj().kv("isNull", true).endObj();
        try {
            return Json.obj().kv("objectId", o.getObjectId()).kv("label", ObjectRows.safeDisplayName(o))
                    .kv("className", o.getClazz() != null ? o.getClazz().getName() : "?")
                    .kv("address", "0x" + Long.toHexString(o.getObjectAddress())).endObj();
        } catch (Throwable t) {
            // A key or value that cannot be rendered shows as null, not as an error.
            return Json.obj().kv("isNull", true).endObj();
        }
    }

    private static String renderRef(ISnapshot s, int id) {
        try {
            IObject child = s.getObject(id);
            return Json.obj().kv("objectId", id).kv("label", ObjectRows.safeDisplayName(child))
                    .kv("className", child.getClazz() != null ? child.getClazz().getName() : "?")
                    .kv("address", "0x" + Long.toHexString(child.getObjectAddress())).endObj();
        } catch (Throwable t) {
            // If the entry object cannot be read, the row keeps its id with a generic label and no
            // address.
            return Json.obj().kv("objectId", id).kv("label", "object #" + id).kv("className", "?").endObj();
        }
    }
}
