/*
 * Builds one JSON object describing a single heap object in an MAT snapshot, for drill-down
 * display. detail looks the object up by id and writes the common facts: type, address, shallow
 * and retained size, and GC-root flag. It then branches on whether the object is a class, an
 * instance, a primitive array or an object array, and finally appends outbound references and
 * inbound referers. Private helpers turn field and reference values into short readable strings.
 * Lists are capped at 100 array elements or 50 references and report their full total plus a
 * truncated flag, and failures in optional lookups are swallowed so one bad field does not stop
 * the response.
 */
package com.bribevia.mat.query.view;

import com.bribevia.mat.query.model.Json;

import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.mat.inspections.collectionextract.CollectionExtractionUtils;
import org.eclipse.mat.inspections.collectionextract.ICollectionExtractor;
import org.eclipse.mat.inspections.collectionextract.IMapExtractor;
import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.model.Field;
import org.eclipse.mat.snapshot.model.GCRootInfo;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.IInstance;
import org.eclipse.mat.snapshot.model.IObject;
import org.eclipse.mat.snapshot.model.IObjectArray;
import org.eclipse.mat.snapshot.model.IPrimitiveArray;
import org.eclipse.mat.snapshot.model.NamedReference;
import org.eclipse.mat.snapshot.model.ObjectReference;

/** Object drill-down: type/id/size/retained, scalar+object fields, outbound refs, inbound referers. */
public final class ObjectView {
    private ObjectView() {}
    private static final int REF_LIMIT = 50;

    /**
     * Throws whatever ISnapshot.getObject or getInboundRefererIds throw. The optional parts
     * (class-specific value, superclass, static fields, collection flags) are each guarded
     * separately, so a failure there only drops that key.
     */
    public static String detail(ISnapshot snapshot, int objectId) throws Exception {
        IObject o = snapshot.getObject(objectId);
        Json j = Json.obj()
            .kv("objectId", objectId)
            .kv("label", ObjectRows.safeDisplayName(o))
            .kv("type", o.getClazz() != null ? o.getClazz().getName() : "?")
            .kv("address", "0x" + Long.toHexString(o.getObjectAddress()))
            .kv("shallowBytes", o.getUsedHeapSize()).kv("shallow", Json.humanBytes(o.getUsedHeapSize()))
            .kv("retainedBytes", o.getRetainedHeapSize()).kv("retained", Json.humanBytes(o.getRetainedHeapSize()))
            .kv("gcRoot", isGcRoot(o));
        // human-readable rendering via MAT's class-specific name, cut at 4096 chars; best-effort
        try { String sv = o.getClassSpecificName();
              if (sv != null && !sv.isEmpty()) j.kv("value", sv.length() > 4096 ? sv.substring(0, 4096) + "…" : sv); }
        catch (Throwable ignored) {}

        if (o instanceof IClass clazz) {
            j.kv("kind", "class");
            j.kv("instances", clazz.getNumberOfObjects());
            try { IClass sup = clazz.getSuperClass();
                  if (sup != null) j.kv("superclass", sup.getName()); } catch (Throwable ignored) {}
            j.raw("staticFields", renderFieldList(clazz.getStaticFields()));
        } else if (o instanceof IInstance inst) {
            j.kv("kind", "instance");
            j.raw("fields", renderFieldList(inst.getFields()));
            // 静态字段也列出来
            try { IClass c = inst.getClazz(); if (c != null) j.raw("staticFields", renderFieldList(c.getStaticFields())); }
            catch (Throwable ignored) {}
            // Collection and Map detection is only tried for plain instances, never for classes or
            // arrays.
            markCollectionFlags(o, j);
        } else if (o instanceof IPrimitiveArray pa) {
            j.kv("kind", "primitiveArray");
            j.kv("length", pa.getLength());
            j.raw("elements", renderPrimitiveArray(pa));
            // byte[]: 直接给解码字符串（可打印 ASCII, 其余字节显示为 '.'）
            if (isByteArray(pa)) {
                // Byte arrays get a second, printable rendering capped at 200 chars and escaped
                // for JSON string content. An array holding only zero bytes yields null here, so
                // no value is added.
                String decoded = resolveByteArray(pa);
                if (decoded != null) {
                    String s = decoded.length() > 200 ? decoded.substring(0, 200) + "…" : decoded;
                    j.kv("value", "\"" + esc(s) + "\"");
                }
            }
        } else if (o instanceof IObjectArray oa) {
            j.kv("kind", "objectArray");
            j.kv("length", oa.getLength());
            // 懒加载: 不 render 元素, 只标记是否有元素
            j.kv("hasArrayElements", oa.getLength() > 0);
        }

        j.raw("outbound", renderOutbound(o));
        j.raw("inbound", renderInbound(snapshot, objectId));
        return j.endObj();
    }

    /**
     * A null list renders as an empty JSON array instead of failing.
     */
    private static String renderFieldList(List<Field> fs) {
        Json arr = Json.arr();
        if (fs != null) for (Field f : fs) arr.item(renderField(f));
        return arr.endArr();
    }

    private static String renderPrimitiveArray(IPrimitiveArray pa) {
        // Only the first 100 elements are rendered; e.g. an int[] of length 250 gives 100 items,
        // total 250, truncated true. Each element is stringified and quoted, so numbers appear as
        // JSON strings.
        int n = Math.min(pa.getLength(), 100);
        Json arr = Json.arr();
        for (int i = 0; i < n; i++) {
            Object v = pa.getValueAt(i);
            arr.item("\"" + esc(String.valueOf(v)) + "\"");
        }
        return Json.obj().raw("items", arr.endArr()).kv("total", pa.getLength()).kv("truncated", n < pa.getLength()).endObj();
    }

    private static String esc(String s) {
        if (s == null) return "";
        // Backslash is replaced first, so the backslashes added by the later replacements are not
        // doubled again. Any other control character gets a four-digit hex escape.
        String e = s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
        return Pattern.compile("[\\x00-\\x1f]").matcher(e)
                .replaceAll(m -> String.format("\\\\u%04x", (int) m.group().charAt(0)));
    }

    /**
     * References are marked isRef and get the target's class name and a resolved value. refId
     * stays -1 and is omitted when the id lookup fails. Other values go through formatPrimitive.
     * targetClass is always written, as an empty string when unknown.
     */
    private static String renderField(Field f) {
        Object v = f.getValue();
        boolean isRef = false; int refId = -1; String targetClass = null; String valStr;
        if (v instanceof ObjectReference objRef) {
            isRef = true;
            try { refId = objRef.getObjectId(); } catch (Exception ignored) {}
            // 解引用目标对象: 若是 String/byte[]/其他可读对象, 把内容填进 value, 前端不必再点开
            IObject target = null;
            try { target = objRef.getObject(); } catch (Throwable ignored) {}
            if (target != null && target.getClazz() != null) targetClass = target.getClazz().getName();
            valStr = resolveRefValue(objRef, target);
        } else {
            valStr = formatPrimitive(f, v);
        }
        Json obj = Json.obj().kv("name", f.getName()).kv("type", fieldType(f)).kv("value", valStr)
            .kv("isRef", isRef).kv("targetClass", targetClass == null ? "" : targetClass);
        if (isRef && refId >= 0) obj.kv("refId", refId);
        return obj.endObj();
    }

    /** 对 ObjectReference 字段值: 尝试解析目标对象的可读内容. 先用类特定名称, 再试 byte[] 的 ASCII 解码, 否则返引用本身的 toString. */
    private static String resolveRefValue(ObjectReference or, IObject target) {
        if (target != null) {
            // 优先用 MAT 的类特定名称 (如 String 的内容)
            String semantic = target.getClassSpecificName();
            if (semantic != null && !semantic.isEmpty()) {
                String s = semantic.length() > 200 ? semantic.substring(0, 200) + "…" : semantic;
                return "\"" + s + "\"";
            }
            if (target instanceof IPrimitiveArray pa && isByteArray(pa)) {
                String decoded = resolveByteArray(pa);
                if (decoded != null && !decoded.isEmpty()) {
                    String s = decoded.length() > 200 ? decoded.substring(0, 200) + "…" : decoded;
                    return "\"" + esc(s) + "\"";
                }
            }
        }
        return or.toString();
    }

    private static boolean isByteArray(IPrimitiveArray pa) {
        // Any failure while reading the component type counts as not a byte array.
        try { Class<?> c = pa.getComponentType(); return c != null && c == byte.class; }
        catch (Throwable e) { return false; }
    }

    private static String resolveByteArray(IPrimitiveArray pa) {
        try {
            int len = pa.getLength();
            if (len <= 0) return null;
            // Longer arrays are decoded only from their first 1024 bytes.
            int n = Math.min(len, 1024); // 最多取前 1KB
            Object arr = pa.getValueArray(0, n);
            if (arr instanceof byte[] bytes) {
                // 跳过前导 0 字节
                int i = 0;
                while (i < bytes.length && bytes[i] == 0) i++;
                // An array of only zero bytes returns null, which both callers treat as having no
                // readable value.
                if (i >= bytes.length) return null;
                StringBuilder sb = new StringBuilder(bytes.length - i);
                for (; i < bytes.length; i++) {
                    // Masking with 0xFF maps negative bytes to 128–255, which puts them outside
                    // the printable range 0x20–0x7E; e.g. bytes {0, 0, 72, 105, 10} decode to
                    // "Hi.".
                    int b = bytes[i] & 0xFF;
                    sb.append(b >= 0x20 && b <= 0x7E ? (char) b : '.');
                }
                return sb.toString();
            }
            return null;
        } catch (Throwable e) { return null; }
    }

    private static String formatPrimitive(Field f, Object v) {
        try {
            if (f.getType() == 5 && v instanceof Character ch) {
                int code = ch;
                String shown = code >= 32 ? String.valueOf(ch) : "\\u" + String.format("%04x", code);
                return "'" + shown + "' (" + code + ")";
            }
        } catch (Throwable ignored) {}
        return String.valueOf(v);
    }

    private static String fieldType(Field f) {
        try {
            // A failing signature lookup leaves the type as an empty string.
            return f.getVerboseSignature();
        } catch (Throwable t) { return ""; }
    }

    private static String renderOutbound(IObject o) {
        Json arr = Json.arr();
        List<NamedReference> refs = o.getOutboundReferences();
        int total = refs == null ? 0 : refs.size();
        // Capped at REF_LIMIT; e.g. 73 references give 50 items, total 73, truncated true.
        int n = Math.min(total, REF_LIMIT);
        for (int i = 0; i < n; i++) {
            NamedReference r = refs.get(i);
            // An id lookup failure records -1 instead of dropping the entry.
            int rid = -1; try { rid = r.getObjectId(); } catch (Exception ignored) {}
            arr.item(Json.obj().kv("name", r.getName()).kv("objectId", rid).endObj());
        }
        return Json.obj().raw("items", arr.endArr()).kv("total", total).kv("truncated", n < total).endObj();
    }

    private static String renderInbound(ISnapshot snapshot, int objectId) throws Exception {
        // Each listed referer is loaded through getObject to label it, so the REF_LIMIT cap also
        // bounds those lookups.
        int[] ids = snapshot.getInboundRefererIds(objectId);
        int total = ids == null ? 0 : ids.length;
        int n = Math.min(total, REF_LIMIT);
        Json arr = Json.arr();
        for (int i = 0; i < n; i++) {
            IObject r = snapshot.getObject(ids[i]);
            arr.item(Json.obj().kv("objectId", ids[i]).kv("label", ObjectRows.safeDisplayName(r)).endObj());
        }
        return Json.obj().raw("items", arr.endArr()).kv("total", total).kv("truncated", n < total).endObj();
    }

    private static boolean isGcRoot(IObject o) {
        // An object counts as a GC root when MAT reports at least one root info. Errors count as
        // not a root.
        try { GCRootInfo[] gr = o.getGCRootInfo(); return gr != null && gr.length > 0; } catch (Exception e) { return false; }
    }

    /** Mark hasCollection/isMap/size when the object is a known Collection/Map (best-effort). */
    private static void markCollectionFlags(IObject o, Json j) {
        // Only the presence of an extractor sets the flags. size is added only when getSize
        // returns non-null, and a failure part-way leaves the flags partly set.
        try {
            ICollectionExtractor ext =
                CollectionExtractionUtils.findCollectionExtractor(o);
            if (ext == null) return;
            j.kv("hasCollection", true);
            boolean isMap = ext instanceof IMapExtractor;
            j.kv("isMap", isMap);
            try { Integer size = ext.getSize(o); if (size != null) j.kv("size", size.intValue()); } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
    }
}
