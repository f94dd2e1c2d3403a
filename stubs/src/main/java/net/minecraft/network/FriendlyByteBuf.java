// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.buffer.UnpooledHeapByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;

/** A growable buffer with the game's extra read/write helpers; starts with the readable bytes of the given buffer. */
public class FriendlyByteBuf extends UnpooledHeapByteBuf {
    public FriendlyByteBuf(ByteBuf source) {
        // Copies the source's readable bytes into a buffer of its own, so reads and writes here
        // never reach the source; Minecraft's FriendlyByteBuf wraps the source and delegates every
        // call to it.
        super(UnpooledByteBufAllocator.DEFAULT, Math.max(256, source.readableBytes()), Integer.MAX_VALUE);
        writeBytes(source, source.readerIndex(), source.readableBytes());
    }

    public FriendlyByteBuf writeVarInt(int value) {
        ByteBufCodecs.writeVarInt(this, value);
        return this;
    }

    public FriendlyByteBuf writeIdentifier(net.minecraft.resources.Identifier id) {
        ByteBufCodecs.STRING_UTF8.encode(this, id.toString());
        return this;
    }

    public net.minecraft.resources.Identifier readIdentifier() {
        return net.minecraft.resources.Identifier.parse(ByteBufCodecs.STRING_UTF8.decode(this));
    }

    public FriendlyByteBuf writeVarLong(long value) {
        ByteBufCodecs.writeVarLong(this, value);
        return this;
    }

    public long readVarLong() {
        return ByteBufCodecs.readVarLong(this);
    }

    public int readVarInt() {
        return ByteBufCodecs.readVarInt(this);
    }

    public FriendlyByteBuf writeBlockPos(net.minecraft.core.BlockPos pos) {
        writeLong(pos.asLong());
        return this;
    }

    public net.minecraft.core.BlockPos readBlockPos() {
        return net.minecraft.core.BlockPos.of(readLong());
    }

    public FriendlyByteBuf writeUtf(String text) {
        ByteBufCodecs.STRING_UTF8.encode(this, text);
        return this;
    }

    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        ByteBufCodecs.stringUtf8(maxLength).encode(this, text);
        return this;
    }

    public String readUtf() {
        return ByteBufCodecs.STRING_UTF8.decode(this);
    }

    public String readUtf(int maxLength) {
        return ByteBufCodecs.stringUtf8(maxLength).decode(this);
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        return type.getEnumConstants()[readVarInt()];
    }



    /** Writes the bytes with their length first. */
    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }


    /** Reads bytes written by {@link #writeByteArray}, refusing more than {@code maxLength}. */
    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length > maxLength) {
            throw new io.netty.handler.codec.DecoderException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        byte[] bytes = new byte[length];
        readBytes(bytes);
        return bytes;
    }
}
