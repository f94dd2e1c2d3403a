/*
 * Registers the Eldritch school's three effect glyphs in one deferred register, each built from an
 * anonymous EffectBehaviour plus its school, tier, cost and colour. Glimpse and Commune act only
 * when the target is the casting server player, and Unfold acts on any target except the caster.
 * Each glyph turns the step's duration into ticks for its condition and turns the same duration
 * into the figure shown by amount. Commune also charges Nerve, but only when its condition
 * actually lands. register must run on the mod bus before any holder here is read.
 */
package com.melnevex.magic.school.eldritch;

import com.melnevex.core.magic.Nerve;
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

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Eldritch school's glyphs: a Glimpse that reads the world to the caster,
 * an Unfolding that lays a creature open to every eye, and a Communion with
 * the stars that leaves the caster star-touched for a price in Nerve.
 */
public final class EldritchGlyphs {
    /**
     * Each holder below resolves only after register(modBus) has added this register to the mod
     * bus; calling get() earlier fails.
     */
    public static final DeferredRegister<Glyph> GLYPHS = Glyphs.create("melnevex_magic");

    /** Seconds a Glimpse reads per unit of duration. */
    public static final double GLIMPSE_SECONDS = 10.0;
    /** Seconds an Unfolding lasts per unit of duration. */
    public static final double UNFOLD_SECONDS = 20.0;
    /** Ticks a Communion leaves the caster star-touched per unit of duration. */
    public static final int COMMUNE_TICKS = 6000;
    /** Nerve a Communion costs. */
    public static final float COMMUNE_NERVE = 8.0f;

    /** Glimpse: for a while, what the caster faces and what hides near them is read to them. */
    public static final DeferredHolder<Glyph, Glyph> GLIMPSE = GLYPHS.register("glimpse", () -> Glyph.effect(new EffectBehaviour() {
        // Any target other than the caster, or a caster who is not a server player, is ignored, so
        // Glimpse never touches other creatures.
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            // Only the caster's own eyes are opened.
            if (target != ctx.caster() || !(target instanceof ServerPlayer player)) return;
            // Glimpse.begin runs before the condition is applied and before the first readout is
            // sent, so the state begin sets up already exists for both.
            Glimpse.begin(player);
            // Duration scales the base ten seconds: a step duration of 1.5 gives ticks(10, 1.5) =
            // round(300) = 300 ticks.
            ctx.condition(player, EldritchConditions.GLIMPSING.get(), 1, ticks(GLIMPSE_SECONDS, step.duration()));
            Glimpse.show(player, Glimpse.look(ctx.level(), player), 40);
        }

        @Override public String amount(double power, double duration) {
            // The figure shown is in seconds, 10 per unit of duration, which matches what ticks
            // converts for onEntity.
            return CommonGlyphs.whole(GLIMPSE_SECONDS * duration);
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none().leaves(Say.condition(EldritchConditions.GLIMPSING));
        }
    }).school(School.ELDRITCH).tier(Tier.I).cost(4).color(0xFF4FC8A8).build());

    /** Unfold: the target is laid open and glows where every eye can find it. */
    public static final DeferredHolder<Glyph, Glyph> UNFOLD = GLYPHS.register("unfold", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            // Any other living entity, other players included, can be unfolded; only the caster is
            // excluded.
            if (target == ctx.caster()) return;
            // Twenty seconds per unit of duration: a duration of 0.5 gives ticks(20, 0.5) = 200
            // ticks.
            ctx.condition(target, EldritchConditions.UNFOLDED.get(), 1, ticks(UNFOLD_SECONDS, step.duration()));
        }

        @Override public String amount(double power, double duration) {
            return CommonGlyphs.whole(UNFOLD_SECONDS * duration);
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none().leaves(Say.condition(EldritchConditions.UNFOLDED));
        }

        // Marks Unfold as harmful to the cast system, unlike Glimpse and Commune, which only ever
        // touch the caster.
        @Override public boolean harmful() {
            return true;
        }
    }).school(School.ELDRITCH).tier(Tier.II).cost(6).arcana(4).color(0xFF3A9A88).build());

    /** Commune: the caster looks to the stars and is looked at; star-touched, for some of their Nerve. */
    public static final DeferredHolder<Glyph, Glyph> COMMUNE = GLYPHS.register("commune", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            if (target != ctx.caster() || !(target instanceof ServerPlayer player)) return;
            // Duration is floored at 0.1, so even a zero or negative duration gives round(6000 *
            // 0.1) = 600 ticks; ticks() is not used here because its floor is one tick.
            if (ctx.condition(player, EldritchConditions.STAR_TOUCHED.get(), 1,
                    (int) Math.round(COMMUNE_TICKS * Math.max(0.1, step.duration()))).isPresent()) {
                // Nerve is charged only when condition() returns a present value, so a Commune
                // whose condition does not land costs no Nerve.
                Nerve.sight(player, id("commune"), COMMUNE_NERVE,
                        Component.translatable("glyph.melnevex_magic.commune"), ctx.origin(player));
            }
        }

        @Override public String amount(double power, double duration) {
            // Shows minutes: 6000 ticks / 1200 = 5 per unit of duration. This display does not
            // apply the 0.1 floor that onEntity uses.
            return CommonGlyphs.whole(COMMUNE_TICKS * duration / 1200.0);
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none().leaves(Say.condition(EldritchConditions.STAR_TOUCHED),
                    Say.leaves("nerve_lost", CommonGlyphs.whole(COMMUNE_NERVE)));
        }
    }).school(School.ELDRITCH).tier(Tier.II).cost(8).arcana(6).color(0xFF7FE8C8).build());

    /**
     * Converts seconds scaled by duration into game ticks at 20 per second, rounded and never
     * below 1: seconds 10 with duration 0.004 gives round(0.8) = 1, and a zero or negative
     * duration also gives 1.
     */
    static int ticks(double seconds, double duration) {
        return (int) Math.max(1, Math.round(seconds * 20 * duration));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    /**
     * Must be called once with the mod event bus so the three holders above are registered.
     */
    public static void register(IEventBus modBus) {
        GLYPHS.register(modBus);
    }

    private EldritchGlyphs() {
    }
}
