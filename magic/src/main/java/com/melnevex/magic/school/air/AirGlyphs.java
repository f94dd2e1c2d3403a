/*
 * Registers four air glyphs as effect behaviours. For each one, onEntity acts on a target during a
 * cast, amount gives the number shown for it, and quote prices it and names what it leaves. Gust
 * is the only glyph priced by work, through gustWork; the others quote no work and only name what
 * they leave. Bubble and draft hand timed conditions from ElementConditions to ctx.condition, with
 * lengths derived from the step's duration.
 */
package com.melnevex.magic.school.air;

import com.melnevex.magic.cast.CastContext;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.cast.TuftStandard;
import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.glyph.EffectBehaviour;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.Glyphs;
import com.melnevex.magic.glyph.Quote;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.glyph.Tier;
import com.melnevex.magic.school.ElementConditions;
import com.melnevex.magic.school.Say;
import com.melnevex.magic.spell.Spell;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The air school's glyphs: a gust that throws (upward when cast on oneself),
 * a draft that steals the breath, a breath given back, and a bubble of it.
 */
public final class AirGlyphs {
    public static final DeferredRegister<Glyph> GLYPHS = Glyphs.create("melnevex_magic");

    /** Mass of air a gust moves, kg. */
    public static final double GUST_AIR_KG = 20.0;
    /** The gust's speed the work is priced against, m/s. */
    public static final double GUST_SPEED = 15.0;
    /** Seconds a bubble of breath lasts per unit of duration. */
    public static final double BUBBLE_SECONDS = 60.0;
    /** Seconds breathlessness lasts per unit of duration. */
    public static final double DRAFT_SECONDS = 8.0;
    /** Air a stolen breath takes at once, in air-supply ticks per unit of power. */
    public static final int STOLEN_AIR = 100;

    /** The gust's work: the air it moves at its speed, scaled by power, in tuft. */
    public static double gustWork(double power) {
        // Grows linearly with power, and zero or negative power prices nothing.
        return TuftStandard.tuft(TuftStandard.kineticJ(GUST_AIR_KG, GUST_SPEED)) * Math.max(0, power);
    }

    /** Gust: throw the target away from the caster; cast on oneself, it lifts. */
    public static final DeferredHolder<Glyph, Glyph> GUST = GLYPHS.register("gust", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            // Cast on oneself, the push is straight up at 0.6 + 0.3 × power, so power 2 gives 1.2.
            if (target == ctx.caster()) {
                target.push(0, 0.6 + 0.3 * power, 0);
            } else {
                // The throw is aimed horizontally away from the caster. A target standing exactly
                // where the caster stands gets a zero direction and only the 0.3 lift.
                Vec3 away = target.position().subtract(ctx.caster().position()).normalize();
                target.push(away.x * 1.2 * power, 0.3, away.z * 1.2 * power);
            }
            // Clears the fall distance gathered before the throw, so it is not carried into the
            // landing.
            target.resetFallDistance();
            // Flags the entity so that its new velocity is sent out to clients.
            target.hurtMarked = true;
            ctx.level().sendParticles(ParticleTypes.CLOUD, target.getX(), target.getY(0.2), target.getZ(),
                    10, 0.4, 0.1, 0.4, 0.05);
        }

        @Override public String amount(double power, double duration) {
            // Power 1.5 shows 22.5, the gust's speed in m/s.
            return Say.n(GUST_SPEED * power);
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            // Under water there is no air to move.
            Quote q = Quote.work(gustWork(power), Say.work("gust", Say.n(GUST_SPEED * power))).leaves(Say.leaves("thrown"));
            // The quote is built either way, but under water it is refused with the place's
            // reason.
            return place.underwater() ? q.refuse(Say.place("underwater_air")) : q;
        }
    }).school(School.AIR).tier(Tier.I).cost(4).color(0xFFCFE8F0).build());

    /** Breathe: the lungs fill; the target has its full breath back. */
    public static final DeferredHolder<Glyph, Glyph> BREATHE = GLYPHS.register("breathe", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            // Only air is restored and no condition is given, so the target can run short again at
            // once.
            target.setAirSupply(target.getMaxAirSupply());
            ctx.level().sendParticles(ParticleTypes.BUBBLE, target.getX(), target.getEyeY(), target.getZ(),
                    6, 0.2, 0.2, 0.2, 0.02);
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            // Priced as no work; it only names the breath given back.
            return Quote.none().leaves(Say.leaves("breath_back"));
        }
    }).school(School.AIR).tier(Tier.I).cost(3).color(0xFFB8E0F0).build());

    /** Bubble: a bubble of air about the head, so the holder does not run out of breath. */
    public static final DeferredHolder<Glyph, Glyph> BUBBLE = GLYPHS.register("bubble", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            target.setAirSupply(target.getMaxAirSupply());
            // Duration 1 gives 1200 ticks, a minute of the bubble condition, on top of the air
            // refilled above.
            ctx.condition(target, ElementConditions.BUBBLE.get(), 1, bubbleTicks(step.duration()));
            ctx.level().sendParticles(ParticleTypes.BUBBLE, target.getX(), target.getEyeY(), target.getZ(),
                    10, 0.3, 0.3, 0.3, 0.02);
        }

        @Override public String amount(double power, double duration) {
            // Uses the same tick count the condition gets, so the seconds shown match what is
            // applied.
            return CommonGlyphs.whole(bubbleTicks(duration) / 20.0);
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none().leaves(Say.condition(ElementConditions.BUBBLE));
        }
    }).school(School.AIR).tier(Tier.I).cost(4).arcana(2).color(0xFF9FD8F0).build());

    /** Draft: the breath is drawn out of the target's lungs, and it stays short of air a while. */
    public static final DeferredHolder<Glyph, Glyph> DRAFT = GLYPHS.register("draft", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            // Power below 1 still steals the full 100, and power 2.5 steals 250.
            int stolen = (int) Math.round(STOLEN_AIR * Math.max(1, power));
            // Air above the maximum is first cut down to it, then the theft is taken and the
            // result floored at 0: 300 air less 100 leaves 200.
            target.setAirSupply(Math.max(0, Math.min(target.getAirSupply(), target.getMaxAirSupply()) - stolen));
            // Duration 1 gives 160 ticks, eight seconds of breathlessness.
            ctx.condition(target, ElementConditions.BREATHLESS.get(), 1,
                    (int) Math.round(DRAFT_SECONDS * 20 * step.duration()));
        }

        @Override public String amount(double power, double duration) {
            return CommonGlyphs.whole(DRAFT_SECONDS * duration);
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none().leaves(Say.condition(ElementConditions.BREATHLESS));
        }

        @Override public boolean harmful() {
            // The only air glyph that declares itself harmful.
            return true;
        }
    }).school(School.AIR).tier(Tier.II).cost(6).arcana(4).color(0xFF9FB8C8).build());

    static int bubbleTicks(double duration) {
        // Shared by onEntity and amount; duration 0.5 gives 600 ticks.
        return (int) Math.round(BUBBLE_SECONDS * 20 * duration);
    }

    public static void register(IEventBus modBus) {
        GLYPHS.register(modBus);
    }

    private AirGlyphs() {
    }
}
