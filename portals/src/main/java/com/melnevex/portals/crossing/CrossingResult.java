/*
 * Carries the server's verdict on a crossing to the client, tagged with the request sequence
 * number. The portal id is present only in transferred results, and both outcomes carry a full
 * pose. The stream codec writes each field in a fixed order.
 */
package com.melnevex.portals.crossing;

import com.melnevex.portals.portal.Vec3d;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * The server's answer to a crossing: transferred through a doorway to a pose, or rejected and put
 * at a pose on the near side.
 */
public record CrossingResult(int sequence, boolean transferred, Optional<Identifier> portal, Vec3d position,
        Vec3d velocity, float yaw, float pitch) {
    /**
     * A Vec3d is written as three doubles in x, y, z order.
     */
    private static final StreamCodec<ByteBuf, Vec3d> VEC3D = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, Vec3d::x, ByteBufCodecs.DOUBLE, Vec3d::y, ByteBufCodecs.DOUBLE, Vec3d::z, Vec3d::new);

    /**
     * The wire order is sequence (varint), transferred, optional portal, position, velocity, yaw,
     * pitch, and both ends must use this same order.
     */
    public static final StreamCodec<ByteBuf, CrossingResult> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CrossingResult::sequence,
            ByteBufCodecs.BOOL, CrossingResult::transferred,
            ByteBufCodecs.optional(Identifier.STREAM_CODEC), CrossingResult::portal,
            VEC3D, CrossingResult::position,
            VEC3D, CrossingResult::velocity,
            ByteBufCodecs.FLOAT, CrossingResult::yaw,
            ByteBufCodecs.FLOAT, CrossingResult::pitch,
            CrossingResult::new);

    public static CrossingResult transferred(int sequence, Identifier portal, Vec3d position, Vec3d velocity,
            float yaw, float pitch) {
        // A transferred result always names its portal.
        return new CrossingResult(sequence, true, Optional.of(portal), position, velocity, yaw, pitch);
    }

    /**
     * A rejected result never carries a portal, and its pose is the one to put the traveller back
     * at.
     */
    public static CrossingResult rejected(int sequence, Vec3d position, Vec3d velocity, float yaw, float pitch) {
        return new CrossingResult(sequence, false, Optional.empty(), position, velocity, yaw, pitch);
    }
}
