// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.hprof;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.mat.snapshot.ClassHistogramRecord;
import org.eclipse.mat.snapshot.Histogram;
import org.eclipse.mat.snapshot.IPathsFromGCRootsComputer;
import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.SnapshotInfo;
import org.eclipse.mat.snapshot.model.GCRootInfo;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.IObject;
import org.eclipse.mat.snapshot.model.IStackFrame;
import org.eclipse.mat.snapshot.model.IThreadStack;
import org.eclipse.mat.util.IProgressListener;
import org.eclipse.mat.util.VoidProgressListener;

/** A binary HPROF dump read at open: dense ids in address order for the objects the GC roots reach (and all
 *  classes: those no root reaches become system-class roots), references in int arrays, dominator tree and
 *  retained sizes up front; field and array contents are read from the mapped file when asked for. */
public final class HprofSnapshot implements ISnapshot {
    /** An object's kind is the tag of its sub-record, the byte before its offset. */
    static final int CLASS = 0x20, INSTANCE = 0x21, OBJ_ARRAY = 0x22, PRIM_ARRAY = 0x23;
    /** The primitive types in HPROF basic type order (4..11) and in JVM descriptor letters. */
    private static final String[] PRIMS = {"boolean", "char", "float", "double", "byte", "short", "int", "long"};
    private static final String DESCRIPTORS = "ZCFDBSIJ";

    HprofFile file;
    private final File path;
    private String version;
    private long timestamp;
    private int ids, n;

    // Per object id (address order). Groupings are {start, ids}: group i is ids[start[i]..start[i+1]).
    private long[] addr, offset, retained;
    private int[] classId, shallow8, idom, roots, classIds, rootDist, approxMark;
    private int[][] out, in, dom, instances;
    private boolean[] isRoot;
    private int approxStamp;
    private HeapClass[] classes;
    private final Map<Integer, GCRootInfo[]> rootInfo = new HashMap<>();
    private final Map<String, List<HeapClass>> classesByName = new HashMap<>();
    private final Map<Integer, IThreadStack> threadStacks = new HashMap<>();
    /** Retained sizes of whole classes once calculated, so later histograms show them. */
    private final Map<Integer, Long> classRetained = new java.util.concurrent.ConcurrentHashMap<>();
    private SnapshotInfo info;

    // Read by parse (the UTF8 and LOAD CLASS records come before the heap dump), dropped by build.
    private Map<Long, String> names = new HashMap<>();
    private Map<Long, Long> classNameIds = new HashMap<>();
    private Map<Integer, Long> classNameIdsBySerial = new HashMap<>();
    private Map<Long, long[]> frames = new HashMap<>();
    private Map<Integer, long[]> traces = new HashMap<>();
    private Map<Long, int[]> threadObjects = new HashMap<>();
    private Map<Integer, List<long[]>> javaFrameRoots = new HashMap<>();
    private Map<Long, HeapClass> classByAddr = new HashMap<>();
    private LongArr pAddr = new LongArr(), pOffset = new LongArr(), pClass = new LongArr(), rootAddr = new LongArr();
    private IntArr pShallow = new IntArr(), rootType = new IntArr();

    private HprofSnapshot(File path) { this.path = path; }

    /** Reads a dump; a file that is not a binary HPROF dump gives an IllegalArgumentException. */
    public static HprofSnapshot open(File file, IProgressListener listener) throws Exception {
        HprofSnapshot s = new HprofSnapshot(file);
        if (listener == null) listener = new VoidProgressListener();
        listener.beginTask("Opening " + file.getName(), 100);
        try {
            s.file = new HprofFile(file);
            s.parse(listener);
            s.build(listener);
        } catch (RuntimeException | Error e) {
            s.dispose();
            throw e;
        }
        listener.done();
        return s;
    }

    /** Drops the data and the file mapping. */
    public void dispose() {
        if (file != null) file.close();
        addr = offset = retained = null;
        out = in = dom = instances = null;
        classes = null;
        threadStacks.clear();
        rootInfo.clear();
    }

    static void check(IProgressListener listener) {
        if (listener != null && listener.isCanceled()) throw new IProgressListener.OperationCanceledException();
    }

    // reading

    private void parse(IProgressListener listener) {
        HprofFile f = file;
        int end = 0;
        while (end < 64 && end < f.size && f.u1(end) != 0) end++;
        version = new String(f.bytes(0, end), StandardCharsets.ISO_8859_1);
        if (!version.startsWith("JAVA PROFILE 1.0.") || end + 13 > f.size)
            throw new IllegalArgumentException(path + " is not a binary HPROF heap dump (no \"JAVA PROFILE 1.0.x\" header)");
        ids = f.idSize = f.i4(end + 1);
        if (ids != 4 && ids != 8) throw new IllegalArgumentException("HPROF identifier size " + ids + " is not supported");
        timestamp = f.i8(end + 5);
        int reported = 0;
        for (long p = end + 13; p + 9 <= f.size; ) {
            int tag = f.u1(p);
            long len = f.u4(p + 5), body = p + 9;
            if (body + len > f.size) throw new IllegalArgumentException("truncated HPROF file: record at " + p + " runs past the end");
            if (tag == 0x01) names.put(f.id(body), new String(f.bytes(body + ids, (int) (len - ids)), StandardCharsets.UTF_8));
            if (tag == 0x02) {
                classNameIds.put(f.id(body + 4), f.id(body + 8 + ids));
                classNameIdsBySerial.put(f.i4(body), f.id(body + 8 + ids));
            }
            if (tag == 0x04) frames.put(f.id(body), new long[] {f.id(body + ids), f.id(body + 2L * ids), f.id(body + 3L * ids),
                f.i4(body + 4L * ids), f.i4(body + 4L * ids + 4)});
            if (tag == 0x05) {
                long[] fr = new long[f.i4(body + 8)];
                for (int i = 0; i < fr.length; i++) fr[i] = f.id(body + 12 + (long) i * ids);
                traces.put(f.i4(body), fr);
            }
            if (tag == 0x0C || tag == 0x1C) heapDump(body, body + len, listener);
            p = body + len;
            int pct = (int) (50 * p / f.size);
            if (pct > reported) listener.worked(pct - reported);
            reported = Math.max(reported, pct);
        }
    }

    private void heapDump(long p, long end, IProgressListener listener) {
        HprofFile f = file;
        for (int count = 0; p < end; count++) {
            if ((count & 0x3fff) == 0) check(listener);
            int t = f.u1(p++);
            if (t >= 0x01 && t <= 0x08 || t == 0xFF) {
                rootAddr.add(f.id(p));
                rootType.add(t);
            }
            switch (t) {
                case 0xFF: case 0x05: case 0x07: p += ids; break;
                case 0x01: p += 2L * ids; break;
                case 0x04: case 0x06: p += ids + 4; break;
                case 0x02: case 0x03: case 0x08:
                    if (t == 0x03) javaFrameRoots.computeIfAbsent(f.i4(p + ids), k -> new ArrayList<>()).add(new long[] {f.i4(p + ids + 4), f.id(p)});
                    if (t == 0x08) threadObjects.put(f.id(p), new int[] {f.i4(p + ids), f.i4(p + ids + 4)});
                    p += ids + 8;
                    break;
                case 0x20: p = classDump(p); break;
                case 0x21: {
                    long bytes = f.u4(p + 2L * ids + 4);
                    add(f.id(p), p, f.id(p + ids + 4), 2L * ids + bytes);
                    p += 2L * ids + 8 + bytes;
                    break;
                }
                case 0x22: {
                    long len = f.u4(p + ids + 4);
                    add(f.id(p), p, f.id(p + ids + 8), 2L * ids + 4 + len * ids);
                    p += 2L * ids + 8 + len * ids;
                    break;
                }
                case 0x23: {
                    long bytes = f.u4(p + ids + 4) * f.sizeOf(f.u1(p + ids + 8));
                    add(f.id(p), p, f.u1(p + ids + 8), 2L * ids + 4 + bytes);
                    p += ids + 9 + bytes;
                    break;
                }
                default: throw new IllegalArgumentException("unknown HPROF heap dump sub-record 0x" + Integer.toHexString(t) + " at offset " + (p - 1));
            }
        }
    }

    /** One object; cls is its class's address, or the element type of a primitive array. */
    private void add(long a, long off, long cls, long shallow) {
        pAddr.add(a);
        pOffset.add(off);
        pClass.add(cls);
        pShallow.add((int) ((shallow + 7) >>> 3));
    }

    private long classDump(long p) {
        HprofFile f = file;
        long q = p + 7L * ids + 8;
        int cp = f.u2(q);
        q += 2;
        for (int i = 0; i < cp; i++) q += 3 + f.sizeOf(f.u1(q + 2));
        int ns = f.u2(q);
        String[] sNames = new String[ns];
        long[] sValues = new long[ns];
        byte[] sTypes = new byte[ns];
        long staticBytes = 0;
        for (int i = 0, size; i < ns; i++, q += ids + 1 + size) {
            sNames[i] = name(f.id(q + 2));
            sTypes[i] = (byte) f.u1(q + 2 + ids);
            sValues[i] = f.raw(q + 3 + ids, sTypes[i]);
            staticBytes += size = f.sizeOf(sTypes[i]);
        }
        int nf = f.u2(q + 2);
        String[] fNames = new String[nf];
        byte[] fTypes = new byte[nf];
        for (int i = 0; i < nf; i++, q += ids + 1) {
            fNames[i] = name(f.id(q + 4));
            fTypes[i] = (byte) f.u1(q + 4 + ids);
        }
        long a = f.id(p);
        Long nameId = classNameIds.get(a);
        String cls = nameId == null ? "<unknown class 0x" + Long.toHexString(a) + ">" : javaName(name(nameId));
        classByAddr.put(a, new HeapClass(this, a, cls, f.id(p + ids + 4), f.id(p + 2L * ids + 4), sNames, sTypes, sValues, fNames, fTypes));
        add(a, p, 0, 2L * ids + staticBytes);
        return q + 4;
    }

    /** "java/lang/String" to "java.lang.String", "[[I" to "int[][]", "[Ljava/lang/Object;" to "java.lang.Object[]". */
    private static String javaName(String s) {
        int dims = 0;
        while (dims < s.length() && s.charAt(dims) == '[') dims++;
        String base = s.substring(dims);
        if (dims > 0 && base.length() == 1 && DESCRIPTORS.contains(base)) base = PRIMS[DESCRIPTORS.indexOf(base)];
        else if (dims > 0 && base.startsWith("L") && base.endsWith(";")) base = base.substring(1, base.length() - 1);
        return base.replace('/', '.') + "[]".repeat(dims);
    }

    private String name(long nameId) {
        return names.getOrDefault(nameId, "<unknown name 0x" + Long.toHexString(nameId) + ">");
    }

    // building

    private void build(IProgressListener listener) {
        HprofFile f = file;
        // Class layouts; the class of class objects and of primitive arrays.
        long javaLangClass = 0;
        long[] primClass = new long[12];
        for (HeapClass c : classByAddr.values()) {
            if (c.name.equals("java.lang.Class")) javaLangClass = c.addr;
            for (int t = 4; t < 12; t++) if (c.name.equals(PRIMS[t - 4] + "[]")) primClass[t] = c.addr;
        }
        for (HeapClass c : classByAddr.values()) layout(c);

        // Temporary ids: ranks in the sorted, de-duplicated addresses.
        int count = pAddr.size;
        long[] sorted = Arrays.copyOf(pAddr.a, count);
        Arrays.sort(sorted);
        int m = 0;
        for (int i = 0; i < count; i++) if (m == 0 || sorted[i] != sorted[m - 1]) sorted[m++] = sorted[i];
        long[] tOffset = new long[m];
        int[] tClass = new int[m], tShallow = new int[m];
        for (int i = 0; i < count; i++) {
            int r = rank(sorted, m, pAddr.a[i]), k = f.u1(pOffset.a[i] - 1);
            tOffset[r] = pOffset.a[i];
            tShallow[r] = pShallow.a[i];
            tClass[r] = rank(sorted, m, k == CLASS ? javaLangClass : k == PRIM_ARRAY ? primClass[(int) pClass.a[i]] : pClass.a[i]);
        }
        pAddr = pOffset = pClass = null;
        pShallow = null;
        listener.worked(5);

        // Outbound references by temporary id, each target once per object.
        int[] tStart = new int[m + 1], stamp = new int[m];
        IntArr edges = new IntArr();
        for (int t = 0; t < m; t++) {
            if ((t & 0xffff) == 0) check(listener);
            tStart[t] = edges.size;
            edge(edges, stamp, t, tClass[t]);
            long off = tOffset[t];
            int k = f.u1(off - 1);
            if (k == CLASS) {
                HeapClass c = classByAddr.get(sorted[t]);
                edge(edges, stamp, t, rank(sorted, m, c.superAddr));
                edge(edges, stamp, t, rank(sorted, m, c.loaderAddr));
                for (int i = 0; i < c.staticTypes.length; i++) if (c.staticTypes[i] == 2) edge(edges, stamp, t, rank(sorted, m, c.staticValues[i]));
            } else if (k == INSTANCE && tClass[t] >= 0 && classByAddr.get(sorted[tClass[t]]) != null) {
                HeapClass c = classByAddr.get(sorted[tClass[t]]);
                for (int i = 0; i < c.types.length; i++)
                    if (c.types[i] == 2) edge(edges, stamp, t, rank(sorted, m, f.id(off + 2L * ids + 8 + c.offsets[i])));
            } else if (k == OBJ_ARRAY) {
                for (long i = 0, len = f.u4(off + ids + 4); i < len; i++) edge(edges, stamp, t, rank(sorted, m, f.id(off + 2L * ids + 8 + i * ids)));
            }
        }
        tStart[m] = edges.size;
        int[] tOut = edges.a;
        edges = null;
        listener.worked(15);

        // Reachability from the GC roots, then from each class not reached yet (taken as a system-class root).
        boolean[] reached = new boolean[m];
        int[] queue = new int[m];
        int tail = 0;
        for (int i = 0; i < rootAddr.size; i++) tail = reach(rank(sorted, m, rootAddr.a[i]), reached, queue, tail, tStart, tOut, listener);
        for (int t = 0; t < m; t++) {
            if (f.u1(tOffset[t] - 1) == CLASS && !reached[t]) {
                rootAddr.add(sorted[t]);
                rootType.add(0x05);
                tail = reach(t, reached, queue, tail, tStart, tOut, listener);
            }
        }
        queue = null;

        // Keep the reached objects only, compacting every array in place (a kept object never moves up).
        int[] newId = new int[m];
        for (int t = 0; t < m; t++) newId[t] = reached[t] ? n++ : -1;
        int[] outStart = new int[n + 1], edgeSource = new int[tStart[m]];
        int w = 0;
        for (int t = 0; t < m; t++) {
            int id = newId[t];
            if (id < 0) continue;
            sorted[id] = sorted[t];
            tOffset[id] = tOffset[t];
            tShallow[id] = tShallow[t];
            tClass[id] = tClass[t] < 0 ? -1 : newId[tClass[t]];
            outStart[id] = w;
            for (int e = tStart[t]; e < tStart[t + 1]; e++) {
                edgeSource[w] = id;
                tOut[w++] = newId[tOut[e]];
            }
        }
        outStart[n] = w;
        addr = Arrays.copyOf(sorted, n);
        offset = Arrays.copyOf(tOffset, n);
        shallow8 = Arrays.copyOf(tShallow, n);
        classId = Arrays.copyOf(tClass, n);
        out = new int[][] {outStart, Arrays.copyOf(tOut, w)};
        in = group(n, out[1], edgeSource);
        edgeSource = null;

        // GC roots, with their kinds.
        isRoot = new boolean[n];
        Map<Integer, Set<Integer>> types = new TreeMap<>();
        for (int i = 0; i < rootAddr.size; i++) {
            int id = idOf(rootAddr.a[i]);
            if (id < 0) continue;
            isRoot[id] = true;
            types.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(rootType.a[i]);
        }
        roots = types.keySet().stream().mapToInt(Integer::intValue).toArray();
        types.forEach((id, ts) -> rootInfo.put(id, ts.stream().map(t -> new GCRootInfo(t)).toArray(GCRootInfo[]::new)));

        // Classes: ids, links, instances, names; statics that point at no object read as null.
        classes = classByAddr.values().toArray(new HeapClass[0]);
        for (HeapClass c : classes) {
            c.id = idOf(c.addr);
            c.superId = idOf(c.superAddr);
            c.loaderId = idOf(c.loaderAddr);
            for (int i = 0; i < c.staticValues.length; i++) if (c.staticTypes[i] == 2) c.staticValues[i] = live(c.staticValues[i]);
            classesByName.computeIfAbsent(c.name, k -> new ArrayList<>()).add(c);
        }
        Arrays.sort(classes, (a, b) -> Integer.compare(a.id, b.id));
        classIds = Arrays.stream(classes).mapToInt(c -> c.id).toArray();
        for (int id = 0; id < n; id++) if (classId[id] >= 0 && classIndex(classId[id]) < 0) classId[id] = -1;
        instances = group(classes.length, Arrays.stream(classId).map(c -> c < 0 ? -1 : classIndex(c)).toArray(), null);
        listener.worked(10);

        buildThreads();
        idom = new int[n];
        int[] order = new int[n];
        Dominators.compute(n, roots, isRoot, out[0], out[1], in[0], in[1], idom, order, listener);
        retained = new long[n + 1];
        for (int id = 0; id < n; id++) retained[id] = 8L * shallow8[id];
        for (int i = n - 1; i >= 0; i--) retained[idom[order[i]]] += retained[order[i]];
        dom = group(n + 1, idom, null);
        listener.worked(20);

        long used = 0;
        for (int id = 0; id < n; id++) used += 8L * shallow8[id];
        int loaders = (int) Arrays.stream(classes).filter(c -> c.loaderId >= 0).mapToInt(c -> c.loaderId).distinct().count();
        info = new SnapshotInfo(path.getAbsolutePath(), version, ids, new Date(timestamp), n, roots.length, classes.length, loaders, used);
        info.setProperty("$heapFormat", "HPROF");
        names = null;
        classNameIds = null;
        classNameIdsBySerial = null;
        frames = null;
        traces = null;
        threadObjects = null;
        javaFrameRoots = null;
        classByAddr = null;
        rootAddr = null;
        rootType = null;
    }

    /** Flattens a class's instance fields (own first, then the superclasses') with their offsets. */
    private void layout(HeapClass c) {
        if (c.names != null) return;
        HeapClass sup = classByAddr.get(c.superAddr);
        if (sup != null) layout(sup);
        String[] supNames = sup == null ? new String[0] : sup.names;
        byte[] supTypes = sup == null ? new byte[0] : sup.types;
        int k = c.ownNames.length;
        c.names = Arrays.copyOf(c.ownNames, k + supNames.length);
        System.arraycopy(supNames, 0, c.names, k, supNames.length);
        c.types = Arrays.copyOf(c.ownTypes, k + supTypes.length);
        System.arraycopy(supTypes, 0, c.types, k, supTypes.length);
        c.offsets = new int[c.types.length];
        for (int i = 1; i < c.types.length; i++) c.offsets[i] = c.offsets[i - 1] + file.sizeOf(c.types[i - 1]);
    }

    private static int rank(long[] sorted, int m, long a) {
        return a == 0 ? -1 : Math.max(-1, Arrays.binarySearch(sorted, 0, m, a));
    }

    private static void edge(IntArr edges, int[] stamp, int from, int to) {
        if (to < 0 || stamp[to] == from + 1) return;
        stamp[to] = from + 1;
        edges.add(to);
    }

    /** Marks what start reaches, breadth first; returns the new queue length. */
    private static int reach(int start, boolean[] reached, int[] queue, int tail, int[] outStart, int[] outIds, IProgressListener listener) {
        if (start < 0 || reached[start]) return tail;
        int head = tail;
        reached[start] = true;
        queue[tail++] = start;
        while (head < tail) {
            int v = queue[head++];
            if ((head & 0xffff) == 0) check(listener);
            for (int e = outStart[v]; e < outStart[v + 1]; e++) if (!reached[outIds[e]]) { reached[outIds[e]] = true; queue[tail++] = outIds[e]; }
        }
        return tail;
    }

    /** Groups values (the indexes when values is null) by key, 0 <= key < buckets; negative keys are skipped. */
    private static int[][] group(int buckets, int[] keys, int[] values) {
        int[] start = new int[buckets + 1];
        for (int k : keys) if (k >= 0) start[k + 1]++;
        for (int i = 0; i < buckets; i++) start[i + 1] += start[i];
        int[] grouped = new int[start[buckets]], fill = Arrays.copyOf(start, buckets);
        for (int i = 0; i < keys.length; i++) if (keys[i] >= 0) grouped[fill[keys[i]]++] = values == null ? i : values[i];
        return new int[][] {start, grouped};
    }

    private static int[] slice(int[][] groups, int i) { return Arrays.copyOfRange(groups[1], groups[0][i], groups[0][i + 1]); }

    /** Thread stacks from the thread-object roots, the stack traces and frames, and the java-frame roots (locals). */
    private void buildThreads() {
        threadObjects.forEach((threadAddr, serials) -> {
            int thread = idOf(threadAddr);
            if (thread < 0) return;
            long[] trace = traces.getOrDefault(serials[1], new long[0]);
            List<Set<Integer>> locals = new ArrayList<>();
            for (int i = 0; i < trace.length; i++) locals.add(new LinkedHashSet<>());
            for (long[] local : javaFrameRoots.getOrDefault(serials[0], List.of()))
                if (local[0] >= 0 && local[0] < trace.length && idOf(local[1]) >= 0) locals.get((int) local[0]).add(idOf(local[1]));
            IStackFrame[] fs = new IStackFrame[trace.length];
            for (int i = 0; i < trace.length; i++) {
                String text = frameText(frames.get(trace[i]));
                int[] ids = locals.get(i).stream().mapToInt(Integer::intValue).toArray();
                fs[i] = new IStackFrame() {
                    @Override public String getText() { return text; }
                    @Override public int[] getLocalObjectsIds() { return ids.clone(); }
                };
            }
            threadStacks.put(thread, fs::clone);
        });
    }

    /** "at pkg.Cls.method(sig)ret (File.java:12)", "(Native Method)", "(Unknown Source)". */
    private String frameText(long[] fr) {
        if (fr == null) return "at <unknown frame> (Unknown Source)";
        Long clsName = classNameIdsBySerial.get((int) fr[3]);
        String cls = clsName == null ? "<unknown class>" : javaName(name(clsName)), file = names.get(fr[2]);
        int line = (int) fr[4];
        String where = line == -3 ? "Native Method" : file == null ? "Unknown Source" : line > 0 ? file + ":" + line : file;
        return "at " + cls + "." + name(fr[0]) + name(fr[1]) + " (" + where + ")";
    }

    // for the model classes

    private int valid(int id) {
        if (id < 0 || id >= n) throw new IllegalArgumentException("no object with id " + id);
        return id;
    }

    private int idOf(long address) { return rank(addr, n, address); }

    private int classIndex(int id) { return Arrays.binarySearch(classIds, id); }

    /** The file offset of an instance's field values or an array's elements. */
    long dataOffset(int id) { return file.u1(offset[id] - 1) == PRIM_ARRAY ? offset[id] + ids + 9 : offset[id] + 2L * ids + 8; }

    int arrayLength(int id) { return file.i4(offset[id] + ids + 4); }

    int[] instancesOf(int classId) { return classIndex(classId) < 0 ? new int[0] : slice(instances, classIndex(classId)); }

    int instanceCount(int classId) {
        int i = classIndex(classId);
        return i < 0 ? 0 : instances[0][i + 1] - instances[0][i];
    }

    IClass classOf(int id) { return classId[valid(id)] < 0 ? null : classes[classIndex(classId[id])]; }

    /** The object at an address; null for 0 or an address that is no object of the snapshot. */
    IObject objectAt(long address) { return idOf(address) < 0 ? null : getObject(idOf(address)); }

    /** The address itself when it is an object of the snapshot, else 0: a dangling reference reads as null. */
    long live(long address) { return idOf(address) < 0 ? 0 : address; }

    boolean isGCRoot(int id) { return isRoot[id]; }

    /** Hops from the nearest GC root to each object (breadth first, forward). */
    synchronized int[] rootDistances() {
        if (rootDist == null) {
            int[] d = new int[n], queue = new int[n];
            Arrays.fill(d, -1);
            int tail = 0;
            for (int r : roots) { d[r] = 0; queue[tail++] = r; }
            for (int head = 0; head < tail; head++) {
                int v = queue[head];
                for (int e = out[0][v]; e < out[0][v + 1]; e++) if (d[out[1][e]] < 0) { d[out[1][e]] = d[v] + 1; queue[tail++] = out[1][e]; }
            }
            rootDist = d;
        }
        return rootDist;
    }

    // helpers for the queries

    public int getClassIdOf(int objectId) { return classId[valid(objectId)]; }

    /** The objects that only the given ones keep alive, the given ones included, ascending: the objects
     *  that the GC roots no longer reach once the given ones are taken away. */
    public int[] getRetainedSet(int[] ids, IProgressListener listener) {
        boolean[] reached = new boolean[n];
        for (int id : ids) reached[valid(id)] = true;
        int[] queue = new int[n];
        int tail = 0;
        for (int r : roots) tail = reach(r, reached, queue, tail, out[0], out[1], listener);
        IntArr set = new IntArr();
        for (int id = 0; id < n; id++) if (!reached[id]) set.add(id);
        for (int id : ids) set.add(id);
        return Arrays.stream(set.a, 0, set.size).sorted().distinct().toArray();
    }

    /** For ClassHistogramRecord: the retained size of a set of objects, precise (the set taken as a whole)
     *  or approximate, negated (the sum over the members that no other member dominates). */
    public synchronized long getRetainedSize(int[] ids, boolean approximation, IProgressListener listener) {
        long sum = 0;
        if (!approximation) {
            for (int id : getRetainedSet(ids, listener)) sum += 8L * shallow8[id];
            return sum;
        }
        ids = Arrays.stream(ids).sorted().distinct().toArray();
        // approxMark[v]: base = a member; base+1 = no member at or above v; base+2 = a member above v.
        if (approxMark == null || approxStamp > Integer.MAX_VALUE / 3 - 2) { approxMark = new int[n]; approxStamp = 0; }
        int base = 3 * ++approxStamp;
        for (int id : ids) approxMark[valid(id)] = base;
        IntArr walk = new IntArr();
        for (int i = 0; i < ids.length; i++) {
            if ((i & 0xfff) == 0) check(listener);
            boolean dominated = false;
            walk.size = 0;
            for (int v = idom[ids[i]]; v != n; v = idom[v]) {
                if (approxMark[v] == base || approxMark[v] == base + 2) { dominated = true; break; }
                if (approxMark[v] == base + 1) break;
                walk.add(v);
            }
            for (int k = 0; k < walk.size; k++) approxMark[walk.a[k]] = dominated ? base + 2 : base + 1;
            if (!dominated) sum += retained[ids[i]];
        }
        return -sum;
    }

    // ISnapshot

    @Override public SnapshotInfo getSnapshotInfo() { return info; }

    @Override public Histogram getHistogram(IProgressListener listener) {
        int[] all = new int[n];
        Arrays.setAll(all, i -> i);
        return histogram(all, listener);
    }

    @Override public Histogram getHistogram(int[] objectIds, IProgressListener listener) {
        int[] ids = Arrays.stream(objectIds).sorted().distinct().toArray();
        for (int id : ids) valid(id);
        return histogram(ids, listener);
    }

    private Histogram histogram(int[] ids, IProgressListener listener) {
        int[] keys = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            if ((i & 0xffff) == 0) check(listener);
            keys[i] = classId[ids[i]] < 0 ? -1 : classIndex(classId[ids[i]]);
        }
        int[][] byClass = group(classes.length, keys, ids);
        List<ClassHistogramRecord> records = new ArrayList<>();
        for (int i = 0; i < classes.length; i++) {
            int[] members = slice(byClass, i);
            long used = 0;
            for (int id : members) used += 8L * shallow8[id];
            if (members.length > 0) records.add(new ClassHistogramRecord(classes[i].name, classes[i].id, members, used,
                ids.length == n ? classRetained : null));
        }
        return new Histogram(records);
    }

    @Override public IObject getObject(int id) {
        switch (file.u1(offset[valid(id)] - 1)) {
            case CLASS: return classes[classIndex(id)];
            case INSTANCE: return new HeapInstance(this, id);
            case OBJ_ARRAY: return new HeapObjectArray(this, id);
            default: return new HeapPrimitiveArray(this, id, file.u1(offset[id] + ids + 8));
        }
    }

    @Override public int[] getInboundRefererIds(int id) { return slice(in, valid(id)); }
    @Override public int[] getImmediateDominatedIds(int id) { return slice(dom, id == -1 ? n : valid(id)); }
    @Override public long getRetainedHeapSize(int id) { return retained[valid(id)]; }
    @Override public long getHeapSize(int id) { return 8L * shallow8[valid(id)]; }

    @Override public Collection<IClass> getClassesByName(String name, boolean includeSubClasses) {
        List<HeapClass> found = classesByName.get(name);
        if (found == null) return null;
        Set<IClass> result = new LinkedHashSet<>(found);
        for (HeapClass c : includeSubClasses ? classes : new HeapClass[0])
            for (int s = c.superId; s >= 0; s = classes[classIndex(s)].superId)
                if (found.contains(classes[classIndex(s)])) result.add(c);
        return new ArrayList<>(result);
    }

    @Override public IThreadStack getThreadStack(int id) { return threadStacks.get(valid(id)); }

    @Override public IPathsFromGCRootsComputer getPathsFromGCRoots(int id, Map<IClass, Set<String>> excludeMap) {
        return new PathsComputer(this, valid(id), excludeMap);
    }

    @Override public int mapAddressToId(long address) {
        int id = idOf(address);
        // An address with no object gives an unchecked IllegalArgumentException in this stub,
        // unlike Eclipse Memory Analyzer, where mapAddressToId reports it with its checked
        // SnapshotException.
        if (id < 0) throw new IllegalArgumentException("no object at address 0x" + Long.toHexString(address));
        return id;
    }

    @Override public long mapIdToAddress(int id) { return addr[valid(id)]; }

    @Override public GCRootInfo[] getGCRootInfo(int id) {
        GCRootInfo[] r = rootInfo.get(valid(id));
        return r == null ? null : r.clone();
    }

    static final class IntArr {
        int[] a = new int[16];
        int size;
        void add(int v) { if (size == a.length) a = Arrays.copyOf(a, size * 2); a[size++] = v; }
    }

    static final class LongArr {
        long[] a = new long[1024];
        int size;
        void add(long v) { if (size == a.length) a = Arrays.copyOf(a, size * 2); a[size++] = v; }
    }
}
