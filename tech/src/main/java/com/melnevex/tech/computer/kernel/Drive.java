/*
 * Wraps a disk image behind suppliers that are read on every call, so a disk that is swapped or
 * removed is seen at once. Failures become FsException. Reads go straight to the current image.
 * Each change takes the filesystem from a DiskFilesystem write result and hands it to the writer.
 * Queries such as label, used and exists answer empty, zero or false when no disk is in, while
 * reads, writes and listings throw.
 */
package com.melnevex.tech.computer.kernel;

import com.melnevex.tech.computer.DiskFilesystem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * One mounted drive: a device name, a kind shown in listings, and the disk image it reads from
 * and writes back through (a drive without a writer is read-only). Paths are relative to the
 * drive's root.
 */
public final class Drive {

    /** One listing entry. */
    public record Entry(String name, boolean directory, long bytes) {}

    private final String device;
    private final Supplier<String> kind;
    private final Supplier<DiskFilesystem> image;
    private final @Nullable Consumer<DiskFilesystem> writer;

    public Drive(String device, Supplier<String> kind, Supplier<DiskFilesystem> image,
                 @Nullable Consumer<DiskFilesystem> writer) {
        this.device = device;
        this.kind = kind;
        this.image = image;
        this.writer = writer;
    }

    public String device() {
        return device;
    }

    public String kind() {
        String k = kind.get();
        // A null kind is shown as an empty string.
        return k == null ? "" : k;
    }

    /** Whether nothing can be written to it. */
    public boolean readOnly() {
        return writer == null;
    }

    /** Whether a disk is in the drive. */
    public boolean present() {
        return image.get() != null;
    }

    public String label() {
        DiskFilesystem fs = image.get();
        return fs == null ? "" : fs.label();
    }

    public void setLabel(String label) {
        // The disk is fetched before the writer is checked, so with no disk and no writer the
        // error is "no disk".
        store(fs().withLabel(label));
    }

    public long used() {
        DiskFilesystem fs = image.get();
        return fs == null ? 0 : fs.usedBytes();
    }

    public long capacity() {
        DiskFilesystem fs = image.get();
        return fs == null ? 0 : fs.capacityBytes();
    }

    private DiskFilesystem fs() {
        DiskFilesystem fs = image.get();
        if (fs == null) {
            throw new FsException("no disk in " + device);
        }
        return fs;
    }

    private void store(DiskFilesystem next) {
        if (writer == null) {
            throw new FsException(device + " is read-only");
        }
        writer.accept(next);
    }

    private void result(DiskFilesystem.WriteResult r, String path) {
        if (!r.ok()) {
            // The root is the empty path and appears as "/" in the message.
            throw new FsException(r.error() + ": " + (path.isEmpty() ? "/" : path));
        }
        // Only a successful result is handed to the writer; a failed change never reaches it.
        store(r.fs());
    }

    boolean exists(String path) {
        DiskFilesystem fs = image.get();
        return fs != null && fs.exists(path);
    }

    boolean isDir(String path) {
        DiskFilesystem fs = image.get();
        return fs != null && fs.isDir(path);
    }

    @Nullable String read(String path) {
        return fs().read(path);
    }

    void write(String path, String content) {
        // Read-only is checked before the disk, unlike setLabel, so a read-only drive reports that
        // even when it is empty.
        if (writer == null) {
            throw new FsException(device + " is read-only");
        }
        result(fs().write(path, content), path);
    }

    void mkdir(String path) {
        if (writer == null) {
            throw new FsException(device + " is read-only");
        }
        result(fs().mkdir(path), path);
    }

    void delete(String path) {
        if (writer == null) {
            throw new FsException(device + " is read-only");
        }
        result(fs().delete(path), path);
    }

    List<Entry> list(String path) {
        DiskFilesystem fs = fs();
        if (!fs.isDir(path)) {
            throw new FsException("no such folder: " + path);
        }
        List<Entry> out = new ArrayList<>();
        // Entries are joined to the normalized folder path; at the root the prefix is empty and
        // the bare name is used.
        String prefix = DiskFilesystem.normalize(path);
        for (String name : fs.listDir(path)) {
            // listDir marks folders with a trailing slash, which is stripped from the entry name.
            boolean dir = name.endsWith("/");
            String bare = dir ? name.substring(0, name.length() - 1) : name;
            // A file's size is the length of its text; folders count as 0.
            String body = dir ? null : fs.read(prefix.isEmpty() ? bare : prefix + "/" + bare);
            out.add(new Entry(bare, dir, body == null ? 0 : body.length()));
        }
        return out;
    }
}
