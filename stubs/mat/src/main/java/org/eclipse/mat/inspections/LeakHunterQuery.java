// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.inspections;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.mat.hprof.HprofSnapshot;
import org.eclipse.mat.query.IResult;
import org.eclipse.mat.query.results.CompositeResult;
import org.eclipse.mat.query.results.TableResult;
import org.eclipse.mat.query.results.TextResult;
import org.eclipse.mat.report.QuerySpec;
import org.eclipse.mat.report.SectionSpec;
import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.IObject;
import org.eclipse.mat.util.IProgressListener;

/**
 * leakhunter: each top-level dominator that retains at least threshold_percent of the used heap is a
 * suspect; so is each class whose other top-level instances (more than one) retain that much together.
 */
public final class LeakHunterQuery {
    private static final int MAX_ROWS = 100;

    /** One suspect: a single object (classId -1) or the top-level instances of one class, biggest first. */
    private record Suspect(int classId, int[] ids, long retained) {}

    private LeakHunterQuery() {}

    public static IResult run(ISnapshot snapshot, Map<String, Object> args, IProgressListener listener) {
        HprofSnapshot heap = QueryUtil.hprof(snapshot);
        int threshold = (Integer) args.get("threshold_percent");
        long used = snapshot.getSnapshotInfo().getUsedHeapSize();
        int[] top = snapshot.getImmediateDominatedIds(-1);
        listener.beginTask("Finding leak suspects", top.length);

        List<Suspect> suspects = new ArrayList<>();
        Map<Integer, List<Integer>> rest = new LinkedHashMap<>();
        for (int id : top) {
            QueryUtil.checkCanceled(listener);
            long retained = snapshot.getRetainedHeapSize(id);
            if (QueryUtil.atLeast(retained, threshold, used)) suspects.add(new Suspect(-1, new int[] {id}, retained));
            else rest.computeIfAbsent(heap.getClassIdOf(id), k -> new ArrayList<>()).add(id);
            listener.worked(1);
        }
        for (Map.Entry<Integer, List<Integer>> e : rest.entrySet()) {
            if (e.getValue().size() < 2) continue;
            long sum = 0;
            for (int id : e.getValue()) sum += snapshot.getRetainedHeapSize(id);
            if (!QueryUtil.atLeast(sum, threshold, used)) continue;
            int[] ids = e.getValue().stream().mapToInt(Integer::intValue).toArray();
            suspects.add(new Suspect(e.getKey(), QueryUtil.byRetainedDesc(snapshot, ids), sum));
        }
        suspects.sort(Comparator.comparingLong(Suspect::retained).reversed());

        SectionSpec report = new SectionSpec("Leak Suspects");
        report.setStatus(suspects.isEmpty() ? SectionSpec.Status.SUCCESS : SectionSpec.Status.WARNING);
        report.add(new QuerySpec("Overview", null, new TextResult("The used heap of " + QueryUtil.number(used)
            + " bytes holds " + QueryUtil.number(snapshot.getSnapshotInfo().getNumberOfObjects()) + " objects. "
            + suspects.size() + " problem suspect(s) retain at least " + threshold + "% of it each.")));
        int n = 0;
        for (Suspect s : suspects) {
            QueryUtil.checkCanceled(listener);
            IObject biggest = snapshot.getObject(s.ids[0]);
            String command = "path2gc 0x" + Long.toHexString(biggest.getObjectAddress());
            // Each suspect section holds only a description, a table of objects and a path2gc
            // command for the biggest object. MAT's own leak suspects report also finds the
            // accumulation point in the suspect's dominator tree and lists keywords for the
            // suspect, and this stub does neither.
            report.add(new QuerySpec("Problem Suspect " + ++n, command, describe(snapshot, s, used)));
        }
        listener.done();
        return report;
    }

    /** The description is HTML, as report texts are: a loader label such as <system class loader> is escaped. */
    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static CompositeResult describe(ISnapshot snapshot, Suspect s, long used) {
        String size = QueryUtil.number(s.retained) + " (" + QueryUtil.percent(s.retained, used) + "%) bytes.";
        IObject first = snapshot.getObject(s.ids[0]);
        String text;
        if (s.classId >= 0) {
            IClass c = (IClass) snapshot.getObject(s.classId);
            text = QueryUtil.number(s.ids.length) + " instances of " + c.getName() + ", loaded by "
                + QueryUtil.loaderLabel(c) + " occupy " + size + " The biggest instance is "
                + first.getTechnicalName() + " (" + QueryUtil.number(first.getRetainedHeapSize()) + " bytes).";
        } else if (first instanceof IClass c) {
            text = "The class " + c.getName() + ", loaded by " + QueryUtil.loaderLabel(c) + ", occupies " + size;
        } else {
            IClass c = first.getClazz();
            text = "One instance of " + c.getName() + " loaded by " + QueryUtil.loaderLabel(c) + " occupies " + size;
        }
        TableResult table = new TableResult("Class Name", "Shallow Heap", "Retained Heap");
        for (int i = 0; i < s.ids.length && i < MAX_ROWS; i++) {
            int id = s.ids[i];
            table.addRow(id, snapshot.getObject(id).getDisplayName(), snapshot.getHeapSize(id),
                snapshot.getRetainedHeapSize(id));
        }
        return new CompositeResult()
            .addResult("Description", new TextResult(html(text)))
            .addResult(s.classId >= 0 ? "Biggest Instances" : "Suspect", table);
    }
}
