// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.inspections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.eclipse.mat.query.IResult;
import org.eclipse.mat.query.results.TreeResult;
import org.eclipse.mat.query.results.TreeResult.Node;
import org.eclipse.mat.snapshot.IPathsFromGCRootsComputer;
import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.model.GCRootInfo;
import org.eclipse.mat.snapshot.model.NamedReference;
import org.eclipse.mat.util.IProgressListener;

/** path2gc and merge_shortest_paths: trees of the shortest paths from the GC roots. */
public final class PathsQuery {
    /** path2gc merges at most this many paths. */
    private static final int MAX_PATHS = 30;
    /** By HPROF root sub-record tag 1 to 8; 0 for the rest. */
    private static final String[] ROOT_KINDS = {"Unknown", "JNI Global", "JNI Local", "Java Local", "Native Stack",
        "System Class", "Thread Block", "Busy Monitor", "Thread"};

    private PathsQuery() {}

    /** The object on top, below each element its referrer on the shortest paths to the GC roots. */
    public static IResult pathToGCRoots(ISnapshot snapshot, Map<String, Object> args, IProgressListener listener) {
        int id = (Integer) args.get("object");
        Node top = node(snapshot, id, null, false);
        IPathsFromGCRootsComputer paths = snapshot.getPathsFromGCRoots(id, Collections.emptyMap());
        listener.beginTask("Finding paths to GC roots", MAX_PATHS);
        int[] path;
        for (int n = 0; n < MAX_PATHS && paths != null && (path = paths.getNextShortestPath()) != null; n++) {
            QueryUtil.checkCanceled(listener);
            Node at = top;
            for (int i = 1; i < path.length; i++) {
                Node next = Node.find(at.getChildren(), path[i]);
                if (next == null) {
                    next = node(snapshot, path[i], refNames(snapshot, path[i], path[i - 1]), false);
                    at.getChildren().add(next);
                }
                at = next;
            }
            listener.worked(1);
        }
        listener.done();
        return new TreeResult(List.of(top), "Class Name", "Shallow Heap", "Retained Heap");
    }

    /** The shortest path of each object, merged with the GC roots on top; "Ref. Objects" counts them per node. */
    public static IResult mergeShortestPaths(ISnapshot snapshot, Map<String, Object> args, IProgressListener listener) {
        int[] ids = Arrays.stream((int[]) args.get("objects")).distinct().toArray();
        List<Node> roots = new ArrayList<>();
        listener.beginTask("Merging shortest paths to GC roots", ids.length);
        for (int id : ids) {
            QueryUtil.checkCanceled(listener);
            IPathsFromGCRootsComputer paths = snapshot.getPathsFromGCRoots(id, Collections.emptyMap());
            int[] path = paths == null ? null : paths.getNextShortestPath();
            if (path == null) continue;
            List<Node> level = roots;
            for (int i = path.length - 1; i >= 0; i--) {
                Node next = Node.find(level, path[i]);
                if (next == null) {
                    String via = i == path.length - 1 ? null : refNames(snapshot, path[i + 1], path[i]);
                    level.add(next = node(snapshot, path[i], via, true));
                }
                next.getValues()[1] = (Integer) next.getValues()[1] + 1;
                level = next.getChildren();
            }
            listener.worked(1);
        }
        sortByRefs(roots);
        listener.done();
        return new TreeResult(roots, "Class Name", "Ref. Objects", "Shallow Heap", "Retained Heap");
    }

    private static void sortByRefs(List<Node> nodes) {
        nodes.sort(Comparator.comparingInt((Node n) -> (Integer) n.getValues()[1]).reversed());
        for (Node n : nodes) sortByRefs(n.getChildren());
    }

    /**
     * A node of the object: its display name, the references it is reached through, its GC root kinds; then
     * a count of 0 for "Ref. Objects" if asked, its shallow and its retained heap.
     */
    private static Node node(ISnapshot snapshot, int id, String via, boolean counted) {
        String label = snapshot.getObject(id).getDisplayName();
        if (via != null && !via.isEmpty()) label += " [" + via + "]";
        GCRootInfo[] roots = snapshot.getGCRootInfo(id);
        if (roots != null && roots.length > 0) {
            StringJoiner kinds = new StringJoiner(", ", " (GC root: ", ")");
            for (GCRootInfo r : roots) kinds.add(rootKind(r.getType()));
            label += kinds;
        }
        long shallow = snapshot.getHeapSize(id), retained = snapshot.getRetainedHeapSize(id);
        return counted ? new Node(id, label, 0, shallow, retained) : new Node(id, label, shallow, retained);
    }

    /** The names of the references from one object to another, comma separated. */
    private static String refNames(ISnapshot snapshot, int from, int to) {
        long address = snapshot.mapIdToAddress(to);
        StringJoiner names = new StringJoiner(", ");
        for (NamedReference r : snapshot.getObject(from).getOutboundReferences())
            if (r.getObjectAddress() == address) names.add(r.getName());
        return names.toString();
    }

    private static String rootKind(int type) {
        return type >= 1 && type <= 8 ? ROOT_KINDS[type] : ROOT_KINDS[0];
    }
}
