package com.melnevex.tech.nuclear;

import com.melnevex.tech.steam.BoilerBlockEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Multiblock formation: one connected blob of pile parts, forced to a perfect
 * axis-aligned box, with the one-block shell around its six faces scanned for
 * boilers and other controllers.
 *
 * <p>"Perfect box" means the bounding box is entirely full: every cell is a
 * fuel channel, a control rod, or graphite. No holes.</p>
 *
 * <p>Cells in a {@link Scan} use local coordinates relative to {@code min}
 * (see {@link Lattice}); the position lists hold block positions.</p>
 */
public final class PileStructure {
    private PileStructure() {}

    /** Why the structure isn't formed. */
    public enum Problem {
        NONE, NO_PILE, TOO_SMALL, TOO_BIG, NOT_A_BOX, NO_CHANNELS, NO_RODS, TWO_CONTROLLERS, NOT_LOADED;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** The pile part a block state counts as, or null if it is none. */
    public static Lattice.Part part(BlockState state) {
        Block block = state.getBlock();
        if (block instanceof FuelChannelBlock) return Lattice.Part.CHANNEL;
        if (block instanceof ControlRodBlock) return Lattice.Part.ROD;
        if (block instanceof GraphiteBlock) return Lattice.Part.GRAPHITE;
        return null;
    }

    public record Scan(Problem problem, BlockPos min, int sx, int sy, int sz,
            List<Lattice.Cell> cells, List<BlockPos> channels, List<BlockPos> graphite,
            List<BlockPos> boilers, List<BlockPos> missing, int rods) {
        public static final Scan NONE = new Scan(Problem.NO_PILE, BlockPos.ZERO, 0, 0, 0,
                List.of(), List.of(), List.of(), List.of(), List.of(), 0);

        public boolean formed() {
            return problem == Problem.NONE;
        }

        /** The box in world coordinates. */
        public AABB box() {
            return new AABB(min.getX(), min.getY(), min.getZ(),
                    min.getX() + sx, min.getY() + sy, min.getZ() + sz);
        }

        public Lattice lattice() {
            return formed() ? Lattice.of(sx, sy, sz, cells) : Lattice.NONE;
        }
    }

    /**
     * Scan outward from {@code controller} and verify the box: a BFS plus a
     * sweep.
     */
    public static Scan scan(ServerLevel level, BlockPos controller, Direction facing) {
        // The pile must start at the block directly behind the controller's face; without a pile
        // part there, the result is NO_PILE.
        BlockPos seed = controller.relative(facing.getOpposite());
        if (!level.isLoaded(seed) || part(level.getBlockState(seed)) == null) return Scan.NONE;

        /* Connected component of pile parts + bounding box in one sweep. */
        int minX = seed.getX(), minY = seed.getY(), minZ = seed.getZ();
        int maxX = minX, maxY = minY, maxZ = minZ;
        Set<Long> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(seed);
        seen.add(seed.asLong());
        // A span of 11 or more along any axis fails, so a formed box is at most 11 blocks per
        // side.
        final int limit = 11;

        while (!queue.isEmpty()) {
            BlockPos pos = queue.poll();
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX());
            maxY = Math.max(maxY, pos.getY());
            maxZ = Math.max(maxZ, pos.getZ());
            // The size check runs while the BFS grows, so a huge connected blob is abandoned early
            // instead of being walked in full.
            if (maxX - minX >= limit || maxY - minY >= limit || maxZ - minZ >= limit) {
                return fail(Problem.TOO_BIG, new BlockPos(minX, minY, minZ),
                        maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1);
            }
            for (Direction d : Direction.values()) {
                BlockPos next = pos.relative(d);
                // Unloaded neighbours are skipped rather than counted, so a partly loaded pile can
                // come out smaller or with holes.
                if (seen.contains(next.asLong()) || !level.isLoaded(next)) continue;
                if (part(level.getBlockState(next)) == null) continue;
                seen.add(next.asLong());
                queue.add(next);
            }
        }

        BlockPos min = new BlockPos(minX, minY, minZ);
        int sx = maxX - minX + 1, sy = maxY - minY + 1, sz = maxZ - minZ + 1;
        // Every axis must be at least 3 blocks; the smallest formed pile is 3×3×3.
        if (sx < 3 || sy < 3 || sz < 3) {
            return fail(Problem.TOO_SMALL, min, sx, sy, sz);
        }

        /* Every cell of the box must be real -- one sweep, one verdict. */
        List<Lattice.Cell> cells = new ArrayList<>(sx * sy * sz);
        List<BlockPos> channels = new ArrayList<>();
        List<BlockPos> graphite = new ArrayList<>();
        List<BlockPos> missing = new ArrayList<>();
        int rods = 0, holes = 0;
        for (int x = 0; x < sx; x++) {
            for (int y = 0; y < sy; y++) {
                for (int z = 0; z < sz; z++) {
                    BlockPos pos = min.offset(x, y, z);
                    // An unloaded cell inside the box counts as a hole, the same as a non-pile
                    // block.
                    Lattice.Part part = level.isLoaded(pos) ? part(level.getBlockState(pos)) : null;
                    if (part == null) {
                        holes++;
                        // Only the first 8 holes are kept for display, while every hole is still
                        // counted.
                        if (missing.size() < 8) missing.add(pos);
                        continue;
                    }
                    cells.add(new Lattice.Cell(part, x, y, z));
                    switch (part) {
                        case CHANNEL -> channels.add(pos);
                        case ROD -> rods++;
                        case GRAPHITE -> graphite.add(pos);
                    }
                }
            }
        }
        if (holes > 0) {
            // On failure the cells and part lists are dropped, but the missing positions and the
            // rod count are kept.
            return new Scan(Problem.NOT_A_BOX, min, sx, sy, sz, List.of(), List.of(),
                    List.of(), List.of(), List.copyOf(missing), rods);
        }

        /* The shell: boilers touching the box are collected; any controller
         * other than this one makes it "two controllers". */
        List<BlockPos> boilers = new ArrayList<>();
        boolean other = false;
        for (BlockPos pos : outside(min, sx, sy, sz)) {
            // A boiler or controller in an unloaded cell is ignored, not reported.
            if (!level.isLoaded(pos)) continue; // an unloaded cell can't be judged
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof BoilerBlockEntity) {
                boilers.add(pos);
            } else if (be instanceof PileControllerBlockEntity) {
                // Finding this controller itself in the shell is expected; only a different one
                // fails the scan.
                if (!pos.equals(controller)) other = true;
            }
        }

        // The checks have a fixed priority: a second controller outranks no channels, which
        // outranks no rods.
        Problem problem = other ? Problem.TWO_CONTROLLERS
                : channels.isEmpty() ? Problem.NO_CHANNELS
                : rods == 0 ? Problem.NO_RODS
                : Problem.NONE;
        return new Scan(problem, min, sx, sy, sz, List.copyOf(cells), List.copyOf(channels),
                List.copyOf(graphite), List.copyOf(boilers), List.of(), rods);
    }

    private static Scan fail(Problem problem, BlockPos min, int sx, int sy, int sz) {
        return new Scan(problem, min, sx, sy, sz, List.of(), List.of(), List.of(),
                List.of(), List.of(), 0);
    }

    /** The outward ring of cells on the six faces of an {@code sx×sy×sz} box at {@code min}. */
    static List<BlockPos> outside(BlockPos min, int sx, int sy, int sz) {
        // Only the six face slabs are listed, not edges or corners, so a block touching the box
        // only diagonally is never seen; there are 2(sy·sz + sx·sz + sx·sy) entries in all.
        List<BlockPos> out = new ArrayList<>();
        for (int y = 0; y < sy; y++) {
            for (int z = 0; z < sz; z++) {
                out.add(min.offset(-1, y, z)); // west
                out.add(min.offset(sx, y, z)); // east
            }
        }
        for (int x = 0; x < sx; x++) {
            for (int z = 0; z < sz; z++) {
                out.add(min.offset(x, -1, z)); // bottom
                out.add(min.offset(x, sy, z)); // top
            }
        }
        for (int x = 0; x < sx; x++) {
            for (int y = 0; y < sy; y++) {
                out.add(min.offset(x, y, -1)); // north
                out.add(min.offset(x, y, sz)); // south
            }
        }
        return out;
    }
}
