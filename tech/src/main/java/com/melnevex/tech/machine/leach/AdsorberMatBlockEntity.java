package com.melnevex.tech.machine.leach;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.OptionalLong;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.Tags;

import org.jspecify.annotations.Nullable;

/**
 * One mat's untapped load, the clock behind it, and the strip rule that turns
 * it into yellowcake.
 *
 * <p>Every mat records its own clock and settles elapsed time whenever
 * anything touches it, and otherwise on a per-position stagger so a field
 * does not settle all on one tick. The only block-state write is the
 * {@code load} property, rewritten only when the stage changes.
 */
public final class AdsorberMatBlockEntity extends BlockEntity {
    /** Settle points spread over this many ticks keyed on the block position. */
    static final int EVERY = 100;

    /**
     * Clamped to 0..CAPACITY on load; accrue and take keep it in that range.
     */
    private long load;
    /**
     * Until this is set, lastTick means nothing and no time is credited.
     */
    private boolean clockSet;
    private long lastTick;

    public AdsorberMatBlockEntity(BlockPos pos, BlockState state) {
        super(LeachContent.MAT_ENTITY.get(), pos, state);
    }

    /** This mat's untapped load — 0 empty; {@link AdsorberField#CAPACITY} full. */
    public long load() {
        return load;
    }

    /** Whether a mat here leaches: waterlogged, and in an ocean biome. */
    public static boolean inSea(Level level, BlockPos pos, BlockState state) {
        return state.hasProperty(AdsorberMatBlock.WATERLOGGED)
                && state.getValue(AdsorberMatBlock.WATERLOGGED)
                && level.getBiome(pos).is(Tags.Biomes.IS_OCEAN);
    }

    /**
     * Periodic sweep from the ticker: this mat settles only when the stagger
     * slot comes around, spreading the mats over {@link #EVERY} ticks.
     */
    void serverTick(ServerLevel level, BlockPos pos, BlockState state) {
        // floorMod keeps the slot non-negative for negative packed positions; an unstarted clock
        // settles on the first tick.
        if (!clockSet || Math.floorMod(level.getGameTime() + pos.asLong(), EVERY) == 0) {
            catchUp(level);
        }
    }

    /**
     * Settles the time since the last settle against whether the mat is in
     * the sea now. The first settle only starts the clock.
     */
    void catchUp(ServerLevel level) {
        long now = level.getGameTime();
        if (clockSet) {
            // Elapsed time is credited only if the mat is in the sea now; a mat moved out of the
            // sea loses what it would have gathered.
            long elapsed = now - lastTick;
            if (elapsed > 0 && inSea(level, worldPosition, getBlockState())) {
                load = AdsorberField.accrue(load, elapsed);
            }
        }
        clockSet = true;
        lastTick = now;
        setChanged();
        show(level);
    }

    /** Recomputes the shown stage, writing the block state only on a boundary. */
    private void show(ServerLevel level) {
        BlockState state = getBlockState();
        int stage = AdsorberField.stage(load);
        if (state.hasProperty(AdsorberMatBlock.LOAD) && state.getValue(AdsorberMatBlock.LOAD) != stage) {
            level.setBlock(worldPosition, state.setValue(AdsorberMatBlock.LOAD, stage), Block.UPDATE_ALL);
        }
    }

    /** Steps the clock back by {@code ticks}, starting it first if it is not yet set. */
    public void backdate(ServerLevel level, long ticks) {
        if (!clockSet) {
            catchUp(level);
        }
        // Moving lastTick back makes the next settle credit the extra ticks, subject to the sea
        // check and capacity.
        lastTick -= ticks;
        setChanged();
    }

    /**
     * What one strip click read off the field: its size, the mats at sea, the
     * yellowcake given, the load left, and the ticks until the next one.
     */
    public record Strip(int mats, int inSea, int yellowcake, long left, OptionalLong ticksToNext) {
        /** The message shown for this strip. */
        public Component message() {
            if (inSea == 0) {
                return Component.translatable("block.melnevex_tech.adsorber_mat.dry");
            }
            if (yellowcake > 0) {
                return Component.translatable("block.melnevex_tech.adsorber_mat.gave", mats, yellowcake);
            }
            // The fractional share of the next cake, in cakes, formatted in a fixed locale.
            String share = String.format(Locale.ROOT, "%.2f", left / (double) AdsorberField.TICKS_PER_YELLOWCAKE);
            return ticksToNext.isPresent()
                    ? Component.translatable("block.melnevex_tech.adsorber_mat.holds",
                            mats, share, Math.max(1, Math.round(ticksToNext.getAsLong() / 1200.0)))
                    : Component.translatable("block.melnevex_tech.adsorber_mat.full", mats, share);
        }
    }

    /**
     * The strip rule. Settles every mat of the field, tallies it, takes whole
     * yellowcake from the mats front to back, gives the item, and reports
     * what remains with the time to the next yellowcake.
     */
    public static Strip strip(ServerLevel level, BlockPos origin, @Nullable Player clicker) {
        List<AdsorberMatBlockEntity> field = field(level, origin);
        long total = 0;
        int inSea = 0;
        int gathering = 0;
        for (AdsorberMatBlockEntity mat : field) {
            // Every mat settles first, so the tally and the stages reflect now.
            mat.catchUp(level);
            total += mat.load;
            if (inSea(level, mat.worldPosition, mat.getBlockState())) {
                inSea++;
                // Full mats stop gathering, so only the rest count toward the time to the next
                // cake.
                if (mat.load < AdsorberField.CAPACITY) {
                    gathering++;
                }
            }
        }
        int cakes = AdsorberField.yellowcake(total);
        if (cakes > 0) {
            long[] loads = new long[field.size()];
            for (int i = 0; i < loads.length; i++) {
                loads[i] = field.get(i).load;
            }
            // cakes comes from the same total, so take cannot throw here.
            loads = AdsorberField.take(loads, cakes);
            for (int i = 0; i < loads.length; i++) {
                AdsorberMatBlockEntity mat = field.get(i);
                mat.load = loads[i];
                mat.setChanged();
                mat.show(level);
            }
            give(level, origin, clicker, cakes);
        }
        // Also computed when no cakes were given; then left equals total.
        long left = total - cakes * (long) AdsorberField.TICKS_PER_YELLOWCAKE;
        return new Strip(field.size(), inSea, cakes, left, AdsorberField.ticksToNext(left, gathering));
    }

    /** Hands the payout to the clicker; overflow drops at the clicker, and without one it pops at the origin. */
    private static void give(ServerLevel level, BlockPos origin, @Nullable Player clicker, int cakes) {
        int max = LeachContent.YELLOWCAKE.get().getDefaultMaxStackSize();
        // Split into stacks of at most the default size, so no stack is oversized.
        for (int left = cakes; left > 0; left -= max) {
            ItemStack stack = new ItemStack(LeachContent.YELLOWCAKE.get(), Math.min(max, left));
            if (clicker != null) {
                clicker.addItem(stack);
                // addItem shrinks the stack by what fit; the rest is dropped at the player.
                if (!stack.isEmpty()) {
                    clicker.drop(stack, false, Prediction.SERVER_ONLY);
                }
            } else {
                Block.popResource(level, origin, stack);
            }
        }
    }

    /**
     * The field from a clicked mat: a breadth-first walk over loaded,
     * face-adjacent mats starting at {@code start}, capped at
     * {@link AdsorberField#FIELD_MAX}.
     */
    static List<AdsorberMatBlockEntity> field(ServerLevel level, BlockPos start) {
        List<AdsorberMatBlockEntity> out = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start);
        // Marking positions seen when queued keeps each position from being checked twice.
        seen.add(start);
        // The cap bounds the work per click; mats beyond it are not part of this field.
        while (!queue.isEmpty() && out.size() < AdsorberField.FIELD_MAX) {
            BlockPos at = queue.poll();
            // The isLoaded check comes first so the walk never loads chunks; non-mat positions end
            // that branch.
            if (level.isLoaded(at) && level.getBlockEntity(at) instanceof AdsorberMatBlockEntity mat) {
                out.add(mat);
                for (Direction d : Direction.values()) {
                    BlockPos next = at.relative(d);
                    if (seen.add(next)) {
                        queue.add(next);
                    }
                }
            }
        }
        return out;
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putLong("load", load);
        out.putBoolean("clock_set", clockSet);
        out.putLong("last_tick", lastTick);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // clamped to one mat's capacity
        load = Math.clamp(in.getLongOr("load", 0L), 0L, AdsorberField.CAPACITY);
        // Old saves without these keys start with an unset clock, so no time is credited
        // retroactively.
        clockSet = in.getBooleanOr("clock_set", false);
        lastTick = in.getLongOr("last_tick", 0L);
    }
}
