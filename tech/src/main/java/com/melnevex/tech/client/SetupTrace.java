/*
 * Finds the block under the crosshair, closes the open screen, and walks breadth-first from that
 * block through touching blocks whose registry path names a pipe, wire, cable or hose, spawning
 * particles as it goes. fromCrosshair feeds trace. trace marks the start with a cube of end-rod
 * particles and each reached conduit with one spark, both through mark. conduit decides which
 * blocks the walk may enter and pass through.
 */
package com.melnevex.tech.client;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * The "show me" action of a machine's blueprint card: closes the screen and
 * traces, with sparks, the pipes, wires and cables joined to the machine the
 * player is looking at, so the setup can be followed in the world.
 */
public final class SetupTrace {
    /** How many connected conduit blocks one trace marks at most. */
    public static final int MAX_BLOCKS = 96;

    private SetupTrace() {
    }

    /** Traces from the block under the crosshair. */
    public static void fromCrosshair() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        HitResult hit = mc.hitResult;
        // The screen closes before the hit is checked, so it closes even when nothing is traced.
        // The hit result was read on the line before, while the screen was still open.
        mc.setScreen(null);
        // Both the pattern and the BLOCK type are needed, because a miss can still be a
        // BlockHitResult whose type is MISS.
        if (level == null || !(hit instanceof BlockHitResult blockHit) || hit.getType() != HitResult.Type.BLOCK) return;
        trace(level, blockHit.getBlockPos());
    }

    /** Marks the machine and every conduit block reachable from it. */
    public static void trace(ClientLevel level, BlockPos machine) {
        mark(level, machine, true);
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        // Putting the machine in seen first keeps the walk from re-entering it through a
        // neighbouring conduit.
        seen.add(machine);
        // All six neighbours are queued whatever they are; non-conduits are dropped when they are
        // dequeued.
        for (Direction d : Direction.values()) queue.add(machine.relative(d));
        int marked = 0;
        // The cap counts marked conduits only, not visited blocks, so the walk otherwise ends only
        // when the queue drains.
        while (!queue.isEmpty() && marked < MAX_BLOCKS) {
            BlockPos at = queue.removeFirst();
            // A position may be queued many times, but seen.add returns false after the first, so
            // each block is tested and marked once. Non-conduits are never expanded, so the walk
            // stops at machines and other blocks.
            if (!seen.add(at) || !conduit(level.getBlockState(at))) continue;
            mark(level, at, false);
            marked++;
            for (Direction d : Direction.values()) queue.add(at.relative(d));
        }
    }

    /** Pipes, wires and cables carry a setup between machines. */
    private static boolean conduit(BlockState state) {
        if (state.isAir()) return false;
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (id == null) return false;
        String path = id.getPath();
        // Matching is a substring test on the path in any namespace, so a path such as copper_wire
        // or fluid_pipe_junction counts.
        return path.contains("pipe") || path.contains("wire") || path.contains("cable") || path.contains("hose");
    }

    private static void mark(ClientLevel level, BlockPos pos, boolean machine) {
        // Adding 0.5 to each coordinate puts the particles at the block's centre.
        double x = pos.getX() + 0.5, y = pos.getY() + 0.5, z = pos.getZ() + 0.5;
        if (machine) {
            for (int i = 0; i < 8; i++) {
                // Bits 0, 1 and 2 of i pick -0.5 or +0.5 on x, y and z, giving the eight corners.
                // For example, i = 5 (binary 101) is the corner at x+0.5, y-0.5, z+0.5.
                level.addParticle(ParticleTypes.END_ROD, x + ((i & 1) - 0.5), y + ((i >> 1 & 1) - 0.5),
                        z + ((i >> 2 & 1) - 0.5), 0, 0.02, 0);
            }
        } else {
            level.addParticle(ParticleTypes.ELECTRIC_SPARK, x, y, z, 0, 0.05, 0);
        }
    }
}
