// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.query.registry;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.mat.inspections.LeakHunterQuery;
import org.eclipse.mat.inspections.PathsQuery;
import org.eclipse.mat.inspections.RetainedSetQuery;
import org.eclipse.mat.inspections.TopConsumersQuery;
import org.eclipse.mat.query.annotations.Argument.Advice;
import org.eclipse.mat.snapshot.ISnapshot;

/** The queries the stand-in knows, by identifier. */
public final class QueryRegistry {
    private static final QueryRegistry INSTANCE = new QueryRegistry();

    private final Map<String, QueryDescriptor> queries = new LinkedHashMap<>();

    /**
     * The stub knows only these five hand-built queries, each run by a method reference. MAT
     * instead collects its queries from the query classes its installed plug-ins contribute, so
     * here any other identifier has no descriptor.
     */
    private QueryRegistry() {
        ArgumentDescriptor snapshot = new ArgumentDescriptor("snapshot", ISnapshot.class, false, true,
            Advice.NONE, null, "The heap dump, set by the query engine.");
        ArgumentDescriptor object = new ArgumentDescriptor("object", int.class, false, true,
            Advice.HEAP_OBJECT, null, "The object, by id.");
        ArgumentDescriptor objects = new ArgumentDescriptor("objects", int.class, true, true,
            Advice.HEAP_OBJECT, null, "The objects, by id.");
        add(new QueryDescriptor("leakhunter", "Leak Suspects", "Leak Identification",
            "Finds leak suspects: each top-level dominator, and each class whose top-level instances together, "
                + "retain at least threshold_percent of the used heap, biggest first.",
            LeakHunterQuery::run, snapshot, threshold(10)));
        add(new QueryDescriptor("path2gc", "Path To GC Roots", "Leak Identification",
            "Shows the shortest paths from the GC roots to one object. The object is on top and below each "
                + "element lies the object that refers to it.",
            PathsQuery::pathToGCRoots, snapshot, object));
        add(new QueryDescriptor("merge_shortest_paths", "Merge Shortest Paths to GC Roots", "Leak Identification",
            "Merges the shortest paths from the GC roots to the given objects into one tree. The GC roots are on "
                + "top and each node counts the given objects that lie below it.",
            PathsQuery::mergeShortestPaths, snapshot, objects));
        add(new QueryDescriptor("top_consumers", "Top Consumers", "Leak Identification",
            "Shows the biggest top-level dominators as a pie, and the classes of the top-level dominators by "
                + "their summed retained heap. Both keep what retains at least threshold_percent of the used heap.",
            TopConsumersQuery::run, snapshot, threshold(1)));
        add(new QueryDescriptor("show_retained_set", "Show Retained Set", "Java Basics",
            "Shows a class histogram of the retained set of the given objects: the objects that only they keep "
                + "alive, themselves included.",
            RetainedSetQuery::run, snapshot, objects));
    }

    private static ArgumentDescriptor threshold(int percent) {
        return new ArgumentDescriptor("threshold_percent", int.class, false, false, Advice.NONE, percent,
            "The least share of the used heap, in percent, that a result must retain.");
    }

    private void add(QueryDescriptor d) { queries.put(d.getIdentifier(), d); }

    public static QueryRegistry instance() { return INSTANCE; }

    public Collection<QueryDescriptor> getQueries() { return queries.values(); }

    /** The query of that identifier, or null. */
    public QueryDescriptor getQuery(String identifier) { return queries.get(identifier); }
}
