/*
 * Turns a machine's state into a byte image and back. write and read wrap a byte array in a Writer
 * or Reader and handle the header (magic number, format and instruction set). They then pass it to
 * a caller-supplied body, which decides what is saved; the reading body must make the matching
 * calls in the same order. Each value starts with a one-byte tag, and each string or heap object
 * takes the next id in order of first appearance, so a later occurrence is written as a reference
 * and the reader, numbering the same way, hands back one instance. Natives and modules found in
 * the builtins are written by name, and code as a unit plus function index, with the unit's source
 * recompiled on read.
 */
package com.melnevex.tech.volt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * Saves a machine to an image and restores it from one.
 **/
public final class VoltImage {
    private VoltImage() {
    }

    /** The format of the file. */
    public static final int FORMAT = 1;

    private static final int MAGIC = 0x564F4C54; // 'VOLT'

    /**
     * One tag byte precedes each value, and writer and reader switch on the same numbers. NULL,
     * TRUE, FALSE and DOUBLE carry no id, REF and TEXT_REF point back at an id, and every other
     * tag the writer emits takes a new id.
     */
    private static final int NULL = 0, TRUE = 1, FALSE = 2, DOUBLE = 3, REF = 4, STRING = 5, TEXT_REF = 6, LIST = 7,
            MAP = 8, RANGE = 9, CELL = 10, CLOSURE = 11, NATIVE = 12, MODULE = 13,
            IMPORT = 14, JLIST = 15, JMAP = 16, ITER = 17, HOST = 18, UNIT = 19;

    // The largest text or container size an image may give.
    private static final int MAX_ITEMS = 16777216;

    // Thrown when an image cannot be written or read.
    public static final class ImageException
            extends RuntimeException {
        public ImageException(String m) {
            super(m);
        }
    }

    /**
     * Receives the writer or reader once the header is done; an IOException it throws becomes an
     * ImageException in write or read.
     */
    @FunctionalInterface
    public interface Body<T> {
        void accept(T w)
                throws IOException;
    }
    /**
     * Saves values the machine itself does not know. The writer asks handles only after every
     * built-in case failed, and it registers the value before calling write; read is called per
     * HOST tag with nothing else to go by, so it must consume exactly what write produced.
     */
    public interface Host {
        boolean handles(Object v);

        void write(Object v, Writer w)
                throws IOException;

        Object read(Reader r)
                throws IOException;
    }

    // Collects the natives and modules reachable from the builtins, one level deep.
    // A module keeps the first name it is found under, in name order.
    private static void names(Map<String, Object> builtins,
                              Map<Object, String> modules, Map<String, NativeFn> natives) {
        // The TreeMap copy gives name order, so when one map is bound under two names, such as
        // "io" and "sys", putIfAbsent keeps "io". Natives are keyed by their own name, not by the
        // binding's.
        for (var e : new TreeMap<>(builtins).entrySet()) {
            if (e.getValue() instanceof NativeFn n) natives.putIfAbsent(n.name, n);
            if (e.getValue()instanceof VMap m) {
                modules.putIfAbsent(m, e.getKey());
                for (var f : m.entrySet()) {
                    if (f.getValue() instanceof NativeFn n) natives.putIfAbsent(n.name, n);
                    // A map inside a module is named by a dotted path, so key "math" holding
                    // "trig" gives "math.trig"; maps nested deeper get no name and are written by
                    // contents.
                    if (f.getValue()instanceof VMap) modules.putIfAbsent((VMap) f.getValue(), e.getKey() + "." + f.getKey());
                }
            }
        }
    }
    /**
     * Builds the image in memory: the header, then whatever the body writes. A StackOverflowError
     * from any call made while writing is reported as an ImageException, like an I/O failure.
     */
    public static byte[] write(Map<String, Object> builtins, Function<String, String> rom, Host host, Body<VoltImage.Writer> body) {
        try {
            var bytes = new ByteArrayOutputStream(16 * 1024);
            var w = new VoltImage.Writer(bytes, builtins, rom, host);
            w.header();
            body.accept(w);
            w.out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new VoltImage.ImageException("could not write the image: " + e.getMessage());
        } catch (StackOverflowError e) {
            throw new VoltImage.ImageException("could not write the image: it is nested too deeply");
        }
    }

    /**
     * Checks the header and runs the body over the bytes. A runtime failure caused by malformed
     * data, such as a bad cast or an id out of range, is rewrapped as a damaged-image
     * ImageException; one that already is an ImageException passes through unchanged.
     */
    public static void read(byte[] image, Map<String, Object> builtins, Function<String, String> rom, Host host, Body<VoltImage.Reader> body) {
        try {
            var r = new VoltImage.Reader(new DataInputStream(new ByteArrayInputStream(image)), builtins, rom, host);
            r.header();
            body.accept(r);
        } catch (IOException e) {
            throw new VoltImage.ImageException("the image is damaged: " + e.getMessage());
        } catch (RuntimeException e) {
            if (e instanceof VoltImage.ImageException) throw e;
            throw new VoltImage.ImageException("the image is damaged: " + e);
        } catch (StackOverflowError e) {
            throw new VoltImage.ImageException("the image is nested too deeply");
        }
    }

    /** Writes a machine out. One value may appear twice or in cycles: It is written once. */
    public static final class Writer {
        private final DataOutputStream out;
        /**
         * Ids of non-string objects by identity, so two equal but distinct lists get separate ids.
         */
        private final Map<Object, Integer> ids = new IdentityHashMap<>(); // Of the heap objects.
        /**
         * Module maps from the builtins, by identity, to their names.
         */
        private final Map<Object, String> modules;
        private final Map<String, NativeFn> natives = new HashMap<>();
        private final Function<String, String> rom;
        private final Host host;
        /**
         * Units already written, numbered 0, 1, … in the order first reached; the reader appends
         * units in that same order, so the numbers agree.
         */
        private final Map<Unit,Integer> unitIds = new IdentityHashMap<>();
        /**
         * Strings are shared by equality, not identity: any later equal text becomes a TEXT_REF.
         */
        private final Map<String, Integer> texts = new HashMap<>();

        /**
         * Counts every STRING and object tag written so far, since strings and objects draw ids
         * from this one counter.
         */
        private int next;

        Writer(OutputStream out, Map<String, Object> builtins,
               Function<String, String> rom, Host host) {
            this.out = new DataOutputStream(out);
            this.rom= rom;
            this.host = host;
            this.modules = new IdentityHashMap<>();
            // Both sides build their name tables with names, so modules and natives are named by
            // the same rule.
            names(builtins, modules, natives);
        }

        private void header() throws IOException {
            // Magic number, format, then instruction set 1; the reader checks all three in this
            // order.
            out.writeInt(MAGIC); out.writeInt(FORMAT); out.writeInt(1);
        }

        public int units() {
            return unitIds.size();
        }

        public void writeInt(int v) throws IOException {
            out.writeInt(v);
        }


        public void writeLong(long v) throws IOException {
            out.writeLong(v);
        }

        public void writeBoolean(boolean v) throws IOException {
            out.writeBoolean(v);
        }

        public void writeByte(int v) throws IOException {
            out.writeByte(v);
        }

        /** A double by its raw bits, so -0.0 and every NaN come back as they were. */
        public void writeDouble(double v) throws IOException {
            out.writeLong(Double.doubleToRawLongBits(v));
        }

        /**
         * A string, null written as -1. All-ASCII text is written one byte a character, other
         * text two bytes a character.
         */
        public void string(String s) throws IOException {
            if (s==null) { out.writeInt(-1); return; }
            out.writeInt(s.length());
            boolean ascii = true;
            // The loop stops at the first char of 128 or above. Example: "hi" is written as length
            // 2, true, then two bytes; "é" as length 1, false, then one two-byte char.
            for (int i = 0; i < s.length() && ascii; i++) ascii = s.charAt(i) < 128;
            out.writeBoolean(ascii);
            if (ascii) {
                var b = new byte[s.length()];
                for (int i = 0; i < b.length; i++) b[i] = (byte) s.charAt(i);
                out.write(b);
            } else {
                for (int i = 0; i < s.length(); i++) out.writeChar(s.charAt(i));
            }
        }

        /**
         * Strings use up an id too, so the numbering matches the reader, which reserves a slot for
         * each STRING; strings are found again through texts, not ids.
         */
        private int register(Object o) {
            int id = next++;
            if (!(o instanceof String)) ids.put(o, id);
            return id;
        }

        /** One value, with nested containers walked on an explicit stack rather than by recursion.
         * @param v anything. */
        public void value(Object v) throws IOException {
            var open = new ArrayDeque<Iterator<?>>();

            // Items go out depth-first: a container's header is written and its item iterator
            // pushed, and the loop drains the top iterator before returning to the one below.
            // Example: a VList holding 1.0 and a VList holding 2.0 gives LIST 2, DOUBLE 1.0, LIST
            // 1, DOUBLE 2.0, the order Reader.read consumes.
            one(v, open);
            while (!open.isEmpty()) {
                var rest = open.peek();
                // An exhausted iterator is popped, since its container is complete.
                if (rest.hasNext()) one(rest.next(), open); else open.pop();
            }
        }

        /** A null, boolean or double written inline; anything else goes to object. */
        private void one(Object v, ArrayDeque<Iterator<?>> open) throws IOException {
            switch (v) {
                case null -> out.writeByte(NULL);
                case Boolean b -> out.writeByte(b ? TRUE : FALSE);
                case Double d -> { out.writeByte(DOUBLE); out.writeLong(Double.doubleToRawLongBits(d)); }
                default -> object(v, open);
            }
        }

        /**
         * A map's keys and values in its iteration order, each value right after its key.
         */
        private static Iterator<Object> pairs(Map<?, ?> m) {
            var entries = m.entrySet().iterator();
            // Lets a map share the stack with lists: each entry yields two items, so a map of size
            // n produces 2n, matching the reader's 2 * count().
            return new Iterator<>() {
                private Object value;
                private boolean valueNext;

                @Override
                public boolean hasNext() {
                    return valueNext || entries.hasNext();
                }

                @Override
                public Object next() {
                    if (valueNext) {
                        valueNext = false;
                        return value;
                    }
                    // The value is held back until the next call, so a key that is itself a
                    // container has all its items written before its value.
                    var e = entries.next();
                    value = e.getValue();
                    valueNext = true;
                    return e.getKey();
                }
            };
        }

        /**
         * Writes a string, a reference, or a new object's tag and fixed fields; a container's
         * items are pushed onto open for value's loop, not written here. Checks run in order:
         * string cache, identity ids, module names, then the object's kind.
         */
        @SuppressWarnings("unchecked")
        private void object(Object v, ArrayDeque<Iterator<?>> open) throws IOException {
            if (v instanceof String s) {
                var same = texts.get(s);
                if (same != null) { out.writeByte(TEXT_REF); out.writeInt(same); return; }
                texts.put(s, register(s));
                out.writeByte(STRING); string(s);
                return;
            }
            // Checked before the module lookup, so a module reached a second time is a REF to its
            // first MODULE.
            var id = ids.get(v);
            if (id != null) { out.writeByte(REF); out.writeInt(id); return; }

            var module = modules.get(v);
            if (module != null) {
                // Written by its name, not its contents, so it is one module in every place it is used.
                register(v); out.writeByte(MODULE); string(module); return;
            }

            switch (v) {
                // Registered before its items, so a list that contains itself writes that item as
                // a REF to its own id.
                case VList l -> { register(l); out.writeByte(LIST); out.writeInt(l.size()); open.push(l.iterator()); }
                case VMap m -> { register(m); out.writeByte(MAP); out.writeInt(m.size()); open.push(pairs(m)); }
                case VRange r -> {
                    register(r); out.writeByte(RANGE);
                    // Raw double bits in start, end, step order, the order the reader's
                    // constructor call reads them.
                    writeDouble(r.start());
                    writeDouble(r.end());
                    writeDouble(r.step());
                }
                // The cell's single value goes through the stack like a one-item list.
                case Cell c -> { register(c); out.writeByte(CELL); open.push(Collections.singletonList(c.value).iterator()); }
                case Closure c -> {
                    // Before its captured values: One that captured it must find it here.
                    register(c); out.writeByte(CLOSURE); proto(c.proto); out.writeInt(c.upvalues.length);
                    open.push(Arrays.asList(c.upvalues).iterator());
                }
                case NativeFn n -> {
                    // Only the native that the builtins hold under this name, by identity, can be
                    // named, because the reader finds it by that name alone.
                    if (natives.get(n.name)!=n) throw new ImageException("cannot save the native " + n.name + ": it is not one of the machine's");
                    register(n); out.writeByte(NATIVE); string(n.name);
                }
                case Vm.Import imp -> { register(imp); out.writeByte(IMPORT); string(imp.path()); }
                case List<?> l -> { register(l); out.writeByte(JLIST); out.writeInt(l.size()); open.push(l.iterator()); }
                case Map<?, ?> m -> {
                    register(m); out.writeByte(JMAP);
                    // The kind byte lets the reader rebuild the iteration order: 1 for
                    // LinkedHashMap, 2 for TreeMap, 0 for any other map, which comes back as a
                    // HashMap; a TreeMap comes back with natural ordering.
                    out.writeByte(m instanceof LinkedHashMap ? 1 : (m instanceof TreeMap ? 2 : 0));
                    out.writeInt(m.size()); open.push(pairs(m));
                }
                default -> {
                    // Iterators and host values are registered before their own writers run, so
                    // anything they write that points back at them becomes a REF.
                    if (Vm.isIter(v)) { register(v); out.writeByte(ITER); Vm.writeIter(v, this); }
                    else if (host != null && host.handles(v)) {
                        register(v); out.writeByte(HOST); host.write(v, this);
                    } else throw new ImageException("cannot save a " + v.getClass().getSimpleName());
                }
            }
        }

        /**
         * Writes a function as its unit id and its index within that unit.
         */
        private void proto(Proto p) throws IOException {
            if (p.unit==null) throw new ImageException("code without a unit: " + p.name);
            var u = unitIds.get(p.unit);

            if (u == null) { // The first function written from a unit carries the unit itself.
                // The new id is the current count, so the first unit is 0 and the second 1.
                u = unitIds.size(); unitIds.put(p.unit, u);
                // -1 tells the reader that unit data comes before the id.
                out.writeInt(-1);
                var unit = p.unit; string(unit.chunk); out.writeBoolean(unit.repl);
                // The reader takes exactly 32 bytes here and compares them with a hash of the
                // source it obtains.
                out.write(unit.hash());
                // The source is embedded only when the ROM no longer holds the same text.
                var now = rom.apply(unit.chunk);
                // Example: if the ROM returns null for the chunk, or text differing from
                // unit.source, embedded is true and the source follows; if it returns equal text,
                // only the flag is written and the reader fetches the source from its own ROM.
                var embedded = now==null || !now.equals(unit.source);
                out.writeBoolean(embedded);
                if (embedded) string(unit.source);
            }

            // Written on every call, first time or not, followed by the function's index in its
            // unit.
            out.writeInt(u);
            out.writeInt(p.index);
        }

        /** Writes a whole machine. */
        public void vm(Vm vm) throws IOException { vm.save(this); }
        /** The contents of every known module, in name order. */
        public void modules() throws IOException {
            // Sorting by name makes the order independent of the identity map.
            var all = new ArrayList<>(modules.entrySet());
            all.sort(Map.Entry.comparingByValue());
            out.writeInt(all.size());
            for (var e : all) {
                string(e.getValue());
                var m = (VMap) e.getKey();
                out.writeInt(m.size());
                // Keys and values go through value with the shared id table, so an object written
                // earlier in the image comes back as a REF here.
                for (var f : m.entrySet()) { value(f.getKey()); value(f.getValue()); }
            }
        }
    }
    /** Reads a machine back. An object written once and referenced again comes back as the same object. */
    public static final class Reader {
        private final DataInputStream in;
        /**
         * Objects by id in the order their tags were read; index i is the object the writer gave
         * id i.
         */
        private final List<Object> objects = new ArrayList<>();
        private final Map<String, Object> modules = new HashMap<>();
        private final Map<String, NativeFn> natives = new HashMap<>();
        private final Function<String, String> rom;
        private final Host host;
        private final List<List<Proto>> units = new ArrayList<>();
        private final List<Unit> unitList = new ArrayList<>();

        Reader(DataInputStream in, Map<String, Object> builtins, Function<String, String> rom, Host host) {
            this.in = in;
            this.rom=rom;
            this.host = host;
            var byObject = new IdentityHashMap<Object, String>();
            names(builtins, byObject, natives);
            // Inverts the identity map so a MODULE tag's name leads to the map.
            for (var e : byObject.entrySet()) modules.put(e.getValue(), e.getKey());
        }

        private void header() throws IOException {
            if (in.readInt()!=MAGIC) throw new ImageException("not a Volt machine image");
            var format = in.readInt();
            if (format!=FORMAT) throw new ImageException("image format " + format + ", this machine reads " + FORMAT);
            var isa = in.readInt();
            if (isa!=1) throw new ImageException("its programs were compiled for Volt instruction set " + isa + ", this is 1");
        }

        /**
         * Reads the unit data that follows a -1. The source comes from the image if embedded, else
         * from this machine's ROM; hashed with the repl flag it must equal the stored hash before
         * it is compiled. Its functions are then appended under the next unit number.
         */
        private void unit() throws IOException {
            var chunk = string();
            var repl = in.readBoolean();
            var hash = in.readNBytes(32);
            var embedded = in.readBoolean();
            var source = embedded ? string() : rom.apply(chunk);
            if (source==null) throw new ImageException(chunk + " is no longer in the ROM");
            if (!Arrays.equals(hash, Unit.hash(source, repl))) throw new ImageException(chunk + (embedded ? " is damaged" : " changed in the ROM since the image was made"));
            var root = Compiler.compile(source, chunk, repl);
            unitList.add(root.unit); units.add(root.unit.protos);
        }

        /**
         * A copy, in unit-number order.
         */
        public List<Unit> units() { return List.copyOf(unitList); }

        public int readInt() throws IOException { return in.readInt(); }

        public long readLong() throws IOException { return in.readLong(); }

        public boolean readBoolean() throws IOException { return in.readBoolean(); }

        /**
         * Signed: a byte of 128 or more comes back negative.
         */
        public int readByte() throws IOException { return in.readByte(); }

        /**
         * Inverse of writeDouble, so the raw bits give back the same NaN or -0.0.
         */
        public double readDouble() throws IOException { return Double.longBitsToDouble(in.readLong()); }

        /**
         * Mirrors Writer.string: any negative length is null, and one over MAX_ITEMS is refused
         * before allocating.
         */
        public String string() throws IOException {
            var n = in.readInt();
            if (n<0) return null;
            if (n>MAX_ITEMS) throw new ImageException("text too long: " + n);
            if (in.readBoolean()) {
                // ASCII: one byte a character.
                var b = in.readNBytes(n);
                var c = new char[n];
                // The mask keeps each char in 0..127 whatever byte was read.
                for (int i = 0; i < n; i++) c[i] = (char) (b[i] & 127);
                return new String(c);
            }
            var c = new char[n];
            for (int i = 0; i < n; i++) c[i] = in.readChar();
            return new String(c);
        }

        /**
         * A slot is taken before a value's fields or items are read, so ids line up with the
         * writer's register calls and a reference back into an unfinished container finds it.
         */
        private int reserve() { objects.add(null); return objects.size() - 1; }
        @SuppressWarnings("unchecked") private <T> T set(int id, T o) { objects.set(id, o); return o; }

        /**
         * Reads one value. Nested containers are filled through an explicit stack rather than by
         * recursion.
         */
        public Object value() throws IOException { return read(in.readByte(), null); }

        /**
         * A container still waiting for items. made is returned when it is done; into receives the
         * items, which for a closure is its cells array; left counts items still to come.
         */
        private static final class Open {
            final Object made, into;
            int left;
            private Object key;
            private boolean keyRead;
            private int index;

            Open(Object made, Object into, int left) { this.made = made; this.into = into; this.left = left; }

            void add(Object item) {
                left--;
                if (into instanceof Cell c) c.value = item;
                else if (into instanceof Cell[] cells) cells[index++] = (Cell) item;
                else if (into instanceof List<?> l) ((java.util.List<Object>) l).add(item);
                else if (into instanceof Map<?, ?> m) {
                    // A map alternates: the first item of each pair is held as the key, the second
                    // is put under it.
                    if (!keyRead) key = item; else ((Map<Object, Object>) m).put(key, item);
                    keyRead = !keyRead;
                }
            }
        }

        /**
         * Runs begin for the first tag, then keeps reading items into whichever container is on
         * top until the stack empties, returning the outermost value.
         */
        private Object read(int tag, Map<?, ?> into) throws IOException {
            var open = new ArrayDeque<Open>();
            var v = begin(tag, into, open);
            while (!open.isEmpty()) {
                var top = open.peek();
                if (top.left > 0) {
                    var depth = open.size();
                    // begin pushes an Open only for a container with items. If the stack did not
                    // grow, the item is complete and goes in at once; otherwise it is added to its
                    // parent when it is popped. Example: an empty list has count 0, pushes nothing
                    // and is added immediately.
                    var item = begin(in.readByte(), null, open);
                    if (open.size() == depth) top.add(item);
                } else { open.pop(); v = top.made; if (!open.isEmpty()) open.peek().add(v); }
            }
            return v;
        }

        private int count() throws IOException {
            int n = in.readInt();
            // Negative or oversized counts are refused before any container is filled.
            if (n<0 || n>MAX_ITEMS) throw new ImageException("bad size " + n);
            return n;
        }

        /** An open container: It waits here for its items. */
        private static Object opened(ArrayDeque<Open> open, Object made, Object into, int left) {
            // An empty container is complete at once and never goes on the stack.
            if (left>0) open.push(new Open(made, into, left));
            return made;
        }

        /**
         * Reads a map into one made beforehand. A reference is accepted only if it points at that
         * same map.
         */
        public <M extends Map<?, ?>> M fill(M into) throws IOException {
            var tag = in.readByte();
            // A REF here means the map was written earlier in the image; it is accepted only when
            // it is this same object, so no second copy appears.
            if (tag==REF) {
                var known = (Object) objects.get(in.readInt());
                if (known != into) throw new ImageException("a map was shared where it should not be");
                return into;
            }
            if (tag != JMAP) throw new ImageException("expected a map, found tag " + tag);
            return (M) read(JMAP, into);
        }

        /**
         * Values without an id return at once; any other tag first reserves its id, then builds
         * the object, and containers are registered with open so their items follow.
         */
        private Object begin(int tag, Map<?, ?> target, ArrayDeque<Open> open) throws IOException {
            return switch (tag) {
                case NULL -> null;
                case TRUE -> true;
                case FALSE -> false;
                case DOUBLE -> Double.longBitsToDouble(in.readLong());
                case REF, TEXT_REF -> objects.get(in.readInt());
                default -> {
                    int id = reserve();
                    yield switch (tag) {
                        case STRING -> set(id, string());
                        case LIST -> { var l = set(id, new VList()); yield opened(open, l, l, count()); }
                        case MAP -> { var m = set(id, new VMap()); yield opened(open, m, m, 2 * count()); }
                        // Java evaluates arguments left to right, so these are start, end and step
                        // as written.
                        case RANGE -> set(id, new VRange(readDouble(), readDouble(), readDouble()));
                        case CELL -> { var c = set(id, new Cell(null)); yield opened(open, c, c, 1); }
                        case CLOSURE -> {
                            // The id is reserved before proto(), which may read and compile a
                            // whole unit; this matches the writer, which registers the closure
                            // before writing its function.
                            var p = proto();
                            var n = in.readInt();
                            // The captured count must equal the function's upvalue count for the
                            // cells to line up.
                            if (n != p.upvalueIndex.length) throw new ImageException("a function of " + p.name + " with " + n + " captured values");
                            var cells = new Cell[n];
                            // The closure exists before its cells are filled, so a cell whose
                            // value refers back to it gets this very object.
                            var c = set(id, new Closure(p, cells));
                            yield opened(open, c, cells, n);
                        }
                        case NATIVE -> {
                            var name = string();
                            var n = natives.get(name);
                            if (n==null) throw new ImageException("this machine has no native " + name);
                            yield set(id, n);
                        }
                        case MODULE -> {
                            var path = string();
                            var m = modules.get(path);
                            if (m==null) throw new ImageException("this machine has no module " + path);
                            yield set(id, m);
                        }
                        case IMPORT -> set(id, new Vm.Import(string()));
                        case JLIST -> { var l = set(id, new ArrayList<>()); yield opened(open, l, l, count()); }
                        case JMAP -> {
                            // A map being filled takes the items itself; otherwise a new map of
                            // the written kind is made.
                            var kind = in.readByte();
                            // With a target the kind byte is read but unused, since fill supplies
                            // the map.
                            Map<?, ?> m = target != null ? target : kind == 1 ? new LinkedHashMap<>() : kind == 2 ? new TreeMap<>() : new HashMap<>();
                            set(id, m);
                            yield opened(open, m, m, 2 * count());
                        }
                        // Vm.readIter and host.read get this reader and may read nested values,
                        // which take ids after this one.
                        case ITER -> set(id, Vm.readIter(this));
                        case HOST -> {
                            if (host == null) throw new ImageException("a host value, and no host to read it");
                            yield set(id, host.read(this));
                        }
                        default -> throw new ImageException("unknown tag " + tag);
                    };
                }
            };
        }

        private Proto proto() throws IOException {
            var u = in.readInt();
            // -1 means a new unit precedes the id; it is compiled first and must become the unit
            // number the writer gave next.
            if (u==-1) { unit(); u = in.readInt(); }
            var p = in.readInt();
            // Both indexes are checked so a bad image fails with an ImageException instead of an
            // index error.
            if (u<0 || u>=units.size() || p<0 || p>=units.get(u).size()) throw new ImageException("no function " + u + "/" + p);
            return units.get(u).get(p);
        }

        public Vm vm(Map<String, Object> builtins) throws IOException { return Vm.load(this, builtins, null); }

        public Vm vmInto(Map<String, Object> builtins, Map<String, Object> globals) throws IOException { return Vm.load(this, builtins, globals); }

        /**
         * Restores the contents of this machine's own modules, found by name.
         */
        public void modules() throws IOException {
            // The loop runs n times.
            for (int n = in.readInt(); n --> 0; ) {
                var path = string();
                var m = modules.get(path);
                if (!(m instanceof VMap)) throw new ImageException("this machine has no module " + path);
                @SuppressWarnings("unchecked") var map = (VMap) m;
                int size = in.readInt();
                // Cleared first, so the module ends up holding exactly the saved entries.
                map.clear();
                // Arguments evaluate left to right, so each key is read before its value, as the
                // writer wrote them.
                for (int i = 0; i < size; i++) map.put(value(), value());
            }
        }
    }
}
