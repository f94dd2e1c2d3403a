/*
 * Registers four earth-school glyphs as effect behaviours. Each behaviour is called once per
 * struck block, limited by the block budget it reports. Pry and Heave price their work in joules,
 * convert it with TuftStandard, and must pay it from the cast's ledger before changing the world.
 * Settle and Sense cost nothing. Settle and Heave hand their planned pieces to Bends.open, which
 * holds them for bendTicks of the step's duration. The amount and quote methods show the player
 * the same numbers before casting.
 */
package com.melnevex.magic.school.earth;

import com.melnevex.magic.bend.BendData;
import com.melnevex.magic.bend.Bends;
import com.melnevex.magic.cast.CastContext;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.cast.Targets;
import com.melnevex.magic.cast.TuftStandard;
import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.glyph.EffectBehaviour;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.Glyphs;
import com.melnevex.magic.glyph.Quote;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.glyph.Tier;
import com.melnevex.magic.school.Say;
import com.melnevex.magic.spell.Spell;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The earth school's glyphs: pry a block loose, let the ground settle into a
 * pit, heave up a wall, and sense the ore below. Moving the ground costs the
 * work of moving its mass.
 */
public final class EarthGlyphs {
    public static final DeferredRegister<Glyph> GLYPHS = Glyphs.create("melnevex_magic");

    /** Work to break one unit of hardness loose, in joules: stone (1.5) takes 15 kJ. */
    public static final double PRY_J_PER_HARDNESS = 10_000.0;
    /** The hardest block the earth moves: obsidian and the like stay. */
    public static final double MAX_HARDNESS = 5.0;
    /** Mass of a block of earth or stone, kg. */
    public static final double BLOCK_KG = 2_600.0;
    /** Ticks a pit or a wall stands, per unit of duration, before it springs back. */
    public static final int BEND_TICKS = 200;
    /** How deep a pit opens, blocks. */
    public static final int PIT_DEPTH = 2;
    /** How deep Sense reads at power one, blocks. */
    public static final int SENSE_DEPTH = 16;
    /** How high a wall rises, blocks. */
    public static final int WALL_HEIGHT = 1;

    /** Work to pry a block of {@code hardness} loose, in tuft. */
    public static double pryWork(double hardness) {
        // Negative hardness counts as zero work. Example: stone at hardness 1.5 gives 15,000 J
        // before conversion to tuft.
        return TuftStandard.tuft(PRY_J_PER_HARDNESS * Math.max(0, hardness));
    }

    /** Work to lift a column of {@code blocks} by {@code metres}, in tuft. */
    public static double liftWork(int blocks, double metres) {
        // The mass is the block count times BLOCK_KG, so six blocks weigh 15,600 kg; liftJ turns
        // that mass and the height into joules.
        return TuftStandard.tuft(TuftStandard.liftJ(blocks * BLOCK_KG, metres));
    }

    /** Pry: break one block loose, dropping it, for the work its hardness asks. */
    public static final DeferredHolder<Glyph, Glyph> PRY = GLYPHS.register("pry", () -> Glyph.effect(new EffectBehaviour() {
        @Override public boolean onBlock(CastContext ctx, Spell.Step step, double power, Targets t, BlockPos pos) {
            ServerLevel level = ctx.level();
            BlockState state = level.getBlockState(pos);
            // A block that is too hard, or that Bends will not move, stops the glyph here at no
            // cost.
            if (!Bends.movable(level, pos, state, MAX_HARDNESS)) return false;
            double work = pryWork(state.getDestroySpeed(level, pos));
            // Payment comes before the block is broken, so a failed payment leaves the world
            // unchanged and tells the caster how much work was asked.
            if (!ctx.ledger().pay(School.EARTH, work)) {
                Say.stop(ctx, "pry", Say.n(work));
                return false;
            }
            // Passing true drops the block's items, and the result reports whether anything was
            // broken.
            return level.destroyBlock(pos, true, ctx.caster());
        }

        @Override public int blockBudget(Spell.Step step, double power) {
            // Power, rounded, sets how many blocks are pried, with a minimum of one: 2.4 pries
            // two, and 0.3 still pries one.
            return Math.max(1, (int) Math.round(power));
        }

        @Override public String amount(double power, double duration) {
            return CommonGlyphs.whole(Math.max(1, Math.round(power)));
        }

        // The real charge follows each block's own hardness, so softer blocks cost less than this
        // quote and harder ones cost more.
        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            // Stone is the measure the estimate is given in.
            return Quote.perTarget(pryWork(1.5), Say.work("pry", Say.n(pryWork(1.5))));
        }
    }).school(School.EARTH).tier(Tier.I).cost(3).color(0xFFB08A5A).build());

    /** Settle: the ground under the struck face drops away into a pit, and springs back after a while. */
    public static final DeferredHolder<Glyph, Glyph> SETTLE = GLYPHS.register("settle", () -> Glyph.effect(new EffectBehaviour() {
        @Override public boolean onBlock(CastContext ctx, Spell.Step step, double power, Targets t, BlockPos pos) {
            ServerLevel level = ctx.level();
            // An empty plan means no pit can open at this spot, and the glyph then reports no
            // effect.
            Optional<List<BendData.Piece>> plan = Bends.planPit(level, pos, PIT_DEPTH, MAX_HARDNESS, ctx::mayEdit);
            if (plan.isEmpty()) return false;
            // The pit lasts for bendTicks of this step and then springs back.
            Bends.open(level, plan.get(), bendTicks(step));
            // Eight poof particles rise from the centre of the struck block's top face.
            level.sendParticles(ParticleTypes.POOF, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, 8, 0.3, 0.1, 0.3, 0.01);
            return true;
        }

        @Override public int blockBudget(Spell.Step step, double power) {
            // As with Pry, the rounded power sets how many blocks may settle, with a minimum of
            // one.
            return Math.max(1, (int) Math.round(power));
        }

        @Override public String amount(double power, double duration) {
            // The amount is shown in seconds: a duration of 1 gives 200 ticks, shown as 10.
            return CommonGlyphs.whole(bendTicksFor(duration) / 20.0);
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            // The ground falls of itself; nothing is lifted.
            return Quote.free(Say.work("settle")).leaves(Say.leaves("pit_returns"));
        }
    }).school(School.EARTH).tier(Tier.I).cost(4).color(0xFF8A6A4A).build());

    /**
     * Heave: the struck column and its two neighbours across the look rise as a
     * wall, paying the work of the lift, and settle back after a while.
     */
    public static final DeferredHolder<Glyph, Glyph> HEAVE = GLYPHS.register("heave", () -> Glyph.effect(new EffectBehaviour() {
        @Override public boolean onBlock(CastContext ctx, Spell.Step step, double power, Targets t, BlockPos pos) {
            ServerLevel level = ctx.level();
            // Turning clockwise from the caster's facing runs across the line of sight, so the
            // wall stands broadside to the caster.
            Direction across = ctx.caster().getDirection().getClockWise();
            List<BendData.Piece> pieces = new ArrayList<>();
            int columns = 0;
            for (int k = -1; k <= 1; k++) {
                BlockPos top = pos.relative(across, k);
                // On an area cast only the blocks the form found rise, each once.
                if (t.area() && k != 0) continue;
                // Each column is planned on its own. A column that cannot rise is skipped while
                // the others still rise.
                Optional<List<BendData.Piece>> plan = Bends.planLift(level, top, WALL_HEIGHT, MAX_HARDNESS, ctx::mayEdit);
                if (plan.isEmpty()) continue;
                pieces.addAll(plan.get());
                columns++;
            }
            // The glyph fails, without charge, only when no column can rise at all.
            if (columns == 0) return false;
            // The charge counts only the pieces actually planned, so a partial wall costs less
            // than a full one.
            double work = liftWork(pieces.size(), WALL_HEIGHT);
            // A single payment covers every column, and if it fails no column rises.
            if (!ctx.ledger().pay(School.EARTH, work)) {
                Say.stop(ctx, "heave", Say.n(work));
                return false;
            }
            Bends.open(level, pieces, bendTicks(step));
            return true;
        }

        @Override public int blockBudget(Spell.Step step, double power) {
            // Heave takes one strike per cast; the neighbouring columns come from the loop, not
            // from the budget.
            return 1;
        }

        @Override public String amount(double power, double duration) {
            return CommonGlyphs.whole(bendTicksFor(duration) / 20.0);
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            // Three columns of two blocks, each lifted one block.
            double work = liftWork(3 * 2 * WALL_HEIGHT, WALL_HEIGHT);
            // liftWork(6, 1) prices 15,600 kg raised one metre.
            return Quote.perTarget(work, Say.work("heave", Say.n(work))).leaves(Say.leaves("wall_settles"));
        }
    }).school(School.EARTH).tier(Tier.II).cost(6).arcana(4).color(0xFF9A7A5A).build());

    /** Sense: what lies under the struck face, ore by ore, told to the caster. */
    public static final DeferredHolder<Glyph, Glyph> SENSE = GLYPHS.register("sense", () -> Glyph.effect(new EffectBehaviour() {
        @Override public boolean onBlock(CastContext ctx, Spell.Step step, double power, Targets t, BlockPos pos) {
            ServerLevel level = ctx.level();
            // Example: power 1 reads 16 blocks down, power 1.5 reads 24, and any power below 0.5
            // still reads 8.
            int depth = senseDepth(power);
            Map<Block, Integer> found = new LinkedHashMap<>();
            // The scan covers the 3 by 3 columns around the struck block, from its own layer down
            // depth blocks, which is depth plus one layers in all.
            for (BlockPos at : BlockPos.betweenClosed(pos.offset(-1, -depth, -1), pos.offset(1, 0, 1))) {
                BlockState state = level.getBlockState(at);
                // Ores are counted per block type, and the LinkedHashMap keeps the types in the
                // order the scan first meets them.
                if (state.is(Tags.Blocks.ORES)) found.merge(state.getBlock(), 1, Integer::sum);
            }
            // Only a player casting without quiet is told the result; every other cast still
            // succeeds silently.
            if (ctx.player() != null && !ctx.quiet()) {
                if (found.isEmpty()) {
                    ctx.player().sendSystemMessage(Component.translatable("message.melnevex_magic.sense.none", depth));
                } else {
                    for (Map.Entry<Block, Integer> e : found.entrySet()) {
                        ctx.player().sendSystemMessage(Component.translatable("message.melnevex_magic.sense.found",
                                e.getValue(), e.getKey().getName(), depth));
                    }
                }
            }
            // The cast succeeds even when no ore was found.
            return true;
        }

        @Override public int blockBudget(Spell.Step step, double power) {
            return 1;
        }

        @Override public String amount(double power, double duration) {
            return CommonGlyphs.whole(senseDepth(power));
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.free(Say.work("sense", senseDepth(power)));
        }
    }).school(School.EARTH).tier(Tier.I).cost(2).color(0xFFC8A878).build());

    /** How deep Sense reaches at this power, blocks. */
    static int senseDepth(double power) {
        // The floor of 0.5 keeps weak casts at half depth, and the result is rounded to whole
        // blocks.
        return (int) Math.round(SENSE_DEPTH * Math.max(0.5, power));
    }

    /** Ticks a bend stands for this step. */
    static int bendTicks(Spell.Step step) {
        return bendTicksFor(step.duration());
    }

    static int bendTicksFor(double duration) {
        // Duration has a floor of 0.1, so a bend never stands for fewer than 20 ticks; a duration
        // of 1.5 gives 300 ticks.
        return (int) Math.round(BEND_TICKS * Math.max(0.1, duration));
    }

    public static void register(IEventBus modBus) {
        // This must be called with the mod bus during setup so the glyph holders above resolve.
        GLYPHS.register(modBus);
    }

    private EarthGlyphs() {
    }
}
