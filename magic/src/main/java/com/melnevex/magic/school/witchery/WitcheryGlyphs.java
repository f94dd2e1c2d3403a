/*
 * Registers three effect glyphs of the Witchery school: Grow bone-meals the struck block and the
 * one above it, Hex puts the hexed condition on any target but the caster, and Unravel ends every
 * curse-family condition on its target. Each is built from an anonymous EffectBehaviour whose
 * callbacks the cast system calls with the cast context, step and power. Its quote says what the
 * glyph leaves behind. register must run on the mod bus for the holders to resolve.
 */
package com.melnevex.magic.school.witchery;

import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.magic.cast.CastContext;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.cast.Targets;
import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.glyph.EffectBehaviour;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.Glyphs;
import com.melnevex.magic.glyph.Quote;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.glyph.Tier;
import com.melnevex.magic.school.Say;
import com.melnevex.magic.spell.Spell;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Witchery's glyphs: Grow quickens what grows, Hex lays ill luck on the
 * target, Unravel undoes the curses on it.
 */
public final class WitcheryGlyphs {
    /**
     * Made through Glyphs.create, so the entries go to the glyph registry under melnevex_magic.
     */
    public static final DeferredRegister<Glyph> GLYPHS = Glyphs.create("melnevex_magic");

    /** Seconds a hex lasts per unit of duration. */
    public static final double HEX_SECONDS = 60.0;

    /** Grow: what grows at and about the struck face grows a stage, as bone meal would. */
    public static final DeferredHolder<Glyph, Glyph> GROW = GLYPHS.register("grow", () -> Glyph.effect(new EffectBehaviour() {
        @Override public boolean onBlock(CastContext ctx, Spell.Step step, double power, Targets t, BlockPos pos) {
            ServerLevel level = ctx.level();
            boolean grew = false;
            // Checks the struck block and the one above it, so striking the farmland face under a
            // crop still reaches the crop.
            for (BlockPos at : new BlockPos[]{pos, pos.above()}) {
                BlockState state = level.getBlockState(at);
                // isValidBonemealTarget turns away plants that cannot grow further, so those are
                // left alone and do not count as growth.
                if (state.getBlock() instanceof BonemealableBlock crop
                        && crop.isValidBonemealTarget(level, at, state)) {
                    crop.performBonemeal(level, level.getRandom(), at, state);
                    level.sendParticles(ParticleTypes.HAPPY_VILLAGER, at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5,
                            6, 0.3, 0.3, 0.3, 0.0);
                    grew = true;
                }
            }
            // True when at least one of the two blocks grew.
            return grew;
        }

        @Override public int blockBudget(Spell.Step step, double power) {
            // Power below 1 is raised to 1, so the budget never falls below 16: power 0.5 gives
            // 16, power 2.5 gives 40.
            return (int) Math.round(16 * Math.max(1, power));
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.free(Say.work("grow")).leaves(Say.leaves("grown"));
        }
    }).school(School.WITCHERY).tier(Tier.I).cost(4).arcana(2).color(0xFF7FBF5A).build());


    /** Hex: ill luck on the target; Hex resistance keeps it off. */
    public static final DeferredHolder<Glyph, Glyph> HEX = GLYPHS.register("hex", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            // A caster caught in their own Hex is never hexed.
            if (target == ctx.caster()) return;
            // Ticks are HEX_SECONDS × 20 × duration, with duration floored at 0.1: duration 1
            // gives 1200 ticks, duration 0 gives 120. An empty result from ctx.condition counts as
            // resisted, and the caster is told so unless the cast is quiet or has no player.
            if (ctx.condition(target, WitcheryConditions.HEXED.get(), 1,
                    (int) Math.round(HEX_SECONDS * 20 * Math.max(0.1, step.duration()))).isEmpty()
                    && !ctx.quiet() && ctx.player() != null) {
                ctx.player().sendOverlayMessage(Component.translatable("message.melnevex_magic.resisted", target.getName()));
            }
        }

        @Override public String amount(double power, double duration) {
            // The shown amount is in seconds, so duration 1.5 gives 90. It does not apply the 0.1
            // floor that onEntity uses.
            return CommonGlyphs.whole(HEX_SECONDS * duration);
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none().leaves(Say.condition(WitcheryConditions.HEXED));
        }

        @Override public boolean harmful() {
            return true;
        }
    }).school(School.WITCHERY).tier(Tier.I).cost(5).color(0xFF5A8A5A).build());

    /** Unravel: the curses on the target come undone. */
    public static final DeferredHolder<Glyph, Glyph> UNRAVEL = GLYPHS.register("unravel", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            // Ends every CURSE-family condition at once, hexed included, and counts them;
            // particles appear only when something was undone.
            int undone = Conditions.endFamily(target, Family.CURSE, EndReason.CURED);
            if (undone > 0) {
                ctx.level().sendParticles(ParticleTypes.ENCHANT, target.getX(), target.getY(0.6), target.getZ(),
                        16, 0.3, 0.4, 0.3, 0.5);
            }
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none().leaves(Say.leaves("curses_undone"));
        }
    }).school(School.WITCHERY).tier(Tier.II).cost(6).arcana(4).color(0xFF8ACA8A).build());

    public static void register(IEventBus modBus) {
        GLYPHS.register(modBus);
    }

    private WitcheryGlyphs() {
    }
}
