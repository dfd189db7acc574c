package com.bribevia.mat.query.view;

import com.bribevia.mat.query.model.Json;

import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.model.IObject;

/**
 * Shared row-shaping helpers.
 */
public final class ObjectRows
{
    private ObjectRows()
    {
    }

    /** Compose a single-object snapshot view (label, class, sizes). */
    public static String row(ISnapshot snapshot, int objectId) throws Exception
    {
        IObject o = snapshot.getObject(objectId);
        long shallow = o.getUsedHeapSize();
        long retained = o.getRetainedHeapSize();
        // Expandable means the object dominates at least one other object.
        boolean expandable = snapshot.getImmediateDominatedIds(objectId).length > 0;
        return Json.obj()
            .kv("objectId", objectId)
            .kv("label", safeDisplayName(o))
            .kv("type", o.getClazz() != null ? o.getClazz().getName() : "?")
            .kv("shallowBytes", shallow)
            .kv("shallow", Json.humanBytes(shallow))
            .kv("retainedBytes", retained)
            .kv("retained", Json.humanBytes(retained))
            .kv("expandable", expandable)
            .endObj();
    }

    /**
     * Builds a display name robust against MAT calls that throw. Falls back
     * to the technical name and finally to a hex-address placeholder so the
     * caller never sees a stack trace.
     */
    public static String safeDisplayName(IObject o)
    {
        try
        {
            String n = o.getDisplayName();
            // An empty display name falls through to the technical name, the same as a thrown call
            // does.
            if (n != null && !n.isEmpty()) return n;
        }
        catch (Throwable ignored)
        {
        }
        try
        {
            return o.getTechnicalName();
        }
        catch (Throwable ignored)
        {
            // The address is printed as hex without a 0x prefix. Example: address 8000 gives
            // "object @ 1f40".
            return "object @ " + Long.toHexString(o.getObjectAddress());
        }
    }
}
