/*
 * Turns lists of Frame into a binary layout written with DataOutputStream and reads them back,
 * with Base64 wrapping for text storage. The layout is an int count, then for each frame three
 * modified-UTF strings, three ints and a tagged value tree of nulls, booleans, numbers, strings,
 * lists and maps. Neither direction throws on bad data: writing falls back to empty bytes, and
 * reading keeps the frames it finished before a fault.
 */
package com.melnevex.tech.computer.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns frames to and from bytes, and to and from Base64 text.
 */
public final class FrameCodec {
    private FrameCodec() {
    }

    /**
     * One tag byte precedes every value; these numbers are part of the stored format, so changing
     * one breaks inboxes already saved.
     */
    private static final int NULL = 0, TRUE = 1, FALSE = 2, NUMBER = 3, TEXT = 4, LIST = 5, MAP = 6;
    /**
     * Top-level data sits at depth 0, so containers may nest 16 levels; anything at depth 17 or
     * deeper is written as null.
     */
    private static final int MAX_DEPTH = 16;

    public static String encode(List<Frame> frames) {
        byte[] bytes = bytes(frames);
        return bytes.length == 0 ? "" : Base64.getEncoder().encodeToString(bytes);
    }

    public static List<Frame> decode(String text) {
        // Null or empty text yields an empty mutable list, the same as encode's empty string for
        // empty bytes.
        if (text == null || text.isEmpty()) return new ArrayList<>();
        try {
            return frames(Base64.getDecoder().decode(text));
        } catch (IllegalArgumentException bad) {
            // Text that is not valid Base64 makes the decoder throw IllegalArgumentException, read
            // here as no frames.
            return new ArrayList<>();
        }
    }

    /**
     * Frames to bytes; an error gives empty bytes rather than throwing.
     */
    public static byte[] bytes(List<Frame> frames) {
        try {
            var bytes = new ByteArrayOutputStream();
            var out = new DataOutputStream(bytes);
            out.writeInt(frames.size());
            for (var f : frames) {
                text(out, f.from());
                text(out, f.fromHw());
                text(out, f.to());
                out.writeInt(f.port());
                out.writeInt(f.fromPort());
                out.writeInt(f.hops());
                value(out, f.data(), 0);
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException unreachable) {
            return new byte[0];
        }
    }

    /**
     * Bytes back to frames, at most 64, stopping at the first bit it cannot read but keeping what already loaded.
     */
    public static List<Frame> frames(byte[] bytes) {
        List<Frame> out = new ArrayList<>();
        if (bytes == null || bytes.length == 0) return out;
        try {
            var in = new DataInputStream(new ByteArrayInputStream(bytes));
            int n = in.readInt();
            // A negative count skips the loop, and a huge one cannot go past 64 frames, the same
            // limit as Nic.INBOX.
            for (int i = 0; i < n && i < 64; i++) {
                var from = in.readUTF();
                var fromHw = in.readUTF();
                var to = in.readUTF();
                int port = in.readInt();
                int fromPort = in.readInt();
                int hops = in.readInt();
                out.add(new Frame(from, fromHw, to, port, fromPort, value(in, 0), hops));
            }
        } catch (IOException | IllegalArgumentException stop) {
            // keep what loaded
        }
        // A truncated stream ends in EOFException, so the half-read frame is dropped and the
        // complete ones before it are returned.
        return out;
    }

    private static void text(DataOutputStream out, String s) throws IOException {
        // writeUTF refuses more than 65535 encoded bytes; cutting to 16000 chars keeps even
        // three-byte chars at 48000 bytes.
        out.writeUTF(s == null ? "" : s.length() > 16000 ? s.substring(0, 16000) : s);
    }

    private static void value(DataOutputStream out, Object object, int depth)
            throws IOException {
        if (depth > MAX_DEPTH) {
            out.writeByte(NULL);
            return;
        }
        switch (object) {
            case null -> out.writeByte(NULL);
            case Boolean b -> out.writeByte(b ? TRUE : FALSE);
            // Every number is stored as a double's bits, so an Integer 3 reads back as the Double
            // 3.0 and longs above 2^53 lose precision.
            case Number number -> { out.writeByte(NUMBER); out.writeLong(Double.doubleToRawLongBits(number.doubleValue())); }
            // Strings inside data use an int length and two bytes per UTF-16 char, with no cut,
            // unlike the header strings.
            case String s -> { out.writeByte(TEXT); out.writeInt(s.length()); out.writeChars(s); }
            case List<?> l -> { out.writeByte(LIST); out.writeInt(l.size()); for (Object o : l) value(out, o, depth + 1); }
            case Map<?, ?> m -> {
                out.writeByte(MAP);
                out.writeInt(m.size());
                for (var e : m.entrySet()) {
                    value(out, e.getKey(), depth + 1);
                    value(out, e.getValue(), depth + 1);
                }
            }
            default -> out.writeByte(NULL);
        }
    }

    private static Object value(DataInputStream in, int depth) throws IOException {
        // Mirrors the write-side depth limit; past it only the null marker is read, and any other
        // deeper data stops the frame instead of recursing without bound.
        if (depth > MAX_DEPTH) {
            if (in.readByte() == NULL) return null;
            throw new IOException("too deep");
        }
        return switch (in.readByte()) {
            case NULL -> null;
            case TRUE -> true;
            case FALSE -> false;
            case NUMBER -> Double.longBitsToDouble(in.readLong());
            // Length bounds stop a corrupt count from allocating huge arrays: at most 1 << 20,
            // that is 1048576, chars.
            case TEXT -> { int n = in.readInt(); if (n < 0 || n > 1 << 20) throw new IOException("bad text"); var c = new char[n]; for (int i = 0; i < n; i++) c[i] = in.readChar(); yield new String(c); }
            case LIST -> { int n = in.readInt(); if (n < 0 || n > 65536) throw new IOException("bad list"); var l = new ArrayList<>(n); for (int i = 0; i < n; i++) l.add(value(in, depth + 1)); yield l; }
            // LinkedHashMap keeps the written entry order; a repeated key keeps its last value.
            case MAP -> { int n = in.readInt(); if (n < 0 || n > 65536) throw new IOException("bad map"); var m = new LinkedHashMap<>(); for (int i = 0; i < n; i++) m.put(value(in, depth + 1), value(in, depth + 1)); yield m; }
            default -> throw new IOException("bad tag");
        };
    }
}
