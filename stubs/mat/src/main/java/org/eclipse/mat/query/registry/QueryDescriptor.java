// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.query.registry;

import java.util.List;
import java.util.Map;

import org.eclipse.mat.query.IResult;
import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.util.IProgressListener;

/** A query: its identifier, texts, arguments and the code that runs it. */
public class QueryDescriptor {
    /** Runs the query; args holds every argument set or defaulted, "snapshot" included. */
    public interface Runner {
        IResult run(ISnapshot snapshot, Map<String, Object> args, IProgressListener listener);
    }

    private final String identifier;
    private final String name;
    private final String category;
    private final String help;
    private final Runner runner;
    private final List<ArgumentDescriptor> arguments;

    public QueryDescriptor(String identifier, String name, String category, String help, Runner runner,
                           ArgumentDescriptor... arguments) {
        this.identifier = identifier;
        this.name = name;
        this.category = category;
        this.help = help;
        this.runner = runner;
        this.arguments = List.of(arguments);
    }

    public String getIdentifier() { return identifier; }
    public String getName() { return name; }
    public String getCategory() { return category; }
    public String getHelp() { return help; }
    public List<ArgumentDescriptor> getArguments() { return arguments; }
    public Runner getRunner() { return runner; }

    /** The argument of that name, or null. */
    public ArgumentDescriptor getArgument(String argumentName) {
        for (ArgumentDescriptor a : arguments) if (a.getName().equals(argumentName)) return a;
        return null;
    }
}
