package com.melnevex.magic.bend;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Earth-bend matter control: a column of the ground rises (a lift) or sinks away (a pit)
 * for a while, then springs back. Every displaced block is meant to come back.
 *
 * <p>Every bend is persisted ({@link BendData}) from the moment it opens, and the
 * springback re-reads the world instead of trusting the old snapshot: a lifted block
 * returns only if it still sits where it was moved and its old slot is open; a pit block
 * whose slot has been built into falls as item drops instead. Bends whose blocks are not
 * all loaded wait until they are.
 */
public final class Bends {
    /** Ticks between checks for due bends. */
    private static final int CHECK_EVERY = 5;

    public static void register() {
        NeoForge.EVENT_BUS.addListener(Bends::tick);
    }

    private static void tick(LevelTickEvent.Post event) {
        // Only server levels, once every CHECK_EVERY ticks; so a bend can spring back up to four
        // ticks after it is due.
        if (event.getLevel() instanceof ServerLevel level
                && level.getGameTime() % CHECK_EVERY == 0L) {
            settle(level, false);
        }
    }

    /**
     * A block bendable at all: air and fluids are not matter, block entities carry state
     * a position can miss, and anything unbreakable or harder than {@code maxHardness} stays.
     */
    public static boolean movable(ServerLevel level, BlockPos pos, BlockState state, double maxHardness) {
        // Block entities are refused because only the block state is recorded, not their contents.
        if (state.isAir() || !state.getFluidState().isEmpty() || level.getBlockEntity(pos) != null) {
            return false;
        }
        float hardness = state.getDestroySpeed(level, pos);
        // A negative destroy speed marks an unbreakable block, so those are never moved.
        return hardness >= 0.0F && hardness <= maxHardness;
    }

    /**
     * Open space for a bend to settle into: air, or anything replaceable such as grass
     * and flowers.
     */
    public static boolean open(BlockState state) {
        return state.isAir() || state.canBeReplaced();
    }

    /**
     * Plan a lift: the column of {@code 2 * height} blocks ending at {@code top}, lowest-first,
     * each moved {@code height} up. Slots above {@code top} must be editable, open and free of
     * block entities.
     */
    public static Optional<List<BendData.Piece>> planLift(
            ServerLevel level, BlockPos top, int height, double maxHardness, Predicate<BlockPos> bounds) {
        List<BendData.Piece> pieces = new ArrayList<>();
        // The column holds 2*height blocks ending at top; e.g. top y=70, height 3 covers y=65..70,
        // which move to y=68..73.
        int minY = top.getY() - 2 * height + 1;
        // The lowest block must stay above the world floor, and the highest new slot must not go
        // past the build limit.
        if (minY <= level.getMinY() || top.getY() + height > level.getMaxY()) {
            return Optional.empty();
        }
        for (int y = minY; y <= top.getY(); y++) {
            BlockPos from = top.atY(y);
            BlockPos to = top.atY(y + height);
            BlockState state = level.getBlockState(from);
            if (!bounds.test(from) || !movable(level, from, state, maxHardness)) {
                return Optional.empty();
            }
            BlockState displaced;
            // Slots inside the column are taken over from other lifted blocks; only the
            // slots above the top displace something of the world.
            if (to.getY() > top.getY()) {
                // The world's current block above the top is recorded as displaced, so springback
                // can restore it.
                displaced = level.getBlockState(to);
                if (!bounds.test(to) || !open(displaced) || level.getBlockEntity(to) != null) {
                    return Optional.empty();
                }
            } else {
                displaced = Blocks.AIR.defaultBlockState();
            }
            pieces.add(new BendData.Piece(from, Optional.of(to), state, displaced));
        }
        return Optional.of(pieces);
    }

    /** Plan a pit: the {@code depth} blocks down from {@code top}, deepest-first. */
    public static Optional<List<BendData.Piece>> planPit(
            ServerLevel level, BlockPos top, int depth, double maxHardness, Predicate<BlockPos> bounds) {
        List<BendData.Piece> pieces = new ArrayList<>();
        // Pieces are listed deepest-first; e.g. depth 3 from y=64 gives y=62, 63, 64.
        for (int i = depth - 1; i >= 0; i--) {
            BlockPos at = top.below(i);
            BlockState state = level.getBlockState(at);
            // The world's bottom row is never removed, so a pit cannot open a hole through the
            // floor.
            if (at.getY() <= level.getMinY() || !bounds.test(at) || !movable(level, at, state, maxHardness)) {
                return Optional.empty();
            }
            pieces.add(new BendData.Piece(at, Optional.empty(), state, Blocks.AIR.defaultBlockState()));
        }
        return Optional.of(pieces);
    }

    /**
     * Open a bend: all pieces move at once, blocks are placed top-down, entities standing
     * on the column are carried up with it, and the bend is persisted straight away.
     */
    public static void open(ServerLevel level, List<BendData.Piece> pieces, int lifetimeTicks) {
        // An empty plan does nothing and no bend is saved.
        if (pieces.isEmpty()) {
            return;
        }
        // Work out the final states first: a moved block's old slot may be another
        // moved block's new one, so only slots nobody moves into become air.
        Map<BlockPos, BlockState> after = new LinkedHashMap<>();
        for (BendData.Piece p : pieces) {
            p.to().ifPresent(to -> after.put(to, p.state()));
        }
        for (BendData.Piece p : pieces) {
            after.putIfAbsent(p.from(), Blocks.AIR.defaultBlockState());
        }
        // Entities are moved before any block is changed, so they are found standing where the
        // column still is.
        liftStanding(level, pieces);
        // Blocks are written from the highest position down, using flag 3 (block update plus
        // client sync).
        after.entrySet().stream()
                .sorted((a, b) -> Integer.compare(b.getKey().getY(), a.getKey().getY()))
                .forEach(e -> level.setBlock(e.getKey(), e.getValue(), 3));
        // The lifetime is at least one tick, so a zero or negative value still gives a bend that
        // settles later.
        BendData.get(level).add(new BendData.Bend(level.getGameTime() + Math.max(1, lifetimeTicks), pieces));
    }

    /**
     * Moves whoever stands on top of a lifted column up by the lift height.
     */
    private static void liftStanding(ServerLevel level, List<BendData.Piece> pieces) {
        Set<BlockPos> tops = new HashSet<>();
        // Every lifted piece moves by the same height, so the last one seen gives the lift.
        int h = 0;
        for (BendData.Piece p : pieces) {
            if (p.to().isEmpty()) {
                continue;
            }
            h = p.to().get().getY() - p.from().getY();
            tops.add(p.from());
        }
        // Pits, with no lifted pieces, carry nobody.
        if (h <= 0) {
            return;
        }
        final int lift = h;
        for (BlockPos from : tops) {
            // Only the top block of each column is checked; anyone standing there is in the two
            // blocks above it.
            if (tops.contains(from.above())) {
                continue;
            }
            AABB above = new AABB(from.above()).expandTowards(0.0, 1.0, 0.0);
            for (Entity e : carried(level, above)) {
                e.teleportTo(e.getX(), e.getY() + lift, e.getZ());
            }
        }
    }

    /** Who a bend carries: living entities, or vehicles with a living passenger, that are not themselves riding. */
    private static List<Entity> carried(ServerLevel level, AABB box) {
        // Riders are skipped because they follow their vehicle; vehicles count only while carrying
        // a living passenger.
        return level.getEntities((Entity) null, box, e -> !e.isPassenger()
                && (e instanceof LivingEntity || e.hasPassenger(p -> p instanceof LivingEntity)));
    }

    /**
     * Settle every due bend in this level, or every bend when {@code force} is set. A bend
     * whose blocks are not all loaded waits. Returns how many bends settled.
     */
    public static int settle(ServerLevel level, boolean force) {
        BendData data = BendData.get(level);
        if (data.bends.isEmpty()) {
            return 0;
        }
        long now = level.getGameTime();
        int done = 0;
        // The loop runs over a copy because finished bends are removed from data while it
        // iterates.
        for (BendData.Bend bend : List.copyOf(data.bends)) {
            // With force set, bends settle whatever their due time; that path is also how settle
            // can be called directly.
            if (!force && bend.until() > now) {
                continue;
            }
            // A bend with any block in an unloaded chunk is skipped and tried again on a later
            // check, so nothing is put back into unloaded terrain.
            if (!loaded(level, bend)) {
                continue;
            }
            restore(level, bend);
            data.remove(bend);
            done++;
        }
        return done;
    }

    private static boolean loaded(ServerLevel level, BendData.Bend bend) {
        for (BendData.Piece p : bend.pieces()) {
            if (!level.isLoaded(p.from()) || (p.to().isPresent() && !level.isLoaded(p.to().get()))) {
                return false;
            }
        }
        return true;
    }

    /** Put the matter back - bottom-up, so nothing waits on a block that is not home yet. */
    private static void restore(ServerLevel level, BendData.Bend bend) {
        // Pieces were planned lowest-first, so restoring in list order works from the bottom up.
        for (BendData.Piece p : bend.pieces()) {
            if (p.to().isPresent()) {
                // Only move it back if it still sits where it was moved and its old slot is open.
                BlockPos to = p.to().get();
                // If the block was broken or swapped while bent, or its old slot is now filled,
                // this piece stays as it is.
                if (level.getBlockState(to).equals(p.state()) && open(level.getBlockState(p.from()))) {
                    level.setBlock(p.from(), p.state(), 3);
                    // The slot the block rested in gets back what was there before the lift.
                    level.setBlock(to, p.displaced(), 3);
                    clearInside(level, p.from());
                }
            } else if (open(level.getBlockState(p.from()))) {
                level.setBlock(p.from(), p.state(), 3);
                clearInside(level, p.from());
            } else {
                // Someone built into the pit: the old block comes back as drops instead.
                Block.dropResources(p.state(), level, p.from());
            }
        }
    }

    /** Anyone caught inside a restored block is moved up to the first air above it. */
    private static void clearInside(ServerLevel level, BlockPos pos) {
        for (Entity e : carried(level, new AABB(pos))) {
            BlockPos up = pos.above();
            // The search stops at the build limit, so a solid column ends at that height rather
            // than looping forever.
            while (!level.getBlockState(up).isAir() && up.getY() < level.getMaxY()) {
                up = up.above();
            }
            e.teleportTo(e.getX(), up.getY(), e.getZ());
        }
    }

    /** Whether a lifted block currently rests at this position. */
    public static boolean isBent(ServerLevel level, BlockPos pos) {
        // Reads the live list with no copy; this is a linear scan over every piece of every
        // pending bend.
        for (BendData.Bend bend : BendData.get(level).bends) {
            for (BendData.Piece p : bend.pieces()) {
                if (p.to().isPresent() && p.to().get().equals(pos)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Bends() {
    }
}
