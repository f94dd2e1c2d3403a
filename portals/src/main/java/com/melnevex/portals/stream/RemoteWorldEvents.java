/*
 * Classifies server packets that show an effect at a place and reads where each happens. It gives
 * the range over which vanilla sends each one, and rebuilds a packet moved by whole chunks. The
 * position and chunkOf locate the held chunk an effect is in. vanillaRange measures the distance
 * within which a viewer already receives it, and shift places it at the chunk labels a wrapped
 * viewer sees.
 */
package com.melnevex.portals.stream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.world.level.ChunkPos;

import org.jspecify.annotations.Nullable;

/**
 * The effects a remote world shows through a doorway: particles, level events, block cracks and
 * sounds at a place. They are relayed to viewers of the chunk they happen in, moved like chunks on
 * a wrapped plane, and skipped for viewers vanilla already reaches.
 */
final class RemoteWorldEvents {
    /** How far vanilla sends particles. */
    static final double PARTICLE_RANGE = 32.0;
    /** How far vanilla sends level events and block cracks. */
    static final double EVENT_RANGE = 64.0;
    /** How far a sound of volume 1 carries; louder sounds carry farther. */
    static final double SOUND_RANGE = 16.0;

    private RemoteWorldEvents() {
    }

    /** Whether the packet is an effect at a place, which a viewer through a doorway should see. */
    static boolean visual(Packet<?> packet) {
        return packet instanceof ClientboundLevelParticlesPacket
                || packet instanceof ClientboundLevelEventPacket
                || packet instanceof ClientboundBlockDestructionPacket
                || sound(packet);
    }

    /** Whether the packet plays a sound. */
    static boolean sound(Packet<?> packet) {
        return packet instanceof ClientboundSoundPacket || packet instanceof ClientboundSoundEntityPacket;
    }

    /** The packed chunk of a block column. */
    static long chunkOf(double x, double z) {
        // Uses the same flooring as doorwayChunk, so x = -0.5 falls in chunk -1.
        return ChunkPos.pack((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }

    /** Where a place effect happens, or null for any other packet. */
    static double @Nullable [] positionOf(Packet<?> packet) {
        return switch (packet) {
            case ClientboundLevelParticlesPacket p -> new double[] {p.getX(), p.getY(), p.getZ()};
            // Block-based effects are placed at the block's centre, so block (3, 64, -2) becomes
            // (3.5, 64.5, -1.5).
            case ClientboundLevelEventPacket p -> centre(p.getPos());
            case ClientboundBlockDestructionPacket p -> centre(p.getPos());
            case ClientboundSoundPacket p -> new double[] {p.getX(), p.getY(), p.getZ()};
            // Every other packet has no place here and gives null.
            default -> null;
        };
    }

    /** How far vanilla sends the packet from where it happens. */
    static double vanillaRange(Packet<?> packet) {
        return switch (packet) {
            case ClientboundLevelParticlesPacket p -> PARTICLE_RANGE;
            // A sound's range grows with volume above 1 and never shrinks below 16. Volume 2.5
            // reaches 40 blocks, and volume 0.3 still reaches 16.
            case ClientboundSoundPacket p -> SOUND_RANGE * Math.max(1.0F, p.getVolume());
            // Level events, block cracks and every other packet use the 64-block event range.
            default -> EVENT_RANGE;
        };
    }

    /** The effect moved by whole chunks; packets with no place are returned as they are. */
    static Packet<?> shift(Packet<?> packet, int dx, int dz) {
        // One chunk is 16 blocks, so dx = -1 moves the effect 16 blocks toward negative x; the
        // height is never changed.
        double bx = dx * 16.0;
        double bz = dz * 16.0;
        return switch (packet) {
            // Each case builds a new packet, copying every field other than x and z unchanged.
            case ClientboundLevelParticlesPacket p -> new ClientboundLevelParticlesPacket(p.getParticle(),
                    p.isOverrideLimiter(), p.alwaysShow(), p.getX() + bx, p.getY(), p.getZ() + bz,
                    p.getXDist(), p.getYDist(), p.getZDist(), p.getMaxSpeed(), p.getCount());
            case ClientboundLevelEventPacket p -> new ClientboundLevelEventPacket(p.getType(),
                    p.getPos().offset(dx * 16, 0, dz * 16), p.getData(), p.isGlobalEvent());
            case ClientboundBlockDestructionPacket p -> new ClientboundBlockDestructionPacket(p.getId(),
                    p.getPos().offset(dx * 16, 0, dz * 16), p.getProgress());
            case ClientboundSoundPacket p -> new ClientboundSoundPacket(p.getSound(), p.getSource(),
                    p.getX() + bx, p.getY(), p.getZ() + bz, p.getVolume(), p.getPitch(), p.getSeed());
            // Packets with no place pass through unmoved, as the same instance.
            default -> packet;
        };
    }

    private static double[] centre(BlockPos pos) {
        return new double[] {pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5};
    }
}
