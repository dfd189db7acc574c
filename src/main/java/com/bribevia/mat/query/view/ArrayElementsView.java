/*
 * Pages through the reference slots of an object array in a heap snapshot and returns them as JSON
 * rows. elements checks that the id names an object array, clips the requested window to the array
 * length and reads the raw addresses for that window. Each address is mapped to a snapshot id and
 * rendered by renderRef, or becomes an isNull row.
 */
package com.bribevia.mat.query.view;

import com.bribevia.mat.query.model.Json;

import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.model.IObject;
import org.eclipse.mat.snapshot.model.IObjectArray;

/**
 * 元素直查：对象数组(如 Object[]/T[])的元素 -> 引用(id/对象名)。
 * 对 IObjectArray.getReferenceArray 分页，引用经 mapAddressToId 转可跳转 id。
 */
public final class ArrayElementsView {

    private ArrayElementsView() {
    }

    public static String elements(ISnapshot s, int objectId, int top, int offset) throws Exception {
        IObject o = s.getObject(objectId);
        if (o == null)
            return Json.obj().kv("error", "object not found: " + objectId).endObj();
        if (!(o instanceof IObjectArray oa)) {
            return Json.obj().kv("error", "object " + objectId + " is not an object array (" + o.getClazz().getName() + ")").endObj();
        }
        int total = oa.getLength();
        // Both bounds are clipped to the length, so an offset past the end gives an empty window;
        // e.g. length 10, offset 8, top 5 gives from 8, to 10, two rows.
        int from = Math.min(offset, total);
        int to = Math.min(offset + top, total);
        long[] ids = oa.getReferenceArray(from, to - from);
        Json rows = Json.arr();
        for (long addr : ids) {
            // A zero address is an empty slot and is emitted as an isNull row, so row positions
            // still line up with array indexes.
            if (addr <= 0) {
                rows.item(Json.obj().kv("isNull", true).endObj());
                continue;
            }
            int id = s.mapAddressToId(addr);
            // An address that maps to a negative id is reported the same way as an empty slot.
            if (id < 0)
                rows.item(Json.obj().kv("isNull", true).endObj());
            else
                rows.item(renderRef(s, id));
        }
        Json out = Json.obj().kv("kind", "array-elements").kv("objectId", objectId).kv("totalRows", total)
                .kv("returned", to - from).raw("rows", rows.endArr());
        // The cursor is the next offset to request, and it appears only while slots remain after
        // this window.
        if (to < total) out.kv("cursor", "offset:" + to);
        return out.endObj();
    }

    private static String renderRef(ISnapshot s, int id) {
        try {
            IObject child = s.getObject(id);
            return Json.obj()
                    .kv("objectId", id)
                    .kv("label", ObjectRows.safeDisplayName(child))
                    .kv("className", child.getClazz() != null ? child.getClazz().getName() : "?")
                    .kv("address", "0x" + Long.toHexString(child.getObjectAddress()))
                    .endObj();
        } catch (Throwable t) {
            // If the child cannot be read, the row still carries the id, with a generic label and
            // no address.
            return Json.obj().kv("objectId", id).kv("label", "object #" + id).kv("className", "?").endObj();
        }
    }
}
