// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.query.registry;

import org.eclipse.mat.query.annotations.Argument;

/** One argument of a query. */
public class ArgumentDescriptor {
    private final String name;
    private final Class<?> type;
    private final boolean multiple;
    private final boolean mandatory;
    private final Argument.Advice advice;
    private final Object defaultValue;
    private final String help;

    public ArgumentDescriptor(String name, Class<?> type, boolean multiple, boolean mandatory,
                              Argument.Advice advice, Object defaultValue, String help) {
        this.name = name;
        this.type = type;
        this.multiple = multiple;
        this.mandatory = mandatory;
        this.advice = advice;
        this.defaultValue = defaultValue;
        this.help = help;
    }

    public String getName() { return name; }
    public Class<?> getType() { return type; }
    public boolean isMultiple() { return multiple; }
    public boolean isMandatory() { return mandatory; }
    public Argument.Advice getAdvice() { return advice; }
    public Object getDefaultValue() { return defaultValue; }
    public String getHelp() { return help; }
    public boolean isBoolean() { return type == boolean.class || type == Boolean.class; }
    public boolean isEnum() { return type.isEnum(); }
}
