// Stand-in for Minecraft's net.minecraft.core.UUIDUtil
package net.minecraft.core;

import java.util.UUID;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;

public final class UUIDUtil {
    /** A UUID as its text form. */
    public static final Codec<UUID> CODEC = Codec.STRING.comapFlatMap(s -> {
        // Unlike Minecraft, whose UUIDUtil.CODEC saves a UUID as an array of four ints and keeps
        // the dashed text for STRING_CODEC, this stub's CODEC is the text form, so CODEC and
        // STRING_CODEC save a UUID the same way here.
        try {
            return DataResult.success(UUID.fromString(s));
        } catch (IllegalArgumentException e) {
            return DataResult.error(() -> "Invalid UUID " + s + ": " + e.getMessage());
        }
    }, UUID::toString);

    public static final StreamCodec<ByteBuf, UUID> STREAM_CODEC = StreamCodec.of(
            (buf, id) -> buf.writeLong(id.getMostSignificantBits()).writeLong(id.getLeastSignificantBits()),
            buf -> new UUID(buf.readLong(), buf.readLong()));

    private UUIDUtil() {
    }

    /** The UUID as its dashed text. */
    public static final Codec<UUID> STRING_CODEC = CODEC;
}
