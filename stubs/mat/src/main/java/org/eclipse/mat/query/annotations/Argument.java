// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.query.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a query argument. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Argument {
    /** What kind of value the argument takes. */
    enum Advice { NONE, HEAP_OBJECT, SECONDARY_SNAPSHOT, CLASS_NAME_PATTERN, DIRECTORY, SAVE }

    Advice advice() default Advice.NONE;
    boolean isMandatory() default true;
}
