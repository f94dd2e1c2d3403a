/*
 * Carries one section's environment value, together with its dimension, as a custom network
 * payload. write and read must handle fields in the same fixed order. A precision byte is written
 * and then checked on read. Decoding goes through the Value constructor, so non-finite numbers,
 * negative pressure or a revision below 1 make decoding throw.
 */
package com.melnevex.core.surface;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SurfaceEnvironmentPayload(Identifier dimension, SurfaceEnvironmentCache.Section section,
                                        SurfaceEnvironmentCache.Value value) implements CustomPacketPayload {
    public static final int PRECISION_BLOCKS = 16;
    public static final Type<SurfaceEnvironmentPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("melnevex_core", "surface_environment"));
    public static final StreamCodec<FriendlyByteBuf, SurfaceEnvironmentPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> write(buffer, payload), buffer -> read(buffer));

    private static void write(FriendlyByteBuf buffer, SurfaceEnvironmentPayload payload) {
        buffer.writeIdentifier(payload.dimension);
        // A fixed format marker. read rejects any other value rather than misreading the fields
        // that follow.
        buffer.writeByte(PRECISION_BLOCKS);
        buffer.writeInt(payload.section.x());
        buffer.writeInt(payload.section.y());
        buffer.writeInt(payload.section.z());
        // Revision travels before the doubles but is the last argument to Value, so read stores it
        // in a local to keep stream order.
        buffer.writeLong(payload.value.revision());
        buffer.writeDouble(payload.value.groundY());
        buffer.writeDouble(payload.value.rockTemperatureC());
        buffer.writeDouble(payload.value.pressureAtm());
    }

    private static SurfaceEnvironmentPayload read(FriendlyByteBuf buffer) {
        var dimension = buffer.readIdentifier();
        if (buffer.readUnsignedByte() != PRECISION_BLOCKS)
            throw new IllegalArgumentException("unsupported surface precision");
        // Java evaluates arguments left to right, so x, y and z are read in the order they were
        // written.
        var section = new SurfaceEnvironmentCache.Section(buffer.readInt(), buffer.readInt(), buffer.readInt());
        var revision = buffer.readLong();
        return new SurfaceEnvironmentPayload(dimension, section, new SurfaceEnvironmentCache.Value(
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), revision));
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
