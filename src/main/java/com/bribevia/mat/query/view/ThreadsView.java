/*
 * Builds JSON views of the threads in a heap snapshot, of one thread's stack frames, and of the
 * local objects held by one frame. threads lists every java.lang.Thread instance, largest retained
 * size first, one page at a time. It reads thread fields through helpers that fall back to a
 * nested holder object. frames splits each frame's text into class, method, file and line parts
 * with parseFrame and adds the count and largest retained size of the frame's locals. locals
 * checks the frame index and passes each local object id to ObjectRows.row; the objectId from
 * threads is the threadId the other two expect.
 */
package com.bribevia.mat.query.view;

import com.bribevia.mat.query.model.Json;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.IObject;
import org.eclipse.mat.snapshot.model.IStackFrame;
import org.eclipse.mat.snapshot.model.IThreadStack;

/** Threads / frames / locals views. */
public final class ThreadsView {
    private ThreadsView() {}

    /* ---------------- threads ---------------- */

    public static String threads(ISnapshot ss, int top, int offset) throws Exception {
        // Passing true also includes subclasses of java.lang.Thread, so custom thread types are
        // listed; every instance is loaded before sorting.
        List<IObject> threads = new ArrayList<>();
        for (IClass c : ss.getClassesByName("java.lang.Thread", true))
            for (int oid : c.getObjectIds()) threads.add(ss.getObject(oid));
        // Sorting by retained size, largest first, before paging means offset and top pick from
        // the same order on each call, so a cursor from one page leads to the next.
        threads.sort((a, b) -> Long.compare(b.getRetainedHeapSize(), a.getRetainedHeapSize()));
        int total = threads.size();
        // Both ends are clamped to total: 10 threads with offset 8 and top 5 give from 8, to 10
        // and two rows, and an offset past the end gives an empty page instead of an error.
        int from = Math.min(offset, total), to = Math.min(offset + top, total);
        Json rows = Json.arr();
        for (int i = from; i < to; i++) {
            IObject t = threads.get(i);
            int frameCount = 0;
            // Any exception or missing frame array leaves frameCount at 0, so the row still
            // appears with hasStack false.
            try { IThreadStack st = ss.getThreadStack(t.getObjectId()); if (st != null && st.getStackFrames() != null) frameCount = st.getStackFrames().length; } catch (Exception ignored) {}
            boolean hasStack = frameCount > 0;
            String state = resolveThreadState(t);
            rows.item(Json.obj()
                .kv("objectId", t.getObjectId())
                .kv("name", threadName(t))
                .kv("state", state)
                .kv("daemon", resolveBool(t, "daemon"))
                .kv("priority", resolveInt(t, "priority"))
                .kv("contextClassLoader", resolveLabel(ss, t, "contextClassLoader"))
                .kv("retainedBytes", t.getRetainedHeapSize())
                .kv("retained", Json.humanBytes(t.getRetainedHeapSize()))
                .kv("hasStack", hasStack)
                .kv("frameCount", frameCount)
                .kv("address", "0x" + Long.toHexString(t.getObjectAddress()))
                .endObj());
        }
        Json out = Json.obj().raw("rows", rows.endArr()).kv("totalRows", total).kv("returned", to - from);
        // The cursor is added only when rows remain; offset 0 and top 5 over 10 threads give to 5
        // and cursor offset:5.
        if (to < total) out.kv("cursor", "offset:" + to);
        return out.endObj();
    }

    /* ---------------------- frames ---------------------- */

    /** Split a rendered frame string "at java.util.HashMap.put(K,V)V(HashMap.java:678)" into
     *  {className, methodName, fileName, lineNumber}. Tolerant of variations. */
    private record FrameParts(String className, String methodName, String fileName, int lineNumber, boolean nativeMethod) {}
    private static FrameParts parseFrame(String text) {
        if (text == null) return null;
        String t = text.trim();
        if (t.startsWith("at ")) t = t.substring(3).trim();
        int paren = t.lastIndexOf('(');
        if (paren < 0) return null;
        String before = t.substring(0, paren);
        // The closing parenthesis is removed only when present, so a truncated string still keeps
        // its location text.
        String inside = t.substring(paren + 1, t.endsWith(")") ? t.length() - 1 : t.length());
        // before: "fully.qualified.method(descriptor)ret"
        int sigStart = before.indexOf('(');
        // The first '(' is used here, unlike the last one above, because the descriptor can itself
        // contain parentheses.
        String methodPart = sigStart >= 0 ? before.substring(0, sigStart) : before;
        int dot = methodPart.lastIndexOf('.');
        String cls = dot >= 0 ? methodPart.substring(0, dot) : "";
        String meth = dot >= 0 ? methodPart.substring(dot + 1) : methodPart;
        // inside: "Native Method" | "Unknown Source" | "File.java:678" | "File.java"
        String file = null; int line = -1; boolean nativeM = false;
        if (inside.contains("Native Method")) nativeM = true;
        else if (inside.isBlank() || inside.contains("Unknown Source")) { /* no location */ }
        else {
            // A line part that is not a number leaves line at -1 but keeps the file name.
            int colon = inside.lastIndexOf(':');
            if (colon >= 0) {
                file = inside.substring(0, colon).trim();
                String lnStr = inside.substring(colon + 1).replace(")", "").trim();
                try { line = Integer.parseInt(lnStr); } catch (NumberFormatException ignore) { /* leave -1 */ }
            } else {
                file = inside.replace(")", "").trim();
                if (file.isEmpty()) file = null;
            }
        }
        // Empty class or method names become null, so frames leaves those keys out instead of
        // writing empty strings.
        return new FrameParts(cls.isEmpty() ? null : cls, meth.isEmpty() ? null : meth, file, line, nativeM);
    }

    /**
     * Unlike threads, a missing stack is an error here, because the caller asked about one
     * specific id.
     */
    public static String frames(ISnapshot ss, int threadId) throws Exception {
        IThreadStack stack = ss.getThreadStack(threadId);
        if (stack == null) throw new IllegalArgumentException("no java.lang.Thread with objectId=" + threadId
            + " — call /threads (no 'thread' param) to list threads and use the 'objectId' field");
        Json rows = Json.arr();
        if (stack.getStackFrames() != null) {
            IStackFrame[] frames = stack.getStackFrames();
            for (int i = 0; i < frames.length; i++) {
                int[] locals = frames[i].getLocalObjectsIds();
                long maxLocalRetained = 0;
                // Locals whose retained size cannot be computed are skipped, so maxLocalRetained
                // is 0 when a frame has no locals or every lookup fails.
                if (locals != null) for (int lid : locals) {
                    try { maxLocalRetained = Math.max(maxLocalRetained, ss.getRetainedHeapSize(lid)); } catch (Exception ignored) {}
                }
                String text = frames[i].getText();
                FrameParts parts = parseFrame(text);
                Json row = Json.obj()
                    .kv("frameIdx", i)
                    .kv("text", text);
                if (parts != null) {
                    if (parts.className != null) row.kv("className", parts.className);
                    if (parts.methodName != null) row.kv("methodName", parts.methodName);
                    if (parts.fileName != null) row.kv("fileName", parts.fileName);
                    // A line of -1 marks an unknown line and is left out of the row.
                    if (parts.lineNumber >= 0) row.kv("lineNumber", parts.lineNumber);
                    if (parts.nativeMethod) row.kv("nativeMethod", true);
                }
                rows.item(row
                    .kv("localsCount", locals == null ? 0 : locals.length)
                    .kv("maxLocalRetainedBytes", maxLocalRetained)
                    .kv("maxLocalRetained", Json.humanBytes(maxLocalRetained))
                    .endObj());
            }
        }
        // threadId is echoed back with the result, and frames is an empty array when the stack has
        // no frame array.
        return Json.obj().kv("threadId", threadId).raw("frames", rows.endArr()).endObj();
    }

    /* ---------------------- locals ---------------------- */

    public static String locals(ISnapshot ss, int threadId, int frameIdx) throws Exception {
        IThreadStack stack = ss.getThreadStack(threadId);
        if (stack == null) throw new IllegalArgumentException("no java.lang.Thread with objectId=" + threadId
            + " — call /threads (no 'thread' param) to list threads and use the 'objectId' field");
        IStackFrame[] frames = stack.getStackFrames();
        if (frames == null) throw new IllegalArgumentException("thread " + threadId + " has no stack frames");
        // frameIdx matches the frameIdx written by frames, the position in the stack's frame
        // array; anything outside [0, length) is rejected, and the message gives the thread's
        // frame count.
        if (frameIdx < 0 || frameIdx >= frames.length)
            throw new IllegalArgumentException("frame index " + frameIdx + " out of range (thread " + threadId + " has " + frames.length + " frames)");
        Json rows = Json.arr();
        int[] locals = frames[frameIdx].getLocalObjectsIds();
        // Locals are listed in the frame's own order, with no sorting and no paging.
        if (locals != null) for (int lid : locals) rows.item(ObjectRows.row(ss, lid));
        return Json.obj().kv("threadId", threadId).kv("frameIdx", frameIdx).raw("locals", rows.endArr()).endObj();
    }

    /* -------------------- helpers -------------------- */

    private static String threadName(IObject t) {
        return ObjectRows.safeDisplayName(t);
    }
    private static boolean resolveBool(IObject t, String fieldPath) {
        // The value is read first from the thread itself and then from holder.<field>; only a
        // resolved Boolean true gives true, and a missing field or any exception gives false.
        try { Object v = t.resolveValue(fieldPath); if (v == null) v = t.resolveValue("holder." + fieldPath); return v instanceof Boolean b && b; }
        catch (Exception e) { return false; }
    }
    private static int resolveInt(IObject t, String fieldPath) {
        // Same fallback as resolveBool; -1 stands for a missing, non-numeric or unreadable value.
        try { Object v = t.resolveValue(fieldPath); if (v == null) v = t.resolveValue("holder." + fieldPath); return v instanceof Number n ? n.intValue() : -1; }
        catch (Exception e) { return -1; }
    }
    private static String resolveLabel(ISnapshot ss, IObject t, String fieldPath) {
        // There is no holder fallback here; a field that is not an object reference yields null
        // instead of a label.
        try { Object v = t.resolveValue(fieldPath); if (!(v instanceof IObject vo)) return null; return ObjectRows.safeDisplayName(vo); }
        catch (Exception e) { return null; }
    }

    private static String resolveThreadState(IObject t) {
        // threadStatus, falling back to holder.threadStatus inside resolveInt; empty when zero.
        int status = resolveInt(t, "threadStatus");
        if (status == 0) return "";
        return printableState(status);
    }
    private static String printableState(int status) {
        // JVMTI-style thread-state bits; first matching bit wins.
        if ((status & 0x0004) != 0)  return "RUNNABLE";
        if ((status & 0x0400) != 0)  return "BLOCKED"; // MONITOR_BLOCKED
        if ((status & 0x0040) != 0)  return "SLEEPING";
        // Because 0x0020 is tested before 0x0080, a status of 0x00A1 yields TIMED_WAITING, while
        // 0x0081 falls through to WAITING.
        if ((status & 0x0020) != 0)  return "TIMED_WAITING"; // a timed wait also carries 0x0080
        if ((status & 0x0080) != 0)  return "WAITING";
        if ((status & 0x0010) != 0)  return "WAITING";
        if ((status & 0x0100) != 0)  return "IN_OBJECT_WAIT";
        if ((status & 0x0200) != 0)  return "PARKED";
        if ((status & 0x0002) != 0)  return "TERMINATED";
        // This bit is tested last among the known ones, so 0x0005 gives RUNNABLE, not ALIVE, and
        // only a status with none of the earlier bits reaches here.
        if ((status & 0x0001) != 0)  return "ALIVE";
        return ""; // unknown status — don't guess
    }
}
