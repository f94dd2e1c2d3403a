package com.melnevex.magic.school.practice;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.Mark;
import com.melnevex.magic.progress.Progression;
import com.melnevex.magic.school.ElementsContent;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A practice block's state: the reagent it has made, its progress toward the next one, its fuel
 * store, and its drying rack.
 *
 * @see PracticeBlock the block this belongs to
 */
public final class PracticeBlockEntity extends BlockEntity {

    /**
     * The most reagent it will lay up before it stops making more.
     */
    public static final int MAX_STORED = 16;

    /**
     * The largest fuel store it will hold, in ticks.
     */
    public static final int MAX_FUEL = 16_000;

    /**
     * The most pieces that may hang in the rack at once.
     */
    public static final int MAX_WET = 16;

    /**
     * The most finished output the rack will hold for the taking.
     */
    public static final int MAX_DRIED = 48;

    /**
     * Reagent waiting to be taken, never above MAX_STORED.
     */
    private int stored;
    /** Fuel in ticks. */
    private int fuel;
    /**
     * Fraction toward the next reagent. It is kept below 1 while the store has room and reset to 0
     * when the store fills.
     */
    private double progress;
    /** Pieces currently hanging; each dries after {@link PracticeBlock#drySeconds}. */
    private int wet;
    /** Finished output waiting in the rack. */
    private int dried;
    /** Seconds the current piece has hung. */
    private int wetSeconds;

    public PracticeBlockEntity(final BlockPos pos, final BlockState state) {
        super(ElementsContent.PRACTICE_ENTITY.get(), pos, state);
    }

    public int stored() {
        return this.stored;
    }

    public double progress() {
        return this.progress;
    }

    public int fuel() {
        return this.fuel;
    }

    public int wet() {
        return this.wet;
    }

    public int dried() {
        return this.dried;
    }

    /**
     * Hangs one piece in the rack.
     *
     * @return false when the rack is full
     */
    public boolean hang() {
        if (this.wet >= PracticeBlockEntity.MAX_WET) {
            return false;
        }
        this.wet++;
        this.setChanged();
        return true;
    }

    /**
     * Feeds the vessel's burner, up to its store.
     *
     * @param ticks fuel to add
     * @return false when nothing more fits
     */
    public boolean addFuel(final int ticks) {
        // The whole amount must fit. For example, with 15,000 stored, adding 2,000 is refused
        // rather than partly added.
        if (ticks <= 0 || this.fuel + ticks > PracticeBlockEntity.MAX_FUEL) {
            return false;
        }
        this.fuel += ticks;
        this.setChanged();
        return true;
    }

    /**
     * Burns from the vessel's store, never below zero.
     *
     * @param ticks fuel to burn
     * @return false when the store was already empty
     */
    public boolean burn(final int ticks) {
        // Succeeds even when the store has less than the ticks asked for; the rest of the burn is
        // simply lost.
        if (this.fuel <= 0) {
            return false;
        }
        this.fuel = Math.max(0, this.fuel - ticks);
        this.setChanged();
        return true;
    }

    /**
     * Adds progress directly, turning whole units into stored reagent up to the cap.
     *
     * @param reagents how much progress to add
     * @return how many reagents this call stored
     */
    public int addProgress(final double reagents) {
        // A full store takes no more.
        if (reagents <= 0.0 || this.stored >= PracticeBlockEntity.MAX_STORED) {
            return 0;
        }
        final int before = this.stored;
        this.progress += reagents;
        // A large addition can store several reagents at once. For example, progress 0.5 plus 2.7
        // stores 3 and leaves 0.2.
        while (this.progress >= 1.0 && this.stored < PracticeBlockEntity.MAX_STORED) {
            this.stored++;
            this.progress -= 1.0;
        }
        // Excess progress at the cap is dropped, so a full store does not bank credit toward later
        // reagents.
        if (this.stored >= PracticeBlockEntity.MAX_STORED) {
            this.progress = 0.0;
        }
        this.setChanged();
        return this.stored - before;
    }

    void serverTick(final ServerLevel level, final BlockPos pos, final BlockState state) {
        // The block ticks every tick but acts once per 20 ticks. That gives one tickSecond call
        // per second at normal tick rate.
        if (level.getGameTime() % 20L != 0L || !(state.getBlock() instanceof PracticeBlock practice)) {
            return;
        }
        this.tickSecond(level, pos, state, practice);
    }

    /**
     * One second of practice: production at the block's per-minute rate while below the cap, one
     * second of drying for the rack, and the lit state kept in step with whether it is working.
     *
     * @param level the server level
     * @param pos the vessel's position
     * @param state its lit state, for the glow to follow
     * @param practice the block, for what it makes and how fast
     */
    public void tickSecond(final ServerLevel level, final BlockPos pos, final BlockState state,
        final PracticeBlock practice) {
        // A full store skips the rate call, so rate() is never consulted once production would be
        // discarded.
        final double rate = this.stored >= PracticeBlockEntity.MAX_STORED
            ? 0.0 : practice.rate(level, pos, this);
        boolean working = rate > 0.0;
        // The rack dries one piece every drySeconds, as long as there is room for its output.
        if (practice.dryInput() != null && this.wet > 0
            && this.dried + practice.dryOutputCount() <= PracticeBlockEntity.MAX_DRIED) {
            working = true;
            // The timer counts only the current piece. For example, with 3 pieces and 30 s each,
            // all are dry after 90 s.
            if (++this.wetSeconds >= practice.drySeconds()) {
                this.wetSeconds = 0;
                this.wet--;
                this.dried += practice.dryOutputCount();
            }
            this.setChanged();
        }
        // Drying alone marks the block as working too. Production is unaffected in that case,
        // because it adds rate/60, which is 0 when there is no rate.
        if (working) {
            // The rate is per minute, so each second adds a sixtieth. For example, a rate of 3
            // gives 0.05 per second, or one reagent every 20 s.
            this.progress += rate / 60.0;
            while (this.progress >= 1.0 && this.stored < PracticeBlockEntity.MAX_STORED) {
                this.stored++;
                this.progress -= 1.0;
            }
            if (this.stored >= PracticeBlockEntity.MAX_STORED) {
                this.progress = 0.0;
            }
            this.setChanged();
        }
        // The block state is written only when LIT actually changes, so a steady state causes no
        // per-second block updates.
        if (state.getValue(PracticeBlock.LIT) != working) {
            level.setBlock(pos, state.setValue(PracticeBlock.LIT, working), Block.UPDATE_ALL);
        }
    }

    /**
     * The take: the rack's finished output first, then the stored reagent, which earns 20 practice
     * per item taken.
     *
     * @param level the server level
     * @param player who takes
     */
    public void take(final ServerLevel level, final ServerPlayer player) {
        if (!(this.getBlockState().getBlock() instanceof PracticeBlock practice)) {
            return;
        }
        final School school = practice.school();
        Progression.met(player, school);
        // The rack's finished output comes out first.
        if (this.dried > 0 && practice.dryInput() != null) {
            final ItemStack page = new ItemStack(practice.dryOutput(), this.dried);
            // Read before the move: adding the page to the inventory empties this stack.
            final Component took = Component.translatable("message.melnevex_magic.practice.took",
                page.getCount(), page.getHoverName(), practice.getName());
            this.dried = 0;
            this.setChanged();
            if (!player.getInventory().add(page)) {
                player.spawnAtLocation(level, page);
            }
            level.playSound(null, this.worldPosition, SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.BLOCKS, 0.6f, 1.4f);
            // Only an empty reagent store ends the take here; otherwise the same click also takes
            // the reagent.
            if (this.stored <= 0) {
                player.sendOverlayMessage(took);
                return;
            }
        }
        if (this.stored <= 0) {
            // Never an empty answer: the block explains why there is nothing yet.
            player.sendOverlayMessage(practice.why(level, this.worldPosition, this));
            return;
        }
        final int taken = this.stored;
        // The count is cleared before the items are given, so a second click cannot take them
        // again.
        this.stored = 0;
        this.setChanged();
        final ItemStack out = new ItemStack(practice.reagent(), taken);
        if (!player.getInventory().add(out)) {
            player.spawnAtLocation(level, out);
        }
        level.playSound(null, this.worldPosition, SoundEvents.AMETHYST_BLOCK_CHIME,
            SoundSource.BLOCKS, 0.8f, 1.2f);
        // The first take marks the school practised and pays a one-time bonus.
        if (!Grimoire.of(player).has(school, Mark.PRACTISED)) {
            Progression.mark(player, school, Mark.PRACTISED);
            Progression.practise(player, school, 100.0);
        }
        Progression.practise(player, school, taken * 20.0);
        player.sendOverlayMessage(Component.translatable("message.melnevex_magic.practice.took",
            taken, practice.reagentName(), practice.getName()));
    }

    @Override
    protected void saveAdditional(final ValueOutput out) {
        super.saveAdditional(out);
        out.putInt("stored", this.stored);
        out.putInt("fuel", this.fuel);
        out.putDouble("progress", this.progress);
        out.putInt("wet", this.wet);
        out.putInt("dried", this.dried);
        out.putInt("wet_seconds", this.wetSeconds);
    }

    @Override
    protected void loadAdditional(final ValueInput in) {
        super.loadAdditional(in);
        this.stored = Math.clamp(in.getIntOr("stored", 0), 0, PracticeBlockEntity.MAX_STORED);
        this.fuel = Math.clamp(in.getIntOr("fuel", 0), 0, PracticeBlockEntity.MAX_FUEL);
        // Progress is clamped to 0..1, and this does not depend on the stored count.
        this.progress = Math.clamp(in.getDoubleOr("progress", 0.0), 0.0, 1.0);
        this.wet = Math.clamp(in.getIntOr("wet", 0), 0, PracticeBlockEntity.MAX_WET);
        this.dried = Math.clamp(in.getIntOr("dried", 0), 0, PracticeBlockEntity.MAX_DRIED);
        // Only a lower bound is applied here. A value above drySeconds finishes the piece on the
        // next drying second.
        this.wetSeconds = Math.max(0, in.getIntOr("wet_seconds", 0));
    }
}
