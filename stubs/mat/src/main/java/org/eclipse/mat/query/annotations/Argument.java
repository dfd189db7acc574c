// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.query.annotations;

/** Marks a query argument. */
public @interface Argument {
    /** What kind of value the argument takes. */
    enum Advice { NONE, HEAP_OBJECT }
}
