// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.snapshot.model;

/** A field of an instance or a static field of a class, with its value. */
public class Field {
    private final String name;
    private final int type;
    private final Object value;

    /** type is the HPROF basic type code (2 object, 4 boolean, 5 char, 6 float, 7 double, 8 byte, 9 short, 10 int, 11 long); value an ObjectReference or null, or the boxed primitive. */
    public Field(String name, int type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() { return name; }
    public int getType() { return type; }
    public Object getValue() { return value; }

    /** "ref" for a reference, else the name of the primitive type. */
    public String getVerboseSignature() {
        switch (type) {
            case 2: return "ref";
            case 4: return "boolean";
            case 5: return "char";
            case 6: return "float";
            case 7: return "double";
            case 8: return "byte";
            case 9: return "short";
            case 10: return "int";
            case 11: return "long";
            default: return "unknown";
        }
    }
}
