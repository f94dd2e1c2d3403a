/*
 * Queues hazard damage per server level and applies it in limited batches at the end of each level
 * tick. A submit call turns the horizontal direction into a unit vector and offers an entry to
 * that level's DamageQueue. The tick drains the queue through apply, which re-reads rules,
 * shields, braces and exposure, rolls the break chance, and then drops or breaks the block and
 * records it in the ledger. Entries whose chunk is unloaded are parked under their chunk key and
 * offered again, with a new timestamp, when that chunk loads.
 */
package com.melnevex.core.hazard;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "melnevex_core")
public final class HazardDamage {
    /**
     * Budgets handed to DamageQueue.drain on every tick, together with the current game time and
     * MAX_AGE_TICKS (1200 ticks, one minute at 20 ticks per second).
     */
    public static final int BREAKS_PER_TICK = 96;
    public static final int BREAKS_PER_CHUNK = 6;
    public static final int EXAMINED_PER_TICK = 1024;
    /**
     * QUEUE_CAPACITY sizes each level's DamageQueue, while PARKED_CAPACITY caps parked entries
     * summed over all chunks of a level.
     */
    public static final int QUEUE_CAPACITY = 32_768;
    public static final int PARKED_CAPACITY = 16_384;
    public static final long MAX_AGE_TICKS = 1_200;

    /**
     * Debris velocity: the unit wind direction times DEBRIS_SPEED, plus up to ±DEBRIS_JITTER per
     * horizontal axis, with a fixed upward DEBRIS_LIFT.
     */
    private static final double DEBRIS_SPEED = 0.3;
    private static final double DEBRIS_LIFT = 0.2;
    private static final double DEBRIS_JITTER = 0.05;

    /**
     * Weak keys let an unloaded level's queue be reclaimed; clear and the server-stop handler also
     * remove entries explicitly.
     */
    private static final Map<ServerLevel, LevelQueue> QUEUES = new WeakHashMap<>();

    private HazardDamage() {
    }

    /**
     * parked maps a packed chunk key to the entries waiting for that chunk; parkedCount is the
     * total size of those lists, kept in step by park and chunkLoaded.
     */
    private static final class LevelQueue {
        final DamageQueue queue = new DamageQueue(QUEUE_CAPACITY);
        final Long2ObjectOpenHashMap<List<DamageQueue.Entry>> parked = new Long2ObjectOpenHashMap<>();
        int parkedCount;
    }

    /**
     * With no direction, the zero vector normalizes to (0, 0).
     */
    public static boolean submit(ServerLevel level, long eventId, BlockPos pos, HazardCause cause, double force) {
        return submit(level, eventId, pos, cause, force, 0, 0);
    }

    /**
     * Public callers can never set ignoreGrace; only same-package code reaches the full overload.
     */
    public static boolean submit(ServerLevel level, long eventId, BlockPos pos,
                                 HazardCause cause, double force, double dirX, double dirZ) {
        return submit(level, eventId, pos, cause, force, dirX, dirZ, false);
    }

    static boolean submit(ServerLevel level, long eventId, BlockPos pos,
                          HazardCause cause, double force, double dirX, double dirZ,
                          boolean ignoreGrace) {
        // The negated test also rejects a NaN force.
        if (!HazardRules.enabled(level) || level.isOutsideBuildHeight(pos) || !(force > 0)) {
            return false;
        }
        // Example: direction (3, 4) has length 5 and becomes (0.6, 0.8); a length at or below 1e-9
        // gives (0, 0).
        double len = Math.sqrt(dirX * dirX + dirZ * dirZ);
        float nx = len > 1.0e-9 ? (float) (dirX / len) : 0;
        float nz = len > 1.0e-9 ? (float) (dirZ / len) : 0;
        // The game time stamped here is what the drain ages against MAX_AGE_TICKS.
        var entry = new DamageQueue.Entry(eventId, pos.asLong(), cause, (float) force, nx, nz,
                level.getGameTime(), ignoreGrace);
        // The result is whatever offer reports, so false can also come from the queue itself.
        return queue(level).queue.offer(entry);
    }

    /**
     * Reads without creating a queue, so querying a level never allocates one.
     */
    public static int pending(ServerLevel level) {
        LevelQueue q = QUEUES.get(level);
        return q == null ? 0 : q.queue.size();
    }

    public static int parked(ServerLevel level) {
        LevelQueue q = QUEUES.get(level);
        return q == null ? 0 : q.parkedCount;
    }

    /**
     * Discards both pending and parked entries for the level.
     */
    public static void clear(ServerLevel level) {
        QUEUES.remove(level);
    }

    private static LevelQueue queue(ServerLevel level) {
        return QUEUES.computeIfAbsent(level, l -> new LevelQueue());
    }

    @SubscribeEvent
    static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        LevelQueue q = QUEUES.get(level);
        // Only the live queue is checked; a level holding nothing but parked entries does no work
        // here.
        if (q == null || q.queue.size() == 0) {
            return;
        }
        drain(level, q, BREAKS_PER_TICK, BREAKS_PER_CHUNK, EXAMINED_PER_TICK);
    }

    /**
     * apply is the per-entry callback, and its Outcome tells the queue what happened; the returned
     * Drain summary is not used by tick.
     */
    private static DamageQueue.Drain drain(ServerLevel level, LevelQueue q,
                                           int breaks, int perChunk, int examined) {
        return q.queue.drain(
                entry -> apply(level, q, entry),
                breaks, perChunk, examined, level.getGameTime(), MAX_AGE_TICKS);
    }

    @SubscribeEvent
    static void chunkLoaded(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        LevelQueue q = QUEUES.get(level);
        if (q == null || q.parkedCount == 0) {
            return;
        }
        // The key must match the one park builds from Entry.chunk(), or parked entries are never
        // found.
        List<DamageQueue.Entry> waiting = q.parked.remove(
                event.getChunk().getPos().pack());
        if (waiting == null) {
            return;
        }
        // The count is lowered for the whole list at once, before any entry is offered again.
        q.parkedCount -= waiting.size();
        long now = level.getGameTime();
        for (DamageQueue.Entry e : waiting) {
            // Restamp with the current time so a parked entry is not discarded as stale.
            q.queue.offer(new DamageQueue.Entry(e.eventId(), e.pos(), e.cause(),
                    e.force(), e.dirX(), e.dirZ(), now, e.ignoreGrace()));
        }
    }

    @SubscribeEvent
    static void stopped(ServerStoppedEvent event) {
        QUEUES.clear();
    }

    private static DamageQueue.Outcome apply(ServerLevel level, LevelQueue q,
                                             DamageQueue.Entry e) {
        if (!HazardRules.enabled(level)) {
            // The pass may have been switched off between submission and drain.
            return DamageQueue.Outcome.DROPPED;
        }
        BlockPos pos = BlockPos.of(e.pos());
        LevelChunk chunk = HazardBraces.loaded(level, pos);
        // Without a loaded chunk, the entry is parked only when the rules allow unloaded handling
        // and PARKED_CAPACITY is not yet reached; otherwise it is dropped.
        if (chunk == null) {
            return HazardRules.unloaded(level) && park(q, e)
                    ? DamageQueue.Outcome.PARKED : DamageQueue.Outcome.DROPPED;
        }
        // Re-read the level at drain time: a shield raised or a brace built between
        // submission and here still counts.
        double shield = HazardShield.of(level, chunk.getPos());
        // A shield of 1.0 or more gives full protection, so there is no roll.
        if (shield >= 1.0) {
            return DamageQueue.Outcome.DROPPED;
        }
        BlockState state = chunk.getBlockState(pos);
        // Skips blocks that cannot be braced, blocks with a block entity, and unbreakable blocks
        // whose destroy speed is negative.
        if (!HazardBraces.braceable(state) || state.hasBlockEntity()
                || state.getDestroySpeed(level, pos) < 0.0F) {
            return DamageQueue.Outcome.DROPPED;
        }
        // Re-read the pass's switches at drain time too.
        if (!HazardRules.allows(level, state, e.ignoreGrace())) {
            return DamageQueue.Outcome.DROPPED;
        }
        // Underground blocks are spared unless the cause reaches underground.
        if (!e.cause().reachesUnderground() && HazardExposure.underground(level, pos)) {
            return DamageQueue.Outcome.DROPPED;
        }
        // Re-read the exposure too: an opening can be walled between submission and drain.
        if (e.cause() == HazardCause.WIND
                && !HazardExposure.exposedToWind(level, pos, e.dirX(), e.dirZ())) {
            return DamageQueue.Outcome.DROPPED;
        }
        HazardRating rating = HazardRating.of(state);
        if (HazardBraces.isBraced(chunk, pos)) {
            rating = rating.braced();
        }
        // The shield scales the model's chance down after the brace has lowered the rating.
        double chance = HazardModel.shielded(
                HazardModel.chance(e.cause(), e.force(), rating), shield);
        // A zero, negative or NaN chance drops the entry without using the random source.
        if (!(chance > 0.0)) {
            return DamageQueue.Outcome.DROPPED;
        }
        // Example: with chance 0.4, a roll of 0.4 or more spares the block, so about 40% of rolls
        // break it; a chance of 1.0 or more always proceeds.
        if (chance < 1.0 && level.getRandom().nextDouble() >= chance) {
            return DamageQueue.Outcome.SPARED;
        }
        // Only quakes hitting a FallingBlock make it fall; if the fall or the break does not
        // happen, the result is SPARED rather than BROKEN.
        boolean done = e.cause() == HazardCause.QUAKE
                && state.getBlock() instanceof FallingBlock
                ? fall(level, chunk, pos, state, e)
                : breakBlock(level, chunk, pos, state, e);
        return done ? DamageQueue.Outcome.BROKEN : DamageQueue.Outcome.SPARED;
    }

    private static boolean park(LevelQueue q, DamageQueue.Entry e) {
        // Returning false here makes apply drop the entry instead.
        if (q.parkedCount >= PARKED_CAPACITY) {
            return false;
        }
        q.parked.computeIfAbsent(e.chunk(), k -> new ArrayList<>()).add(e);
        q.parkedCount++;
        return true;
    }

    /**
     * A quake drops a falling block instead of breaking it, provided the space below
     * it is free.
     */
    private static boolean fall(ServerLevel level, LevelChunk chunk, BlockPos pos,
                                BlockState state, DamageQueue.Entry e) {
        // A block at the bottom of the world, or one resting on a non-free block, stays in place.
        if (pos.getY() <= level.getMinY()
                || !FallingBlock.isFree(level.getBlockState(pos.below()))) {
            return false;
        }
        // The brace is cleared before the block becomes an entity, so the empty cell is no longer
        // marked as braced.
        HazardBraces.unbrace(chunk, pos);
        FallingBlockEntity.fall(level, pos, state);
        HazardLedger.get(level).record(e.eventId(), pos, state, level.getGameTime(), e.cause());
        return true;
    }

    private static boolean breakBlock(ServerLevel level, LevelChunk chunk, BlockPos pos,
                                      BlockState state, DamageQueue.Entry e) {
        // Drops are collected before the block is replaced, while the position still holds the
        // original state.
        List<ItemStack> drops = Block.getDrops(state, level, pos, null);
        // The other half of a double block goes with this one; it is recorded too if
        // breaking this half removed it.
        BlockPos partner = null;
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            partner = state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF)
                    == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
        }
        // The partner's state is read before the break, so it can be recorded as it was.
        BlockState partnerBefore = partner == null ? null : level.getBlockState(partner);
        state.getBlock().spawnDestroyParticles(level, pos, state);
        // The block is replaced by its fluid's block, so a waterlogged block leaves water and any
        // other leaves air; if setBlock fails, nothing is recorded.
        if (!level.setBlock(pos, state.getFluidState().createLegacyBlock(), Block.UPDATE_ALL)) {
            return false;
        }
        level.gameEvent(GameEvent.BLOCK_DESTROY, pos, GameEvent.Context.of(state));
        HazardBraces.unbrace(chunk, pos);
        long now = level.getGameTime();
        HazardLedger ledger = HazardLedger.get(level);
        ledger.record(e.eventId(), pos, state, now, e.cause());
        // The partner is recorded only if it was the same block before and is gone now, which
        // shows the break removed it.
        if (partner != null && partnerBefore.is(state.getBlock())
                && !level.getBlockState(partner).is(state.getBlock())) {
            ledger.record(e.eventId(), partner, partnerBefore, now, e.cause());
        }
        // With the block-drops game rule off, the break still counts and is recorded, but no items
        // spawn.
        if (!level.getGameRules().get(GameRules.BLOCK_DROPS)) {
            return true;
        }
        RandomSource random = level.getRandom();
        for (ItemStack stack : drops) {
            if (stack.isEmpty()) {
                continue;
            }
            // Example: with direction (1, 0), vx falls between 0.25 and 0.35, and vz between -0.05
            // and 0.05.
            double vx = e.dirX() * DEBRIS_SPEED
                    + (random.nextDouble() - 0.5) * 2.0 * DEBRIS_JITTER;
            double vz = e.dirZ() * DEBRIS_SPEED
                    + (random.nextDouble() - 0.5) * 2.0 * DEBRIS_JITTER;
            // Items spawn at the block's horizontal center, a quarter block above its base.
            ItemEntity item = new ItemEntity(level,
                    pos.getX() + 0.5, pos.getY() + 0.25, pos.getZ() + 0.5,
                    stack, vx, DEBRIS_LIFT, vz);
            item.setDefaultPickUpDelay();
            level.addFreshEntity(item);
        }
        return true;
    }
}
