// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.buffer.UnpooledHeapByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;

/** A growable buffer with the game's extra read/write helpers; starts with the readable bytes of the given buffer. */
public class FriendlyByteBuf extends UnpooledHeapByteBuf {
    public FriendlyByteBuf(ByteBuf source) {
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

    public int readVarInt() {
        return ByteBufCodecs.readVarInt(this);
    }
}
