/*
 * Builds and tears down doorway scenery for the plane GameTests. It creates void test dimensions
 * through a RuntimeDimensionManager, forcing two chunks in each, and builds stone-framed upright
 * or flat doorways, which it links in pairs in PortalWorldData before re-indexing the portal
 * plane. Each created world, forced chunk and linked doorway id is recorded, so that release can
 * undo them. Release does its work once, whether called from succeed or from the tick hook that
 * open installs three ticks before the timeout. Tests should wait for ready before placing blocks.
 */
package com.melnevex.portals.gametest.plane;

import com.melnevex.portals.MelneVexPortals;
import com.melnevex.portals.command.PortalCommands;
import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.dim.GeneratorSpec;
import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.dim.RuntimeDimensionManager;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalFrames;
import com.melnevex.portals.portal.Vec3d;
import com.melnevex.portals.portal.plane.PortalPlane;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Doorways and test worlds for the plane GameTests.
 *
 * <p>Each test world gets a void generator and two forced chunks. Shortly before the test times out,
 * the fixture unlinks its doorways, releases the forced chunks and deletes its worlds.</p>
 */
final class PlaneFixture {
    /** One end of a plane doorway. */
    record Door(ServerLevel level, BlockPos bottom, Direction facing, PortalFrame frame, Identifier id) {
        /**
         * Across is the facing turned clockwise; for a door facing SOUTH it is WEST, so positive
         * lateral offsets run west.
         */
        Direction across() {
            return facing.getClockWise();
        }

        /**
         * Cell(0, 0) is the bottom cell, the middle of the opening, since the walls stand at
         * lateral ±2 and the opening spans lateral -1 to 1.
         */
        BlockPos cell(int lateral, int up) {
            return bottom.relative(across(), lateral).above(up);
        }

        /**
         * Depth 1 is the cell directly in front of the doorway's plane, on the side the door
         * faces.
         */
        BlockPos front(int lateral, int up, int depth) {
            return cell(lateral, up).relative(facing, depth);
        }

        /**
         * Mirrors front on the opposite side of the plane, so behind(l, u, 1) is the cell just
         * behind cell(l, u).
         */
        BlockPos behind(int lateral, int up, int depth) {
            return cell(lateral, up).relative(facing.getOpposite(), depth);
        }
    }

    /**
     * Shared by all fixtures, so world and door names stay distinct within a run even before the
     * random UUID part is added.
     */
    private static final AtomicLong SERIAL = new AtomicLong();

    final GameTestHelper helper;
    final MinecraftServer server;

    private final RuntimeDimensionManager dimensions = new RuntimeDimensionManager();
    private final List<Identifier> worlds = new ArrayList<>();
    private final List<Identifier> doorways = new ArrayList<>();
    /**
     * ForcedLevels and forcedChunks are parallel lists in which index i in both names one forced
     * chunk; only force appends to them, so they always have the same length.
     */
    private final List<ServerLevel> forcedLevels = new ArrayList<>();
    private final List<ChunkPos> forcedChunks = new ArrayList<>();
    /**
     * Guards against a second teardown, since both succeed and the tick hook call release.
     */
    private boolean released;

    private PlaneFixture(GameTestHelper helper) {
        this.helper = helper;
        this.server = helper.getLevel().getServer();
    }

    /** A fixture that releases itself shortly before {@code maxTicks}, whatever the sequences did. */
    static PlaneFixture open(GameTestHelper helper, int maxTicks) {
        PlaneFixture fixture = new PlaneFixture(helper);
        helper.onEachTick(() -> {
            // With maxTicks 600, release runs from tick 597 on; the hook keeps firing after that,
            // but release returns early.
            if (helper.getTick() >= maxTicks - 3) {
                fixture.release();
            }
        });
        return fixture;
    }

    ServerLevel world(String purpose) {
        Identifier id = Identifier.fromNamespaceAndPath("melnevex_portals",
                "gametest_plane_" + purpose + "_" + SERIAL.incrementAndGet() + "_"
                        + UUID.randomUUID().toString().substring(0, 8));
        DimensionDefinition definition = new DimensionDefinition(id, PortalCommands.DEFAULT_TYPE,
                GeneratorSpec.voidWorld(0x504c414eL ^ id.hashCode()), 0);
        // An empty result from createAndRecord means the world was not made, and that fails the
        // test at once.
        ServerLevel level = dimensions.createAndRecord(server, definition)
                .orElseThrow(() -> new IllegalStateException("the test world " + id + " was not created"));
        // The world is recorded before its chunks are forced, so release deletes it even if
        // forcing throws.
        worlds.add(id);
        // Chunks (0, 0) and (2, 0) cover blocks x 0–15 and 32–47 at z 0–15.
        force(level, 0, 0);
        force(level, 2, 0);
        return level;
    }

    private void force(ServerLevel level, int chunkX, int chunkZ) {
        level.setChunkForced(chunkX, chunkZ, true);
        // Loading the chunk here brings it in now instead of waiting for the forced ticket to be
        // processed.
        level.getChunk(chunkX, chunkZ);
        forcedLevels.add(level);
        forcedChunks.add(new ChunkPos(chunkX, chunkZ));
    }

    /** Whether the test worlds' forced chunks are actually ticking, so a test may place and wait. */
    boolean ready() {
        for (int i = 0; i < forcedLevels.size(); i++) {
            ServerLevel level = forcedLevels.get(i);
            ChunkPos chunk = forcedChunks.get(i);
            // Probes the middle of each forced chunk at y 64; any chunk that is not yet
            // entity-ticking makes the whole check false, and with no forced chunks the check is
            // true.
            if (!level.isPositionEntityTicking(chunk.getMiddleBlockPosition(64))) {
                return false;
            }
        }
        return true;
    }

    /**
     * An upright 3×3 doorway walled in stone, on a stone floor that runs out in front of and behind it.
     */
    Door door(ServerLevel level, BlockPos bottom, Direction facing) {
        // The floor spans lateral -4 to 4 and depth -3 to 8, one block below bottom. The walls at
        // lateral ±2 and the lintel at up 3 leave a 3×3 opening at lateral -1..1 and up 0..2.
        Direction across = facing.getClockWise();
        // A stone floor under and around the doorway.
        for (int lateral = -4; lateral <= 4; lateral++) {
            for (int depth = -3; depth <= 8; depth++) {
                set(level, bottom.relative(across, lateral).relative(facing, depth).below(), Blocks.STONE.defaultBlockState());
            }
        }
        for (int up = -1; up <= 3; up++) {
            set(level, bottom.relative(across, -2).above(up), Blocks.STONE.defaultBlockState());
            set(level, bottom.relative(across, 2).above(up), Blocks.STONE.defaultBlockState());
        }
        for (int lateral = -2; lateral <= 2; lateral++) {
            set(level, bottom.relative(across, lateral).above(3), Blocks.STONE.defaultBlockState());
        }
        // The frame is 3 wide by 3 high, matching the opening left by the walls.
        PortalFrame frame = PortalFrames.uprightAt(bottom, facing, 3.0, 3.0);
        Identifier id = Identifier.fromNamespaceAndPath("melnevex_portals",
                "gametest_plane_door_" + SERIAL.incrementAndGet() + "_"
                        + UUID.randomUUID().toString().substring(0, 8));
        // Immutable copies keep a caller's mutable position from moving the door later.
        return new Door(level, bottom.immutable(), facing, frame, id);
    }

    /**
     * A flat 3×3 doorway centred on {@code centre}, ringed in stone and facing {@code facing}.
     */
    Door flatDoor(ServerLevel level, BlockPos centre, Direction facing) {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Only cells with |dx| or |dz| equal to 2 are set, 16 cells in all, which leaves
                // the 3×3 centre open at the centre's height.
                if (Math.abs(dx) == 2 || Math.abs(dz) == 2) {
                    set(level, centre.offset(dx, 0, dz), Blocks.STONE.defaultBlockState());
                }
            }
        }
        // The region runs from (x-1, y, z-1) to (x+1, y, z+1), and the facing's step vector gives
        // the normal; a region the plane code rejects throws here.
        PortalFrame frame = PortalFrames.fromRegion(
                        Vec3d.of(centre.getX() - 1, centre.getY(), centre.getZ() - 1),
                        Vec3d.of(centre.getX() + 1, centre.getY(), centre.getZ() + 1),
                        Vec3d.of(facing.getStepX(), facing.getStepY(), facing.getStepZ()))
                .orElseThrow(() -> new IllegalStateException("a flat doorway at " + centre.toShortString()
                        + " is not a valid aperture"));
        Identifier id = Identifier.fromNamespaceAndPath("melnevex_portals",
                "gametest_plane_door_" + SERIAL.incrementAndGet() + "_"
                        + UUID.randomUUID().toString().substring(0, 8));
        return new Door(level, centre.immutable(), facing, frame, id);
    }

    /** Link two doorways to each other and re-index the portal plane. */
    void link(Door first, Door second) {
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        // Each endpoint names the other as its target, so the pair is linked both ways.
        data.portals().put(new PortalEndpoint(first.id(), first.level().dimension(), first.frame(),
                Optional.of(second.id()), true));
        data.portals().put(new PortalEndpoint(second.id(), second.level().dimension(), second.frame(),
                Optional.of(first.id()), true));
        data.touch();
        // Only this fixture's ids are recorded, so unlink removes these doorways and no others.
        doorways.add(first.id());
        doorways.add(second.id());
        // Re-indexing comes after the data is touched, so the plane sees the new pair.
        PortalPlane.index(server);
    }

    void unlink() {
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        for (Identifier id : doorways) {
            data.portals().remove(id);
        }
        // Clearing the list means a later unlink, including the one in release, removes nothing
        // twice.
        doorways.clear();
        data.touch();
        PortalPlane.index(server);
    }

    void release() {
        if (released) {
            return;
        }
        // The flag is set before any work is done, so a throw during teardown is not retried on
        // the next tick.
        released = true;
        unlink();
        for (int i = 0; i < forcedLevels.size(); i++) {
            forcedLevels.get(i).setChunkForced(forcedChunks.get(i).x(), forcedChunks.get(i).z(), false);
        }
        List<String> failures = new ArrayList<>();
        for (Identifier id : worlds) {
            // Delete returns a message when a world could not be removed; these are collected and
            // logged as a warning rather than failing the test.
            dimensions.delete(server, id, true).ifPresent(failures::add);
        }
        if (!failures.isEmpty()) {
            MelneVexPortals.LOGGER.warn("Plane test worlds were not all removed: {}", failures);
        }
    }

    void succeed() {
        // Releases before reporting success, so the worlds are torn down before the test ends.
        release();
        helper.succeed();
    }

    /** Place a block with the usual neighbour and client updates. */
    static void place(ServerLevel level, BlockPos pos, BlockState state) {
        level.setBlock(pos, state, 3);
    }

    /** Set a scaffolding block without the neighbour updates that {@link #place} makes. */
    static void set(ServerLevel level, BlockPos pos, BlockState state) {
        level.setBlock(pos, state, 530);
    }

    /** A block's dimension, position and state, for failure messages. */
    static String describe(ServerLevel level, @Nullable BlockPos pos) {
        // A null position gives "nowhere"; otherwise the result is the dimension's path, the short
        // position and the block state.
        return pos == null ? "nowhere"
                : level.dimension().identifier().getPath() + " " + pos.toShortString() + " = "
                        + level.getBlockState(pos);
    }
}
