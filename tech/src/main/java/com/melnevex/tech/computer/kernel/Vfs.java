/*
 * Maps absolute paths onto drives and forwards file operations to the drive that owns each path.
 * Every operation normalizes its path, resolve() picks the mount with the longest matching prefix,
 * and the drive receives the remainder. Mount points themselves are handled here rather than by
 * their drives: they exist as folders while their drive is present, cannot be deleted, and appear
 * in their parent's listing. copy() and move() are built from the other operations, recursing
 * through folders.
 */
package com.melnevex.tech.computer.kernel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A computer's file tree: drives mounted at absolute paths ("/" the internal flash, "/rom" the
 * system ROM, "/disk", "/disk2"... the bays). A path belongs to the deepest mount above it.
 */
public final class Vfs {

    /** A drive and where it is mounted. */
    public record Mount(String path, Drive drive) {}

    /** A path split into its drive and the path inside the drive ("" for the drive's root). */
    public record Resolved(Drive drive, String mount, String path) {}

    /**
     * Insertion order, and at most one entry per path, because mount() replaces any earlier entry
     * at the same path.
     */
    private final List<Mount> mounts = new ArrayList<>();

    public void mount(String path, Drive drive) {
        String at = normalize("/", path);
        mounts.removeIf(m -> m.path().equals(at));
        mounts.add(new Mount(at, drive));
    }

    /** The mounts, in the order they were made. */
    public List<Mount> mounts() {
        return List.copyOf(mounts);
    }

    public Resolved resolve(String path) {
        String p = normalize("/", path);
        Mount best = null;
        for (Mount m : mounts) {
            // The longest matching mount path wins: with "/" and "/disk" mounted, "/disk/a" goes
            // to "/disk" (length 5 beats 1).
            if (within(p, m.path()) && (best == null || m.path().length() > best.path().length())) {
                best = m;
            }
        }
        if (best == null) {
            // Reached only when nothing, not even "/", covers the path.
            throw new FsException("nothing is mounted at " + p);
        }
        // With "/disk" mounted, "/disk/a/b" gives "a/b" (cut after index 5). For "/" with "/x", it
        // gives "x". The mount path itself gives "".
        String rest = p.length() <= best.path().length() ? "" : p.substring(best.path().equals("/") ? 1 : best.path().length() + 1);
        return new Resolved(best.drive(), best.path(), rest);
    }

    private static boolean within(String path, String mount) {
        // The appended "/" keeps "/disk2/f" from counting as inside "/disk".
        return mount.equals("/") || path.equals(mount) || path.startsWith(mount + "/");
    }

    private @Nullable Mount mountAt(String path) {
        for (Mount m : mounts) {
            if (m.path().equals(path)) {
                return m;
            }
        }
        return null;
    }

    public boolean exists(String path) {
        String p = normalize("/", path);
        Mount m = mountAt(p);
        if (m != null) {
            // A mount point counts as an existing folder exactly when its drive is present; the
            // drive's own root is not asked.
            return m.drive().present();
        }
        Resolved r = resolve(p);
        return r.drive().exists(r.path());
    }

    public boolean isDir(String path) {
        String p = normalize("/", path);
        Mount m = mountAt(p);
        if (m != null) {
            return m.drive().present();
        }
        Resolved r = resolve(p);
        return r.drive().isDir(r.path());
    }

    /** A file's text, or null when there is no file there. */
    public @Nullable String read(String path) {
        Resolved r = resolve(path);
        if (r.path().isEmpty()) {
            // The path is the drive's root, which is a folder.
            return null;
        }
        return r.drive().read(r.path());
    }

    public void write(String path, String content) {
        Resolved r = resolve(path);
        if (r.path().isEmpty()) {
            throw new FsException(normalize("/", path) + " is a folder, not a file");
        }
        r.drive().write(r.path(), content);
    }

    public void mkdir(String path) {
        Resolved r = resolve(path);
        // A mount point needs no creating, so mkdir on one does nothing.
        if (!r.path().isEmpty()) {
            r.drive().mkdir(r.path());
        }
    }

    public void delete(String path) {
        String p = normalize("/", path);
        if (mountAt(p) != null) {
            throw new FsException(p + " is a drive and cannot be removed");
        }
        Resolved r = resolve(p);
        r.drive().delete(r.path());
    }

    /** A folder's entries, with the drives mounted directly inside it as folders. */
    public List<Drive.Entry> list(String path) {
        String p = normalize("/", path);
        Resolved r = resolve(p);
        List<Drive.Entry> out = new ArrayList<>(r.drive().list(r.path()));
        for (Mount m : mounts) {
            // Each present drive mounted directly in this folder is listed as a folder of size 0,
            // replacing a same-named entry; listing "/" with "/disk" mounted adds "disk". The
            // mount at p itself is skipped, since "/" is its own parent.
            if (!m.path().equals(p) && m.drive().present() && parent(m.path()).equals(p)) {
                String name = name(m.path());
                out.removeIf(e -> e.name().equals(name));
                out.add(new Drive.Entry(name, true, 0));
            }
        }
        return out;
    }

    /** Copies a file, or a folder with everything in it. */
    public void copy(String from, String to) {
        String f = normalize("/", from);
        String t = normalize("/", to);
        // The target may not be the source or lie under it. When the source is "/", every
        // normalized target starts with "/", so copying the root is always refused.
        if (t.equals(f) || t.startsWith(f.equals("/") ? "/" : f + "/")) {
            throw new FsException("cannot copy " + f + " into itself");
        }
        // list() includes drives mounted inside the folder, so this recursion copies their
        // contents too.
        if (isDir(f)) {
            mkdir(t);
            for (Drive.Entry e : list(f)) {
                copy(child(f, e.name()), child(t, e.name()));
            }
            return;
        }
        String body = read(f);
        if (body == null) {
            throw new FsException("no such file: " + f);
        }
        write(t, body);
    }

    /** Moves a file or folder: a copy, then the original removed. */
    public void move(String from, String to) {
        String f = normalize("/", from);
        String t = normalize("/", to);
        if (f.equals(t)) {
            return;
        }
        // Delete runs only after the whole copy succeeds, so a copy that throws leaves the source
        // in place.
        copy(f, t);
        delete(f);
    }

    /** The last part of a path; "" for the root. */
    public static String name(String path) {
        // "/a/b/" gives "b"; "/" keeps its slash, so lastIndexOf is 0 and the result is "".
        String p = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
        int slash = p.lastIndexOf('/');
        return slash < 0 ? p : p.substring(slash + 1);
    }

    /** The folder a path is in; the root's parent is the root. */
    public static String parent(String path) {
        String p = normalize("/", path);
        int slash = p.lastIndexOf('/');
        // "/a/b" gives "/a"; "/a" has its only slash at 0 and gives "/".
        return slash <= 0 ? "/" : p.substring(0, slash);
    }

    public static String child(String dir, String name) {
        // child("/", "x") is "/x", not "//x".
        return dir.endsWith("/") ? dir + name : dir + "/" + name;
    }

    /** {@code path} made absolute against {@code cwd}, with "." and ".." worked out and no trailing slash. */
    public static String normalize(String cwd, String path) {
        // normalize("/a/b", "../c/./d") gives "/a/c/d". A ".." at the root stays at the root,
        // backslashes count as separators, and an empty path gives cwd.
        String full = path.startsWith("/") ? path : (cwd.endsWith("/") ? cwd : cwd + "/") + path;
        List<String> parts = new ArrayList<>();
        for (String part : full.replace('\\', '/').split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                if (!parts.isEmpty()) {
                    parts.removeLast();
                }
            } else {
                parts.add(part);
            }
        }
        return "/" + String.join("/", parts);
    }
}
