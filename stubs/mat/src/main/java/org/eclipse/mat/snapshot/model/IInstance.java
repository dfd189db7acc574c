// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.snapshot.model;

import java.util.List;

/** A plain instance with its fields, superclass fields included. */
public interface IInstance extends IObject {
    List<Field> getFields();
}
