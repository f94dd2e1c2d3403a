/*
 * Encodes each desktop event as a small byte array made of a one-byte type tag followed by fixed
 * fields written with DataOutputStream. The server decodes these with DataInputStream in exactly
 * the same field order and then calls the matching Kernel method. Key and char packets put a
 * 32-bit sequence right after the tag, so sequence() can read it without a full parse. The server
 * re-checks what it can: key name length, the window op set, installed-app paths for icon and
 * launch, and the running and unlocked state for theme and clipboard. A truncated packet throws
 * EOFException inside apply and is ignored, and an unknown tag does nothing.
 */
package com.melnevex.tech.computer;

import com.melnevex.tech.computer.kernel.Kernel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Desktop input packets: the client encodes each event as raw bytes, and {@link #apply} parses
 * them at the server, so a malformed packet is dropped instead of failing the connection.
 */
public final class ComputerInput {
    /**
     * Each tag is the first byte of a packet, and the encoders and the decoder must agree on every
     * value.
     */
    private static final byte KEY = 1;
    private static final byte CHAR = 2;
    private static final byte MOUSE = 3;
    private static final byte SCROLL = 4;
    private static final byte WINDOW = 5;
    private static final byte LAUNCH = 6;
    private static final byte POWER = 7;
    private static final byte ICON = 8;
    private static final byte ARRANGE = 9;
    private static final byte RUN = 10;
    private static final byte THEME = 11;
    private static final byte CLIP = 12;
    private static final byte DRAG = 13;

    /**
     * Only these op names reach kernel.windowOp. Any other op is still read in full and then
     * dropped.
     */
    private static final Set<String> WINDOW_OPS =
            Set.of("focus", "move", "resize", "minimize", "maximize", "restore", "toggle", "close");

    private ComputerInput() {
    }

    /**
     * The layout is tag, sequence int, window int, UTF key, then mods written as a byte, so only
     * the low 8 bits of mods survive.
     */
    public static byte[] key(int win, String key, int mods, int seq) {
        return write(o -> {
            o.writeByte(KEY);
            o.writeInt(seq);
            o.writeInt(win);
            o.writeUTF(key);
            o.writeByte(mods);
        });
    }

    /**
     * The text is cut to 256 chars before writeUTF, which keeps it far below that method's
     * 65535-byte encoded limit. The decoder does not cut it again.
     */
    public static byte[] chars(int win, String text, int seq) {
        return write(o -> {
            o.writeByte(CHAR);
            o.writeInt(seq);
            o.writeInt(win);
            o.writeUTF(text.length() > 256 ? text.substring(0, 256) : text);
        });
    }

    /** Key and char events carry a sequence number right after the type byte. 0 means
     *  "unsequenced". */
    public static int sequence(byte[] data) {
        // A packet needs at least 5 bytes, the tag plus a 4-byte int, and must be a key or char
        // packet. Any other packet reports 0, meaning unsequenced.
        if (data.length < 5 || (data[0] != KEY && data[0] != CHAR)) {
            return 0;
        }
        // The bytes are rebuilt big-endian, the same order writeInt uses, and masking with 0xff
        // stops sign extension. For example, the bytes 1,0,0,1,2 give KEY with sequence 1<<8|2 =
        // 258.
        return (data[1] & 0xff) << 24 | (data[2] & 0xff) << 16
                | (data[3] & 0xff) << 8 | (data[4] & 0xff);
    }

    /**
     * Coordinates are written as shorts, so they are truncated to 16 bits: an x of 70000 arrives
     * as 4464.
     */
    public static byte[] mouse(int win, int x, int y, int button, boolean down) {
        return write(o -> {
            o.writeByte(MOUSE);
            o.writeInt(win);
            o.writeShort(x);
            o.writeShort(y);
            o.writeByte(button);
            o.writeBoolean(down);
        });
    }

    /**
     * The layout matches the mouse packet without the trailing down flag.
     */
    public static byte[] drag(int win, int x, int y, int button) {
        return write(o -> {
            o.writeByte(DRAG);
            o.writeInt(win);
            o.writeShort(x);
            o.writeShort(y);
            o.writeByte(button);
        });
    }

    /**
     * The amount travels as one byte and readByte sign-extends it, so -3 goes out as 0xFD and
     * comes back as -3.
     */
    public static byte[] scroll(int win, int x, int y, int amount) {
        return write(o -> {
            o.writeByte(SCROLL);
            o.writeInt(win);
            o.writeShort(x);
            o.writeShort(y);
            o.writeByte(amount);
        });
    }

    /**
     * All four shorts are always sent, even for ops that do not use them.
     */
    public static byte[] window(int win, String op, int a, int b, int c, int d) {
        return write(o -> {
            o.writeByte(WINDOW);
            o.writeInt(win);
            o.writeUTF(op);
            o.writeShort(a);
            o.writeShort(b);
            o.writeShort(c);
            o.writeShort(d);
        });
    }

    /**
     * The path is not trimmed, so one longer than 65535 encoded bytes makes writeUTF fail, and
     * write turns that failure into an IllegalStateException.
     */
    public static byte[] launch(String path) {
        return write(o -> {
            o.writeByte(LAUNCH);
            o.writeUTF(path);
        });
    }

    public static byte[] icon(String path, int x, int y) {
        return write(o -> {
            o.writeByte(ICON);
            o.writeUTF(path);
            o.writeShort(x);
            o.writeShort(y);
        });
    }

    /**
     * This packet is just the one tag byte.
     */
    public static byte[] arrange() {
        return write(o -> o.writeByte(ARRANGE));
    }

    /**
     * The command line is cut to 240 chars.
     */
    public static byte[] run(String line) {
        return write(o -> {
            o.writeByte(RUN);
            o.writeUTF(line.length() > 240 ? line.substring(0, 240) : line);
        });
    }

    /**
     * The theme id is cut to 48 chars.
     */
    public static byte[] theme(String id) {
        return write(o -> {
            o.writeByte(THEME);
            o.writeUTF(id.length() > 48 ? id.substring(0, 48) : id);
        });
    }

    public static byte[] clip(String text) {
        return write(o -> {
            o.writeByte(CLIP);
            o.writeUTF(text.length() > 256 ? text.substring(0, 256) : text);
        });
    }

    /**
     * The action string is passed to kernel.power unchecked by this class.
     */
    public static byte[] power(String action) {
        return write(o -> {
            o.writeByte(POWER);
            o.writeUTF(action);
        });
    }

    /** Applies a client packet to the computer; a packet that fails to parse is ignored. */
    public static void apply(Kernel kernel, byte[] data) {
        // Try-with-resources closes the stream. Any IOException, including EOFException from a
        // short packet, is swallowed so that a bad packet has no effect.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            apply(kernel, in);
        } catch (IOException ignored) {
        }
    }

    private static void apply(Kernel kernel, DataInputStream in) throws IOException {
        switch (in.readByte()) {
            case KEY -> {
                // The sequence is read only to skip past it, because the payload handler has
                // already recorded it.
                in.readInt(); // the sequence
                int win = in.readInt();
                String key = in.readUTF();
                int mods = in.readByte();
                // A key name longer than 12 chars is dropped after it has been fully read.
                if (key.length() <= 12) {
                    kernel.key(win, key, mods);
                }
            }
            case CHAR -> {
                in.readInt(); // the sequence
                // Java evaluates arguments left to right, so the window int is read before the
                // text, which matches the order they were written in. The MOUSE, DRAG and SCROLL
                // cases below rely on the same rule.
                kernel.typed(in.readInt(), in.readUTF());
            }
            case MOUSE -> kernel.mouse(in.readInt(), in.readShort(), in.readShort(),
                    in.readByte(), in.readBoolean());
            case DRAG -> kernel.drag(in.readInt(), in.readShort(), in.readShort(),
                    in.readByte());
            case SCROLL -> kernel.scroll(in.readInt(), in.readShort(), in.readShort(),
                    in.readByte());
            case WINDOW -> {
                int win = in.readInt();
                String op = in.readUTF();
                int a = in.readShort();
                int b = in.readShort();
                int c = in.readShort();
                int d = in.readShort();
                if (WINDOW_OPS.contains(op)) {
                    kernel.windowOp(win, op, a, b, c, d);
                }
            }
            case ICON -> {
                String path = in.readUTF();
                int x = in.readShort();
                int y = in.readShort();
                // Only installed apps have icons; an unknown path is ignored.
                if (kernel.apps().stream().anyMatch(a -> a.path().equals(path))) {
                    kernel.moveIcon(path, x, y);
                }
            }
            case ARRANGE -> kernel.arrangeIcons();
            // RUN is forwarded without a state check in this class.
            case RUN -> kernel.runCommand(in.readUTF());
            case THEME -> {
                // Only accepted while the computer is running and unlocked.
                String id = in.readUTF();
                if (kernel.state() == Kernel.State.RUNNING && !kernel.locked()) {
                    kernel.setTheme(id, true);
                }
            }
            case CLIP -> {
                // Only accepted while the computer is running and unlocked.
                if (kernel.state() == Kernel.State.RUNNING && !kernel.locked()) {
                    kernel.setClipboardFromScreen(in.readUTF());
                }
            }
            case LAUNCH -> {
                // Only launch paths that name an installed app.
                String path = in.readUTF();
                // The loop stops at the first matching app, so a path listed twice launches only
                // once.
                for (Kernel.App a : kernel.apps()) {
                    if (a.path().equals(path)) {
                        kernel.launch(path, List.of());
                        break;
                    }
                }
            }
            case POWER -> kernel.power(in.readUTF());
            // An unknown tag reads nothing more and does nothing.
            default -> {
            }
        }
    }

    /**
     * The 32-byte buffer grows as needed. In practice writeUTF's length limit is the only source
     * of IOException here.
     */
    private static byte[] write(Writer writer) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(32);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            writer.write(out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The bytes are copied out after the stream is closed, so every write has reached the
        // buffer by then.
        return bytes.toByteArray();
    }

    /**
     * Unlike Consumer, this interface lets the encoder lambdas throw IOException.
     */
    private interface Writer {
        void write(DataOutputStream out) throws IOException;
    }
}
