/*
 * Finds threads that look like they triggered an OutOfMemoryError and judges whether each one also
 * holds the memory or is only a victim. diagnose walks every java.lang.Thread instance. It keeps a
 * thread if its stack frames hold an OutOfMemoryError local or if one of its top four frames
 * matches ALLOC_FRAME, and records it as a Cand. Candidates are sorted by retained size and each
 * is labelled against a percentage of used heap. The thread with the largest retained size is
 * tracked separately, so that a victim verdict can point to it as a culpritHint.
 */
package com.bribevia.mat.query.view;

import com.bribevia.mat.query.model.Json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.IObject;
import org.eclipse.mat.snapshot.model.IStackFrame;
import org.eclipse.mat.snapshot.model.IThreadStack;

/** oom_diagnosis:判断"堆里的大对象是被谁撑起来的"。 陷阱:分配内存的线程常是 OOME 的触发者,易被误判为 culprit,真凶可能是 retained 大户。 核心是对比"触发者 vs 占用者",故只收集触发者。 */
public final class OomDiagnosis {

    private OomDiagnosis() {
    }

    /**
     * Threshold in percent of used heap, used whenever the caller passes zero or a negative value.
     */
    private static final int DEFAULT_CULPRIT_PCT = 30;

    /**
     * Returns one JSON object. A candidate is a culprit when its retained size is at least
     * culpritRetainedPercent of used heap. With 1,000,000 bytes used and the default 30, a thread
     * retaining 350,000 bytes (35.0%) is a culprit and one retaining 120,000 bytes (12.0%) is a
     * victim.
     */
    public static String diagnose(ISnapshot snapshot, int culpritRetainedPercent) throws Exception {
        if (culpritRetainedPercent <= 0) culpritRetainedPercent = DEFAULT_CULPRIT_PCT;
        // Clamped to at least 1 so the percentage divisions below never divide by zero on an empty
        // heap.
        long total = Math.max(snapshot.getSnapshotInfo().getUsedHeapSize(), 1L);

        List<Cand> cands = new ArrayList<>();
        long bigRet = 0;
        int bigTid = -1;
        String bigName = null;

        // The true flag includes subclasses of Thread, so custom thread classes are scanned too.
        Collection<IClass> threadClasses = snapshot.getClassesByName("java.lang.Thread", true);
        for (IClass tc : threadClasses) {
            for (int tid : tc.getObjectIds()) {
                IObject to = safe(snapshot, tid);
                if (to == null) continue;
                long ret = retained(snapshot, tid);
                String name = ObjectRows.safeDisplayName(to);
                // The largest retainer is tracked before any stack check, so threads without a
                // readable stack still compete for culpritHint.
                if (ret > bigRet) {
                    bigRet = ret;
                    bigTid = tid;
                    bigName = name;
                }
                IThreadStack stack;
                try {
                    stack = snapshot.getThreadStack(tid);
                } catch (Exception e) {
                    continue;
                }
                if (stack == null || stack.getStackFrames() == null) continue;
                IStackFrame[] frames = stack.getStackFrames();

                boolean hasOome = false;
                String oomeFrame = null;
                // Stops at the first frame holding an OutOfMemoryError local; that frame's text
                // becomes the trigger frame.
                for (IStackFrame f : frames) {
                    int[] locals = f.getLocalObjectsIds();
                    if (locals == null) continue;
                    for (int lid : locals) {
                        IObject lo = safe(snapshot, lid);
                        if (lo != null && lo.getClazz() != null
                                && "java.lang.OutOfMemoryError".equals(lo.getClazz().getName())) {
                            hasOome = true;
                            oomeFrame = f.getText();
                            break;
                        }
                    }
                    if (hasOome) break;
                }

                boolean topAlloc = false;
                String topFrame = frames.length > 0 ? frames[0].getText() : null;
                // Only the top four frames are matched, and the first match sets topAlloc.
                for (int i = 0; i < Math.min(frames.length, 4); i++) {
                    String t = frames[i].getText();
                    if (t != null && ALLOC_FRAME.matcher(t).find()) {
                        topAlloc = true;
                        // topFrame keeps the text of frames[0] and takes the matched frame's text
                        // only when frames[0] has none.
                        if (topFrame == null) topFrame = t;
                        break;
                    }
                }

                if (!hasOome && !topAlloc) continue;
                double pct = 100.0 * ret / total;
                cands.add(new Cand(tid, name, ret, pct, hasOome, topAlloc,
                        oomeFrame != null ? oomeFrame : topFrame));
            }
        }

        // Descending retained order puts the largest trigger first, and that first candidate alone
        // decides the overall verdict.
        cands.sort((a, b) -> Long.compare(b.retained, a.retained));

        Json arr = Json.arr();
        for (Cand c : cands) {
            String verdict = c.pct >= culpritRetainedPercent ? "culprit" : "victim";
            List<String> reasons = new ArrayList<>();
            if (c.hasOome) reasons.add("栈帧持有 OutOfMemoryError 实例");
            if (c.topAlloc) reasons.add("栈顶在内存分配帧");
            reasons.add(String.format("retained 占总堆 %.1f%%", c.pct));
            // percentHeap is rounded to one decimal: 34.56 becomes 345.6, rounds to 346, and is
            // stored as 34.6.
            arr.item(Json.obj()
                    .kv("threadId", c.tid)
                    .kv("threadName", c.name)
                    .kv("retainedBytes", c.retained)
                    .kv("retained", Json.humanBytes(c.retained))
                    .kv("percentHeap", Math.round(c.pct * 10.0) / 10.0)
                    .kv("verdict", verdict)
                    .kv("triggerFrame", c.frame)
                    .kv("reason", String.join("；", reasons))
                    .endObj());
        }

        // The verdict is unclear when no thread qualified as a trigger.
        String overall = cands.isEmpty() ? "unclear"
                : (cands.get(0).pct >= culpritRetainedPercent ? "culprit" : "victim");

        Json out = Json.obj()
                .kv("totalHeapBytes", total)
                .kv("totalHeap", Json.humanBytes(total))
                .kv("triggerThreadCount", cands.size())
                .kv("verdict", overall)
                .raw("triggerThreads", arr.endArr());

        // The hint is added only for a victim verdict, and it may name the same thread as the top
        // trigger when that thread retains the most.
        if ("victim".equals(overall) && bigTid >= 0) {
            double p = 100.0 * bigRet / total;
            out.raw("culpritHint", Json.obj()
                    .kv("threadId", bigTid)
                    .kv("threadName", bigName)
                    .kv("retained", Json.humanBytes(bigRet))
                    .kv("percentHeap", Math.round(p * 10.0) / 10.0)
                    .kv("note", "触发线程 retained 都不大，真正占内存最多的线程在此（也可能是非线程持有，建议看 Leak Suspects）")
                    .endObj());
        }
        return out.endObj();
    }

    private static long retained(ISnapshot s, int id) {
        try {
            return s.getRetainedHeapSize(id);
        } catch (Exception e) {
            return 0;
        }
    }

    private static IObject safe(ISnapshot s, int id) {
        try {
            return s.getObject(id);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Case-insensitive search anywhere in a frame's text, so a frame such as
     * java.util.ArrayList.add matches through the ArrayList alternative.
     */
    private static final Pattern ALLOC_FRAME = Pattern.compile(
            "Arrays\\.copyOf|\\.grow\\(|HashMap\\.resize|StringBuilder\\.|StringBuffer\\.|"
                    + "ArrayList\\.|Arrays\\.copyOfRange|newArray|"
                    + "java\\.lang\\.reflect\\.Array\\.newInstance|ByteArrayOutputStream|"
                    + "toByteArray|read.*Bytes",
            Pattern.CASE_INSENSITIVE);

    private record Cand(int tid, String name, long retained, double pct, boolean hasOome,
                        boolean topAlloc, String frame) {
    }
}
