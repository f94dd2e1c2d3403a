/*
 * Registers the Void glyphs: Veil and Suppress apply timed conditions through the cast context,
 * and Hold moves the caster's main-hand stack in and out of TheHold. Durations go through ticks,
 * which turns seconds and duration into at least one tick. VoidContent supplies the conditions and
 * the loss of tracking, and TheHold.register uses HOLD for its condition origin, so both registers
 * need to reach the mod bus.
 */
package com.melnevex.magic.school.voids;

import com.melnevex.magic.cast.CastContext;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.glyph.EffectBehaviour;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.Glyphs;
import com.melnevex.magic.glyph.Quote;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.glyph.Tier;
import com.melnevex.magic.school.Say;
import com.melnevex.magic.spell.Spell;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The void school's glyphs: the veil that hides, the suppression that stops
 * casting and teleporting, and the Hold that keeps one thing out of the world.
 */
public final class VoidGlyphs {
    public static final DeferredRegister<Glyph> GLYPHS = Glyphs.create("melnevex_magic");

    /** Seconds the veil lasts per unit of duration. */
    public static final double VEIL_SECONDS = 30.0;
    /** Seconds suppression lasts per unit of duration. */
    public static final double SUPPRESS_SECONDS = 6.0;

    /** Veil: the holder goes unseen, and creatures about it lose track of it. */
    public static final DeferredHolder<Glyph, Glyph> VEIL = GLYPHS.register("veil", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            // Invisibility and the loss of tracking are applied only when the condition actually
            // took. A target that resists it stays visible.
            if (ctx.condition(target, VoidContent.VEILED.get(), 1, ticks(VEIL_SECONDS, step.duration())).isPresent()) {
                target.setInvisible(true);
                VoidContent.loseTrack(target);
            }
        }

        @Override public String amount(double power, double duration) {
            // The amount is given in seconds, and unlike ticks it has no one-tick floor.
            return CommonGlyphs.whole(VEIL_SECONDS * duration);
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none().leaves(Say.condition(VoidContent.VEILED));
        }
    }).school(School.VOID).tier(Tier.I).cost(6).arcana(3).color(0xFF7A6A9A).build());

    /** Suppress: the target can neither cast nor teleport for a while. */
    public static final DeferredHolder<Glyph, Glyph> SUPPRESS = GLYPHS.register("suppress", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            // A caster never suppresses themselves.
            if (target == ctx.caster()) return;
            // A power below 1 still counts as 1, so weak casts give at least the base six seconds
            // per unit of duration.
            if (ctx.condition(target, VoidContent.SUPPRESSED.get(), 1,
                    ticks(SUPPRESS_SECONDS * Math.max(1, power), step.duration())).isEmpty()) {
                // An empty result means the target resisted. Only a player caster is told, and
                // only when the cast is not quiet.
                if (!ctx.quiet() && ctx.player() != null) ctx.player().sendOverlayMessage(
                        net.minecraft.network.chat.Component.translatable("message.melnevex_magic.resisted", target.getName()));
            }
        }

        @Override public String amount(double power, double duration) {
            // Uses the same power floor as onEntity, so the seconds shown match the ticks applied,
            // apart from the one-tick floor in ticks.
            return CommonGlyphs.whole(SUPPRESS_SECONDS * Math.max(1, power) * duration);
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none().leaves(Say.condition(VoidContent.SUPPRESSED));
        }

        @Override public boolean harmful() {
            return true;
        }
    }).school(School.VOID).tier(Tier.II).cost(8).arcana(6).color(0xFF4A3A6A).build());

    /** Hold: the caster's main-hand stack goes into the void, or comes back out of it. */
    public static final DeferredHolder<Glyph, Glyph> HOLD = GLYPHS.register("hold", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            // Only the caster's own hands reach into the Hold.
            if (target != ctx.caster() || !(target instanceof ServerPlayer player)) return;
            // Particles appear only when swap reports that a stack moved.
            if (TheHold.swap(player)) {
                ctx.level().sendParticles(ParticleTypes.PORTAL, player.getX(), player.getY(0.6), player.getZ(),
                        20, 0.3, 0.4, 0.3, 0.2);
            } else {
                // Reached only when the Hold is empty and the main hand is empty too.
                Say.stop(ctx, "hold_empty");
            }
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none().leaves(Say.condition(VoidContent.HOLD));
        }
    }).school(School.VOID).tier(Tier.III).cost(10).arcana(10).color(0xFF2A1A3A).build());

    static int ticks(double seconds, double duration) {
        // The result is rounded and floored at 1 tick, so a zero duration still gives 1. For
        // example, 30 seconds with duration 0.01 gives 6 ticks.
        return (int) Math.max(1, Math.round(seconds * 20 * duration));
    }

    public static void register(IEventBus modBus) {
        GLYPHS.register(modBus);
    }

    private VoidGlyphs() {
    }
}
