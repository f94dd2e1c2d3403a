// Stand-in for Minecraft's net.minecraft.nbt.NbtIo
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Writes and reads tags as gzip-compressed files. */
public final class NbtIo {
    private static final byte BYTE = 1;
    private static final byte SHORT = 2;
    private static final byte INT = 3;
    private static final byte LONG = 4;
    private static final byte FLOAT = 5;
    private static final byte DOUBLE = 6;
    private static final byte STRING = 8;
    private static final byte LIST = 9;
    private static final byte COMPOUND = 10;

    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(file)))) {
            write(out, tag);
        }
    }

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
            // The accounter goes unused here, so no byte limit is checked while reading, unlike
            // Minecraft's reader.
            Tag tag = read(in, in.readByte());
            if (!(tag instanceof CompoundTag compound)) throw new IOException("Root tag must be a compound tag");
            return compound;
        }
    }

    /**
     * Writes a count-prefixed layout of this stub's own, where Minecraft's compressed files hold
     * standard NBT with a named root and compounds closed by an end byte, so files do not cross
     * between the two.
     */
    private static void write(DataOutputStream out, Tag tag) throws IOException {
        switch (tag) {
            case CompoundTag compound -> {
                out.writeByte(COMPOUND);
                out.writeInt(compound.size());
                for (String key : compound.keySet()) {
                    out.writeUTF(key);
                    write(out, compound.get(key));
                }
            }
            case ListTag list -> {
                out.writeByte(LIST);
                out.writeInt(list.size());
                for (Tag item : list) write(out, item);
            }
            case StringTag string -> {
                out.writeByte(STRING);
                out.writeUTF(string.value());
            }
            case NumericTag numeric -> {
                Number n = numeric.value();
                if (n instanceof Byte b) { out.writeByte(BYTE); out.writeByte(b); }
                else if (n instanceof Short s) { out.writeByte(SHORT); out.writeShort(s); }
                else if (n instanceof Integer i) { out.writeByte(INT); out.writeInt(i); }
                else if (n instanceof Long l) { out.writeByte(LONG); out.writeLong(l); }
                else if (n instanceof Float f) { out.writeByte(FLOAT); out.writeFloat(f); }
                else { out.writeByte(DOUBLE); out.writeDouble(n.doubleValue()); }
            }
            default -> throw new IOException("Cannot write tag " + tag);
        }
    }

    private static Tag read(DataInputStream in, byte type) throws IOException {
        return switch (type) {
            case COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    String key = in.readUTF();
                    compound.put(key, read(in, in.readByte()));
                }
                yield compound;
            }
            case LIST -> {
                ListTag list = new ListTag();
                int count = in.readInt();
                for (int i = 0; i < count; i++) list.add(read(in, in.readByte()));
                yield list;
            }
            case STRING -> new StringTag(in.readUTF());
            case BYTE -> new NumericTag(in.readByte());
            case SHORT -> new NumericTag(in.readShort());
            case INT -> new NumericTag(in.readInt());
            case LONG -> new NumericTag(in.readLong());
            case FLOAT -> new NumericTag(in.readFloat());
            case DOUBLE -> new NumericTag(in.readDouble());
            // The array tag types of standard NBT have no case here and throw, though Minecraft
            // reads them.
            default -> throw new IOException("Unknown tag type " + type);
        };
    }

    /**
     * One tag in the binary layout: its type byte, then its payload (no name). Compounds are
     * entries of (type byte, name, payload) closed by a 0 byte; lists are an element type byte, a
     * count and the payloads; a compound list element whose only key is "" is read as that value.
     */
    public static Tag readAnyTag(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        // An end byte throws here, where Minecraft's readAnyTag returns its end tag instead.
        if (type == 0) throw new IOException("An end tag has no value");
        return readPayload(in, type);
    }

    private static Tag readPayload(DataInput in, byte type) throws IOException {
        return switch (type) {
            case COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                for (byte child = in.readByte(); child != 0; child = in.readByte()) {
                    String key = in.readUTF();
                    compound.put(key, readPayload(in, child));
                }
                yield compound;
            }
            case LIST -> {
                byte element = in.readByte();
                int count = in.readInt();
                if (count > 0 && element == 0) throw new IOException("A list of end tags is not empty");
                ListTag list = new ListTag();
                for (int i = 0; i < count; i++) {
                    Tag item = readPayload(in, element);
                    if (item instanceof CompoundTag c && c.size() == 1 && c.contains("")) item = c.get("");
                    list.add(item);
                }
                yield list;
            }
            case STRING -> new StringTag(in.readUTF());
            case BYTE -> new NumericTag(in.readByte());
            case SHORT -> new NumericTag(in.readShort());
            case INT -> new NumericTag(in.readInt());
            case LONG -> new NumericTag(in.readLong());
            case FLOAT -> new NumericTag(in.readFloat());
            case DOUBLE -> new NumericTag(in.readDouble());
            default -> throw new IOException("Unknown tag type " + type);
        };
    }

    /** The type byte of a tag in the binary layout. */
    static byte typeOf(Tag tag) {
        return switch (tag) {
            case CompoundTag compound -> COMPOUND;
            case ListTag list -> LIST;
            case StringTag string -> STRING;
            case NumericTag numeric -> switch (numeric.value()) {
                case Byte b -> BYTE;
                case Short s -> SHORT;
                case Integer i -> INT;
                case Long l -> LONG;
                case Float f -> FLOAT;
                default -> DOUBLE;
            };
            default -> throw new IllegalArgumentException("No binary type for tag " + tag);
        };
    }

    /** A tag's payload in the binary layout read by {@link #readAnyTag}. */
    static void writePayload(Tag tag, DataOutput out) throws IOException {
        switch (tag) {
            case CompoundTag compound -> {
                for (String key : compound.keySet()) {
                    Tag child = compound.get(key);
                    out.writeByte(typeOf(child));
                    out.writeUTF(key);
                    writePayload(child, out);
                }
                out.writeByte(0);
            }
            case ListTag list -> {
                byte element = list.isEmpty() ? 0 : typeOf(list.get(0));
                for (Tag item : list) {
                    if (typeOf(item) != element) element = COMPOUND;
                }
                out.writeByte(element);
                out.writeInt(list.size());
                for (Tag item : list) {
                    // In a mixed list, and for a compound that looks like a wrapper, the element is wrapped under "".
                    if (element == COMPOUND && (!(item instanceof CompoundTag c) || c.size() == 1 && c.contains(""))) {
                        CompoundTag wrapper = new CompoundTag();
                        wrapper.put("", item);
                        item = wrapper;
                    }
                    writePayload(item, out);
                }
            }
            case StringTag string -> out.writeUTF(string.value());
            case NumericTag numeric -> {
                switch (numeric.value()) {
                    case Byte b -> out.writeByte(b);
                    case Short s -> out.writeShort(s);
                    case Integer i -> out.writeInt(i);
                    case Long l -> out.writeLong(l);
                    case Float f -> out.writeFloat(f);
                    case Number n -> out.writeDouble(n.doubleValue());
                }
            }
            default -> throw new IOException("Cannot write tag " + tag);
        }
    }
}
