/*
 * Collects every function of one compiled chunk under a fixed numbering, together with a
 * fingerprint of its source and mode. Unit.of walks the root's constants to find nested Protos,
 * gives each its index and links each back to the unit. The hash is computed once in the
 * constructor and lets a saved image check that it refers to the same source compiled the same
 * way. Unit.of must run only after compilation is finished, because it reads the constants.
 */
package com.melnevex.tech.volt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One compiled chunk: its source, its mode and every function compiled from it, numbered in a
 * fixed order. An image names a function by unit and number, and the hash ties the image to the
 * exact source.
 */
public final class Unit {
    final String chunk;
    final String source;
    final boolean repl;
    /** Every function of the chunk; {@code protos.get(p.index) == p}. */
    final List<Proto> protos;
    private final byte[] hash;

    private Unit(String chunk, String source, boolean repl, List<Proto> protos) {
        this.chunk = chunk;
        this.source = source;
        this.repl = repl;
        this.protos = protos;
        // Computed once here; hash() hands out clones, so this array is never changed after
        // construction.
        this.hash = hash(source, repl);
    }

    /**
     * Makes the unit of a freshly compiled chunk: numbers the root and every nested function
     * depth-first in constant order, so compiling the same source again gives the same numbers.
     */
    static Unit of(Proto root, String source, String chunk, boolean repl) {
        List<Proto> all = new ArrayList<>();
        List<Proto> todo = new ArrayList<>();
        todo.add(root);
        while (!todo.isEmpty()) {
            Proto p = todo.removeLast();
            p.index = all.size();
            all.add(p);
            // Pushed in reverse so the first constant function is numbered first.
            for (int i = p.constants.length - 1; i >= 0; i--) {
                if (p.constants[i] instanceof Proto inner) {
                    todo.add(inner);
                }
            }
        }
        // Unmodifiable, so the index-to-Proto mapping that images rely on cannot be edited later.
        Unit unit = new Unit(chunk, source, repl, Collections.unmodifiableList(all));
        for (Proto p : all) {
            p.unit = unit;
        }
        return unit;
    }

    public String chunk() {
        return chunk;
    }

    public boolean repl() {
        return repl;
    }

    /** The SHA-256 of this unit's mode and source (32 bytes). */
    public byte[] hash() {
        return hash.clone();
    }

    /** The SHA-256 of a mode byte followed by the source's UTF-8 bytes. */
    public static byte[] hash(String source, boolean repl) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // The mode byte goes first, so the same text compiled as a program and as REPL input
            // gives different hashes.
            sha.update((byte) (repl ? 1 : 0));
            // A null source hashes the same as an empty one.
            sha.update((source == null ? "" : source).getBytes(StandardCharsets.UTF_8));
            return sha.digest();
        } catch (NoSuchAlgorithmException e) {
            // The Java platform is required to provide SHA-256, so this exception is not expected
            // in practice.
            throw new IllegalStateException("SHA-256 is missing", e);
        }
    }
}
