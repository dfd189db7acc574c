// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.snapshot.model;

/** One GC root record of an object. */
public class GCRootInfo {
    private final int type;

    public GCRootInfo(int type) {
        this.type = type;
    }

    /** The kind of root: the HPROF root sub-record tag (0xFF unknown, 0x01 JNI global, 0x02 JNI local, 0x03 java frame, 0x04 native stack, 0x05 sticky class, 0x06 thread block, 0x07 monitor used, 0x08 thread object). */
    public int getType() { return type; }
}
