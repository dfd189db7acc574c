package com.bribevia.mat.query.view;

import com.bribevia.mat.query.model.Json;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.IObject;
import org.eclipse.mat.snapshot.model.IObjectArray;

/**
 * Thread-local values: each Thread keeps them in {@code threadLocals} and
 * {@code inheritableThreadLocals}, a ThreadLocal$ThreadLocalMap whose {@code table} holds entries
 * with a {@code value} field. Grouped by the value's class or by thread, largest retained first.
 */
public final class ThreadLocalsView {
    private ThreadLocalsView() {}

    private record Value(IObject thread, IObject value) {}

    private static final class Group {
        final String key;
        final IObject thread;
        int count;
        long retained;
        final Set<Integer> threads = new HashSet<>();
        Group(String key, IObject thread) { this.key = key; this.thread = thread; }
    }

    public static String byValueClass(ISnapshot s, int top) throws Exception {
        Map<String, Group> groups = new LinkedHashMap<>();
        for (Value v : values(s)) {
            Group g = groups.computeIfAbsent(v.value().getClazz().getName(), k -> new Group(k, null));
            add(g, v);
        }
        return render("valueClass", groups, top);
    }

    public static String byThread(ISnapshot s, int top) throws Exception {
        Map<String, Group> groups = new LinkedHashMap<>();
        for (Value v : values(s)) {
            Group g = groups.computeIfAbsent(String.valueOf(v.thread().getObjectId()), k -> new Group(k, v.thread()));
            add(g, v);
        }
        return render("thread", groups, top);
    }

    private static void add(Group g, Value v) {
        g.count++;
        g.retained += v.value().getRetainedHeapSize();
        g.threads.add(v.thread().getObjectId());
    }

    private static String render(String groupBy, Map<String, Group> groups, int top) {
        List<Group> sorted = new ArrayList<>(groups.values());
        sorted.sort((a, b) -> Long.compare(b.retained, a.retained));
        int n = Math.min(Math.max(top, 0), sorted.size());
        Json rows = Json.arr();
        for (Group g : sorted.subList(0, n)) {
            Json row = Json.obj();
            if (g.thread != null) {
                row.kv("threadId", g.thread.getObjectId())
                    .kv("threadName", ObjectRows.safeDisplayName(g.thread))
                    .kv("entries", g.count);
            } else {
                row.kv("className", g.key).kv("count", g.count).kv("threads", g.threads.size());
            }
            rows.item(row.kv("retainedBytes", g.retained).kv("retained", Json.humanBytes(g.retained)).endObj());
        }
        return Json.obj()
            .kv("groupBy", groupBy)
            .raw("rows", rows.endArr())
            .kv("totalRows", sorted.size())
            .kv("returned", n)
            .endObj();
    }

    /** Every non-null thread-local value of every thread. */
    private static List<Value> values(ISnapshot s) throws Exception {
        List<Value> out = new ArrayList<>();
        for (IClass tc : s.getClassesByName("java.lang.Thread", true)) {
            for (int tid : tc.getObjectIds()) {
                IObject thread = s.getObject(tid);
                for (String mapField : new String[]{"threadLocals", "inheritableThreadLocals"}) {
                    if (!(thread.resolveValue(mapField + ".table") instanceof IObjectArray table)) continue;
                    for (long addr : table.getReferenceArray()) {
                        if (addr == 0) continue;
                        Object value = s.getObject(s.mapAddressToId(addr)).resolveValue("value");
                        if (value instanceof IObject v) out.add(new Value(thread, v));
                    }
                }
            }
        }
        return out;
    }
}
