// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.hprof;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

/** A dump file mapped read-only in chunks of 1 GB; each chunk overlaps the next by 16 bytes, so a
 *  primitive read never straddles two chunks. All reads are absolute and big-endian. */
final class HprofFile {
    private static final int SHIFT = 30;
    private static final long MASK = (1L << SHIFT) - 1;
    final long size;
    int idSize = 8;
    private ByteBuffer[] chunks;

    HprofFile(File file) throws IOException {
        try (FileChannel ch = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
            size = ch.size();
            chunks = new ByteBuffer[(int) ((size + MASK) >>> SHIFT)];
            for (int i = 0; i < chunks.length; i++) {
                long start = (long) i << SHIFT;
                chunks[i] = ch.map(FileChannel.MapMode.READ_ONLY, start, Math.min(size - start, (1L << SHIFT) + 16));
            }
        }
    }

    void close() { chunks = new ByteBuffer[0]; }

    private ByteBuffer at(long p) {
        if (p < 0 || p >= size) throw new IllegalArgumentException("truncated HPROF file: offset " + p + " beyond " + size);
        return chunks[(int) (p >>> SHIFT)];
    }

    int u1(long p) { return at(p).get((int) (p & MASK)) & 0xff; }
    int u2(long p) { return at(p).getShort((int) (p & MASK)) & 0xffff; }
    int i4(long p) { return at(p).getInt((int) (p & MASK)); }
    long u4(long p) { return i4(p) & 0xffffffffL; }
    long i8(long p) { return at(p).getLong((int) (p & MASK)); }
    long id(long p) { return idSize == 8 ? i8(p) : u4(p); }

    byte[] bytes(long p, int n) {
        byte[] b = new byte[n];
        for (int done = 0; done < n; ) {
            ByteBuffer c = at(p + done);
            int off = (int) ((p + done) & MASK);
            int k = Math.min(n - done, c.limit() - off);
            c.get(off, b, done, k);
            done += k;
        }
        return b;
    }

    /** The size of a value of an HPROF basic type (see Field). */
    int sizeOf(int type) {
        if (type == 2) return idSize;
        if (type < 4 || type > 11) throw new IllegalArgumentException("bad HPROF basic type " + type);
        return 1 << ((type - 4) & 3);
    }

    /** A value of an HPROF basic type: the address for a reference, else the raw (sign-extended) bits. */
    long raw(long p, int type) {
        if (type == 2) return id(p);
        switch (sizeOf(type)) {
            case 1: return at(p).get((int) (p & MASK));
            case 2: return at(p).getShort((int) (p & MASK));
            case 4: return i4(p);
            default: return i8(p);
        }
    }

    /** The boxed primitive for raw bits of a type. */
    static Object box(int type, long v) {
        switch (type) {
            case 4: return v != 0;
            case 5: return (char) v;
            case 6: return Float.intBitsToFloat((int) v);
            case 7: return Double.longBitsToDouble(v);
            case 8: return (byte) v;
            case 9: return (short) v;
            case 10: return (int) v;
            default: return v;
        }
    }
}
