/*
 * Plans which blocks a swing breaks, using only the Site callbacks. plan uses a whole-vein flood
 * for the shapeless shape and otherwise builds the shape's layers and cuts through them. Both
 * paths count blocks against a cap and record fluid stops, and the cut also records wrong-block
 * stops. Both return a VeinPlan whose waves follow the flood's rings or the cut's layers.
 */
package com.melnevex.core.vein;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Lays out a vein plan over a {@link Site}, with no world access of its own, so the server, the preview
 * and the shape pictures all plan alike.
 */
public final class VeinPlanner {
    /** The most blocks one plan takes at a reach scale of 1. */
    static final int MAX_BLOCKS = 256;

    private VeinPlanner() {
    }

    /** How a cut treats a block. */
    public enum Cell {
        /** Taken. */
        MINE,
        /** Nothing to take here (air); the cut goes on. */
        PASS,
        /** The wrong block: the cut stops here. */
        STOP
    }

    /** The world as the planner sees it. */
    public interface Site {
        /** How a cut treats the block. */
        Cell cell(BlockPos p);

        /** Whether a fluid stands at the position, one that would pour into the opening. */
        boolean fluid(BlockPos p);

        /** Whether the block belongs to the struck block's vein. */
        boolean sameVein(BlockPos p);
    }

    /** The cap on blocks for a player with this reach scale. */
    public static int maxBlocks(double scale) {
        // Rounded and held to at least one: scale 0.5 gives 128, and a scale small enough to round
        // to zero still allows one block.
        return Math.max(1, (int) Math.round(MAX_BLOCKS * scale));
    }

    /** The cell as it is now, for a block about to be broken. */
    public static Cell now(Site site, BlockPos pos, boolean endsAtBlock) {
        // For a cut the site's verdict stands as it is, STOP included.
        if (endsAtBlock) return site.cell(pos);
        // A whole vein skips a block that has left it rather than stopping.
        return site.sameVein(pos) && site.cell(pos) == Cell.MINE ? Cell.MINE : Cell.PASS;
    }

    /**
     * Plans a swing at {@code origin}, struck on {@code face} by a player looking {@code facing}, with the
     * struck block {@code rise} blocks above the player's feet; at most {@code cap} blocks are taken.
     */
    public static VeinPlan plan(Site site, BlockPos origin, Direction face, Direction facing, int rise,
                                VeinSettings settings, int cap) {
        VeinShape shape = settings.shape();
        // A negative cap counts as zero, so the plan takes nothing and is marked limited as soon
        // as one block qualifies.
        int limit = Math.max(0, cap);
        // For a vein, reach − 1 also bounds how many blocks are taken besides the struck one, on
        // top of the cap.
        if (shape == VeinShape.SHAPELESS) return vein(site, origin, settings.reach() - 1, limit);
        // The width is clamped by the shape before the layers are built.
        return cut(site, origin, layers(origin, face, facing, rise, shape, settings.reach(),
                shape.clampWidth(settings.width())), limit);
    }

    /** The whole connected vein, breadth first; each ring of neighbours is one wave. */
    private static VeinPlan vein(Site site, BlockPos origin, int most, int cap) {
        List<VeinPlan.Step> steps = new ArrayList<>();
        List<VeinPlan.Stop> stops = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        // The origin is marked seen so it is never added to a ring again.
        seen.add(origin);
        List<BlockPos> ring = List.of(origin);
        int taken = 0;
        boolean limited = false;
        // Ends when a ring finds nothing new, when the cap was hit, or when `most` blocks are
        // taken; with `most` at 0 or below the loop never runs and the plan is empty.
        while (!ring.isEmpty() && !limited && taken < most) {
            List<BlockPos> next = new ArrayList<>();
            for (BlockPos at : ring) {
                // All 26 neighbours, edges and corners included, so diagonally touching blocks
                // still join the vein.
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            BlockPos p = at.offset(dx, dy, dz);
                            // seen.add runs first, so a block outside the vein is marked and never
                            // tested again.
                            if (!seen.add(p) || !site.sameVein(p)) continue;
                            if (site.cell(p) != Cell.MINE) continue;
                            // A vein block beside fluid becomes a fluid stop and is not expanded,
                            // so the flood does not spread past it.
                            if (pours(site, p)) {
                                stops.add(new VeinPlan.Stop(p, true));
                                continue;
                            }
                            // Hitting the cap marks the plan limited but finishes scanning the
                            // ring; the outer loop ends after this ring.
                            if (taken >= cap) {
                                limited = true;
                                continue;
                            }
                            // Reaching `most` skips further blocks without marking the plan
                            // limited, so it is not reported as the cap.
                            if (taken >= most) continue;
                            next.add(p);
                            taken++;
                        }
                    }
                }
            }
            // Wave numbers come from steps.size(), so the first ring is wave 0 and the numbers run
            // without gaps.
            if (!next.isEmpty()) steps.add(new VeinPlan.Step(steps.size(), List.copyOf(next)));
            ring = next;
        }
        // The whole vein is a single ray that does not end at a block, which matches the skip rule
        // in `now` for whole veins.
        List<VeinPlan.Ray> rays = steps.isEmpty() ? List.of() : List.of(new VeinPlan.Ray(List.copyOf(steps), false));
        return new VeinPlan(origin, rays, List.copyOf(stops), steps.size(), limited);
    }

    /** A cut through the layers in order; a layer with a stop in it is the last. */
    private static VeinPlan cut(Site site, BlockPos origin, List<List<BlockPos>> layers, int cap) {
        List<VeinPlan.Step> steps = new ArrayList<>();
        List<VeinPlan.Stop> stops = new ArrayList<>();
        int taken = 0;
        boolean limited = false;
        boolean stopped = false;
        for (List<BlockPos> layer : layers) {
            List<BlockPos> mined = new ArrayList<>();
            for (BlockPos p : layer) {
                // A fluid inside the cut itself is a stop before its cell is even read.
                if (site.fluid(p)) {
                    stops.add(new VeinPlan.Stop(p, true));
                    stopped = true;
                    continue;
                }
                Cell cell = site.cell(p);
                // Air is skipped without a stop, so a cut passes straight through open gaps.
                if (cell == Cell.PASS) continue;
                if (cell == Cell.STOP) {
                    stops.add(new VeinPlan.Stop(p, false));
                    stopped = true;
                    continue;
                }
                if (pours(site, p)) {
                    stops.add(new VeinPlan.Stop(p, true));
                    stopped = true;
                    continue;
                }
                // Unlike the vein, the cap leaves the layer at once, and later blocks in the layer
                // are neither taken nor checked.
                if (taken >= cap) {
                    limited = true;
                    break;
                }
                mined.add(p);
                taken++;
            }
            if (!mined.isEmpty()) steps.add(new VeinPlan.Step(steps.size(), List.copyOf(mined)));
            // A stop ends the cut only after its whole layer is scanned, so the rest of that layer
            // is still taken, but the next layer is not.
            if (stopped || limited) break;
        }
        // A cut's ray ends at a block, so `now` returns the live cell for its steps.
        List<VeinPlan.Ray> rays = steps.isEmpty() ? List.of() : List.of(new VeinPlan.Ray(List.copyOf(steps), true));
        return new VeinPlan(origin, rays, List.copyOf(stops), steps.size(), limited);
    }

    /** Whether opening the block would let a neighbouring fluid pour in. */
    private static boolean pours(Site site, BlockPos p) {
        // Checks all six faces; fluid that touches only diagonally does not count.
        for (Direction d : Direction.values()) {
            if (site.fluid(p.relative(d))) return true;
        }
        return false;
    }

    /** The blocks of a cut, layer by layer away from the struck block; the struck block itself left out. */
    private static List<List<BlockPos>> layers(BlockPos origin, Direction face, Direction facing, int rise,
                                               VeinShape shape, int reach, int width) {
        List<List<BlockPos>> layers = new ArrayList<>();
        // Half the width by integer division: width 3 gives r = 1, three blocks across, and width
        // 4 gives r = 2, five across.
        int r = width / 2;
        switch (shape) {
            case DOWN, UP -> {
                // Layer 0 lies on the struck block's own level with the origin dropped, so a
                // 3-wide first layer holds 8 blocks.
                int dy = shape == VeinShape.DOWN ? -1 : 1;
                for (int d = 0; d < reach; d++) {
                    List<BlockPos> layer = new ArrayList<>();
                    for (int dx = -r; dx <= r; dx++) {
                        for (int dz = -r; dz <= r; dz++) {
                            BlockPos p = origin.offset(dx, dy * d, dz);
                            if (!p.equals(origin)) layer.add(p);
                        }
                    }
                    layers.add(layer);
                }
            }
            case TUNNEL -> {
                Direction along = heading(face, facing);
                Direction side = along.getClockWise();
                // Only width 3 gets a 3-tall tunnel; every other width is 2 tall.
                int height = width == 3 ? 3 : 2;
                // The tunnel's floor is at the player's feet where the struck block allows it.
                int bottom = -Math.clamp(rise, 0, height - 1);
                for (int d = 0; d < reach; d++) {
                    List<BlockPos> layer = new ArrayList<>();
                    for (int s = -r; s <= r; s++) {
                        for (int h = bottom; h < bottom + height; h++) {
                            // Layer d lies d blocks along the heading, s blocks to the side and h
                            // blocks up from the struck block.
                            BlockPos p = origin.relative(along, d).relative(side, s).above(h);
                            if (!p.equals(origin)) layer.add(p);
                        }
                    }
                    layers.add(layer);
                }
            }
            default -> {
                // Stairs: each step one block further and one lower (or higher), three tall so a
                // player walks them without knocking their head.
                Direction along = heading(face, facing);
                int dy = shape == VeinShape.STAIRS_DOWN ? -1 : 1;
                for (int i = 0; i < reach; i++) {
                    List<BlockPos> layer = new ArrayList<>();
                    for (int h = 0; h < 3; h++) {
                        // Step i starts i blocks along and i blocks down (or up), covering heights
                        // dy·i to dy·i + 2; the first step's lowest block is the struck one and is
                        // left out.
                        BlockPos p = origin.relative(along, i).above(dy * i + h);
                        if (!p.equals(origin)) layer.add(p);
                    }
                    layers.add(layer);
                }
            }
        }
        return layers;
    }

    /** Into the struck face, or the way the player looks when the face is a top or bottom. */
    private static Direction heading(Direction face, Direction facing) {
        // A side face is dug straight into, while a top or bottom face uses the direction the
        // player looks.
        return face.getAxis().isHorizontal() ? face.getOpposite() : facing;
    }
}
