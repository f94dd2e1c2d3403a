package com.melnevex.tech.computer;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * An in-memory filesystem image — the contents of one Floppy Disk.
 *
 * <p>Deliberately simple and flat: paths are '/'-separated, case-insensitive
 * (normalized to lowercase, leading/trailing slashes stripped).
 * Directories are implicit — a directory "exists" if any stored file lives
 * beneath it — but can also be created explicitly ({@link #mkdir}), which
 * stores a hidden ".dir" marker file.
 *
 * <p>Immutable in the value sense: every mutation returns a new instance.
 *
 * <p>{@code label} is an optional volume name of at most 16 chars from
 * [a-z0-9_-].
 */
public final class DiskFilesystem {
    /** Maximum length of one file's text on the wire. */
    public static final int MAX_TEXT = 1_048_576;
    /** Maximum chars per piece when a long text is split for saving. */
    static final int SAVE_PIECE = 16_000;
    /**
     * Save codec for file text: a plain string when it fits in one piece,
     * otherwise a list of pieces that is joined back together on load.
     */
    private static final Codec<String> SAVED_TEXT = Codec.either(
            Codec.STRING, Codec.STRING.listOf()).xmap(
            e -> e.map(s -> s, l -> String.join("", l)),
            s -> s.length() <= SAVE_PIECE
                    ? Either.left(s)
                    : Either.right(pieces(s)));

    /** Split {@code s} into pieces of at most {@link #SAVE_PIECE} chars, never
     *  cutting a surrogate pair (so the join re-joins the string exactly). */
    private static List<String> pieces(String s) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            // Example: a 40,000-char string yields pieces of 16,000, 16,000 and 8,000 chars.
            int end = Math.min(s.length(), i + SAVE_PIECE);
            // Stepping back one char keeps a high surrogate together with its low surrogate in the
            // next piece; the last piece never needs this because end equals the length.
            if (end < s.length() && Character.isHighSurrogate(s.charAt(end - 1))) end--;
            out.add(s.substring(i, end));
            i = end;
        }
        return out;
    }
    private static final StreamCodec<ByteBuf, String> TEXT =
            ByteBufCodecs.stringUtf8(MAX_TEXT);

    /**
     * Missing "cap" and "label" fall back to 64,000 and "", so saves without them still load;
     * "files" is required.
     */
    public static final Codec<DiskFilesystem> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("cap", 64_000).forGetter(DiskFilesystem::capacityBytes),
            Codec.STRING.optionalFieldOf("label", "").forGetter(DiskFilesystem::label),
            Codec.unboundedMap(Codec.STRING, SAVED_TEXT).fieldOf("files")
                    .forGetter(DiskFilesystem::filesView)
    ).apply(i, DiskFilesystem::create));

    /**
     * File names and contents are each capped at MAX_TEXT on the wire, while the label uses the
     * general UTF-8 string limit.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DiskFilesystem> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, DiskFilesystem::capacityBytes,
                    ByteBufCodecs.STRING_UTF8, DiskFilesystem::label,
                    ByteBufCodecs.map(LinkedHashMap::new, TEXT, TEXT),
                    DiskFilesystem::filesView,
                    DiskFilesystem::create);

    private final int capacityBytes;
    private final String label;
    private final TreeMap<String, String> files;

    public DiskFilesystem(int capacityBytes) {
        this(capacityBytes, "", Map.of());
    }

    public DiskFilesystem(int capacityBytes, String label) {
        this(capacityBytes, label, Map.of());
    }

    private DiskFilesystem(int capacityBytes, String label, Map<String, String> files) {
        // Capacity is floored at 256 on every construction path, so a stored or requested value
        // below that is raised.
        this.capacityBytes = Math.max(256, capacityBytes);
        this.label = sanitizeLabel(label);
        TreeMap<String, String> m = new TreeMap<>();
        if (files != null) {
            for (var e : files.entrySet()) {
                // Keys are normalized again here, so two raw names that normalize alike collapse
                // to one entry and the later one in iteration order wins.
                String k = normalize(e.getKey());
                // Names that normalize to empty are dropped, so the root can never hold file
                // content.
                if (!k.isEmpty()) m.put(k, e.getValue() == null ? "" : e.getValue());
            }
        }
        this.files = m;
    }

    /** Codec factory — file names are normalized, null contents become empty. */
    public static DiskFilesystem create(int capacityBytes, String label, Map<String, String> files) {
        return new DiskFilesystem(capacityBytes, label, files);
    }

    /** Factory for a labeled default-capacity disk from a file map. */
    public static DiskFilesystem fromLabelAndMap(String label, Map<String, String> map) {
        return new DiskFilesystem(64_000, label, map);
    }

    /** Map-only factory: default capacity and an empty label. Names are
     *  normalized like every other entry point. */
    public static DiskFilesystem fromMap(Map<String, String> map) {
        return fromLabelAndMap("", map);
    }

    /** Normalize a path to its canonical form: lowercase, '/' separators, no
     *  leading slash, no trailing slash. */
    public static String normalize(String path) {
        if (path == null || path.isBlank()) return "";
        // Backslashes become '/' before the slash stripping below, so "\a\b\" and "/a/b" both
        // normalize to "a/b".
        String p = path.strip().replace('\\', '/').toLowerCase(Locale.ROOT);
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/") && p.length() > 1) p = p.substring(0, p.length() - 1);
        return p;
    }

    /** Labels: lowercase [a-z0-9_-], ≤16 chars, "" = unlabeled. */
    private static String sanitizeLabel(String label) {
        if (label == null || label.isBlank()) return "";
        // Disallowed characters are removed, not replaced; "My Disk!" becomes "mydisk", and an
        // all-symbol label becomes "".
        String s = label.strip().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
        return s.length() > 16 ? s.substring(0, 16) : s;
    }

    public String label() { return label; }
    public int capacityBytes() { return capacityBytes; }
    public Map<String, String> filesView() { return Collections.unmodifiableMap(files); }

    /** Total payload size — sum of stored path + content lengths. */
    public int usedBytes() {
        int n = 0;
        // This counts chars, not encoded bytes. Example: file "a/b" holding "hello" uses 3 + 5 =
        // 8.
        for (var e : files.entrySet()) n += e.getKey().length() + e.getValue().length();
        return n;
    }

    /** All stored files, sorted. */
    public List<String> list() {
        return List.copyOf(files.keySet());
    }

    /**
     * One directory level under {@code dir} as display names: child files keep
     * their name; child directories (implicit — a file lives deeper — or an
     * explicit {@link #mkdir}) come back with a trailing '/'; hidden ".dir"
     * markers excluded.
     */
    public List<String> listDir(String dir) {
        String prefix = normalize(dir);
        if (!prefix.isEmpty()) prefix = prefix + "/";
        LinkedHashMap<String, Boolean> children = new LinkedHashMap<>(); // name -> isDir
        for (String path : files.keySet()) {
            // The prefix ends in '/', so listing "ab" does not match a sibling "abc/x".
            if (!prefix.isEmpty() && !path.startsWith(prefix)) continue;
            String rest = prefix.isEmpty() ? path : path.substring(prefix.length());
            if (rest.isEmpty()) continue;
            int slash = rest.indexOf('/');
            String child = slash < 0 ? rest : rest.substring(0, slash);
            if (child.equals(".dir") && slash < 0) continue; // the marker itself, not a dir entry
            boolean dirChild = slash >= 0;
            // A file and a directory can share a name, for example "x" and "x/y". The directory
            // form replaces the file entry but is never replaced by it.
            Boolean prev = children.get(child); // a directory entry wins over a file of the same name
            if (prev == null || (dirChild && !prev)) children.put(child, dirChild);
        }
        ArrayList<String> out = new ArrayList<>();
        // Entries keep the TreeMap's sorted key order, so the listing is alphabetical by full
        // path.
        for (var e : children.entrySet()) out.add(e.getValue() ? e.getKey() + "/" : e.getKey());
        return out;
    }

    /** True for the empty path (root), an explicit directory marker, or any
     *  path with at least one file beneath it. */
    public boolean isDir(String path) {
        String p = normalize(path);
        if (p.isEmpty()) return true; // root always exists
        if (files.containsKey(p + "/.dir")) return true;
        String prefix = p + "/";
        // This is a linear scan over all keys, because implicit directories have no entry of their
        // own.
        for (String k : files.keySet()) if (k.startsWith(prefix)) return true;
        return false;
    }

    public boolean exists(String path) {
        String p = normalize(path);
        return files.containsKey(p) || isDir(p);
    }

    /** File contents, or null when nothing is stored at exactly this path. */
    public String read(String path) {
        return files.get(normalize(path));
    }

    /** Write/overwrite a file; null content = empty file. */
    public WriteResult write(String path, String content) {
        String p = normalize(path);
        // The ".." check matches any name containing two dots in a row, such as "a..b", not only
        // parent segments.
        if (p.isEmpty() || p.contains("..")) return WriteResult.err("bad path");
        String c = content == null ? "" : content;
        int freed = usedBytes();
        // An overwrite subtracts the old entry first, so rewriting a file with the same size
        // always succeeds even on a full disk.
        if (files.containsKey(p)) freed -= p.length() + files.get(p).length();
        // Example: with cap 256, 250 chars used and a new 3-char path with 4 chars of text, 250 +
        // 3 + 4 = 257 exceeds the cap, so the write is refused.
        if (freed + p.length() + c.length() > capacityBytes) return WriteResult.err("disk full");
        TreeMap<String, String> next = new TreeMap<>(files);
        next.put(p, c);
        return WriteResult.ok(new DiskFilesystem(capacityBytes, label, next));
    }

    /** Create an explicit directory marker (idempotent). */
    public WriteResult mkdir(String path) {
        String p = normalize(path);
        if (p.isEmpty() || p.contains("..")) return WriteResult.err("bad path");
        String marker = p + "/.dir";
        // An existing marker returns this same instance, so repeated mkdir calls neither copy the
        // image nor use space.
        if (files.containsKey(marker)) return WriteResult.ok(this);
        // The marker costs its path length against capacity, so mkdir can fail with "disk full".
        return write(marker, "");
    }

    /** Delete a file, or a directory and everything beneath it. */
    public WriteResult delete(String path) {
        // An empty path gives the prefix "/", which no normalized key starts with. Deleting the
        // root therefore only reports "no such file", unless a "/.dir" key somehow exists.
        String p = normalize(path);
        TreeMap<String, String> next = new TreeMap<>(files);
        boolean removed = next.remove(p) != null;
        removed |= next.remove(p + "/.dir") != null;
        String prefix = p + "/";
        // Everything under the directory is removed too, including nested markers.
        removed |= next.keySet().removeIf(k -> k.startsWith(prefix));
        if (!removed) return WriteResult.err("no such file");
        return WriteResult.ok(new DiskFilesystem(capacityBytes, label, next));
    }

    /** Relabel a formatted disk (label sanitized like everywhere else). */
    public DiskFilesystem withLabel(String newLabel) {
        return new DiskFilesystem(capacityBytes, newLabel, files);
    }

    /** A same-contents copy with a different capacity. */
    public DiskFilesystem copyWithCapacity(int newCap) {
        return new DiskFilesystem(newCap, label, files);
    }

    /** Store the image as flat prefixed entries: capacity, label, count and
     *  one key/value pair per file. */
    public void save(ValueOutput out, String prefix) {
        // Keys K0..Kn-1 follow sorted path order. load reads exactly Count pairs, so the counter
        // must stay in step with the entry loop.
        out.putInt(prefix + "Cap", capacityBytes);
        out.putString(prefix + "Label", label);
        out.putInt(prefix + "Count", files.size());
        int i = 0;
        for (var e : files.entrySet()) {
            out.putString(prefix + "K" + i, e.getKey());
            out.putString(prefix + "V" + i, e.getValue());
            i++;
        }
    }

    /** Read an image written by {@link #save}; at most 4096 entries are read. */
    public static DiskFilesystem load(ValueInput in, String prefix, int defaultCap) {
        int cap = Math.max(256, in.getIntOr(prefix + "Cap", defaultCap));
        String label = in.getStringOr(prefix + "Label", "");
        TreeMap<String, String> m = new TreeMap<>();
        // Entries past 4096 are ignored when loading, even though save writes all of them.
        int count = Math.min(4096, in.getIntOr(prefix + "Count", 0));
        for (int i = 0; i < count; i++) {
            String k = in.getStringOr(prefix + "K" + i, "");
            String v = in.getStringOr(prefix + "V" + i, "");
            // Unlike the constructor, a missing value loads as "" and a missing key skips the
            // entry.
            if (!k.isEmpty()) m.put(normalize(k), v);
        }
        return new DiskFilesystem(cap, label, m);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof DiskFilesystem that) {
            // Equality covers capacity, label and the full file map, so relabeling or resizing
            // gives an unequal image.
            return capacityBytes == that.capacityBytes && Objects.equals(label, that.label)
                    && Objects.equals(files, that.files);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(capacityBytes, label, files);
    }

    /** Outcome of a mutation: the new image, or a short error code. */
    public record WriteResult(DiskFilesystem fs, String error) {
        public static WriteResult ok(DiskFilesystem fs) { return new WriteResult(fs, null); }
        public static WriteResult err(String error) { return new WriteResult(null, error); }
        /**
         * Exactly one of fs and error is non-null; callers should read fs only when ok() is true.
         */
        public boolean ok() { return error == null; }
    }
}
