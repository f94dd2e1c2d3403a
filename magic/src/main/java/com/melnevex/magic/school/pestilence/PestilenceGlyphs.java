/*
 * Registers the Pestilence glyphs in one deferred register: Sicken exposes a target to the strain
 * the caster carries, Culture gives the target ironflora for a time scaled by the step's duration,
 * and Phage ends the school's strains in the target, walking Strains.LADDER from its first rung.
 * Sicken and Phage rely on Strains for the ladder and the strain names, and on PestilenceContent
 * to read which strain a vial holds. None of the three glyphs reaches the game until register has
 * handed GLYPHS to the mod bus.
 */
package com.melnevex.magic.school.pestilence;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.illness.Illness;
import com.melnevex.core.illness.Illnesses;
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

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gamerules.GameRule;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * The Pestilence school's glyphs: Sicken lays a strain on the target, Culture
 * gives it ironflora, Phage eats the school's strains out of it.
 */
public final class PestilenceGlyphs {
    /**
     * The static holders below add their entries to this register when the class loads; the mod
     * bus only sees them after register is called.
     */
    public static final DeferredRegister<Glyph> GLYPHS = Glyphs.create("melnevex_magic");

    /** Seconds of ironflora per unit of duration. */
    public static final double CULTURE_SECONDS = 600.0;

    /** Sicken: the strain in the caster's off hand, else grey rot, is caught for certain. */
    public static final DeferredHolder<Glyph, Glyph> SICKEN = GLYPHS.register("sicken", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            // Sicken never works on its own caster, so a self-aimed cast does nothing.
            if (target == ctx.caster()) return;
            // carried always returns a rung of the ladder, so a lookup failure below can only come
            // from Illnesses having no entry for that id.
            Identifier strain = carried(ctx.caster());
            Optional<Illness> illness = Illnesses.get(strain);
            if (illness.isEmpty()) return;
            // The exposure chance is 1.0, so a false result means the illness was kept out rather
            // than missed by chance. The overlay goes only to a player caster, and only when the
            // cast is not quiet.
            if (!Illnesses.expose(target, illness.get(), ctx.origin(target), 1.0)
                    && !ctx.quiet() && ctx.player() != null) {
                ctx.player().sendOverlayMessage(Component.translatable("message.melnevex_magic.sicken.kept_out",
                        target.getName(), Strains.name(strain)));
            }
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none().leaves(Say.leaves("a_strain"));
        }

        @Override public boolean harmful() {
            return true;
        }

        @Override public @Nullable GameRule<Boolean> pvpRule() {
            return Pestilence.PESTILENCE_PVP;
        }
    }).school(School.PESTILENCE).tier(Tier.I).cost(5).color(0xFFA8B84A).build());

    /** Culture: ironflora takes root in the target; foul food will not take hold. */
    public static final DeferredHolder<Glyph, Glyph> CULTURE = GLYPHS.register("culture", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            // The duration is floored at 0.1 before scaling, so even a near-zero step lasts 600 ×
            // 20 × 0.1 = 1200 ticks. A duration of 1 gives 12000 ticks, and the condition is
            // always level 1.
            ctx.condition(target, PestilenceConditions.IRONFLORA.get(), 1,
                    (int) Math.round(CULTURE_SECONDS * 20 * Math.max(0.1, step.duration())));
        }

        @Override public String amount(double power, double duration) {
            // The amount is given in minutes, while onEntity works in ticks: a duration of 1 gives
            // 600 / 60 = 10. This figure leaves out the 0.1 floor that onEntity applies.
            return CommonGlyphs.whole(CULTURE_SECONDS * duration / 60.0);
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none().leaves(Say.condition(PestilenceConditions.IRONFLORA));
        }
    }).school(School.PESTILENCE).tier(Tier.I).cost(4).color(0xFF8FB05A).build());

    /** Phage: the school's strains are eaten out of the target, the deepest last. */
    public static final DeferredHolder<Glyph, Glyph> PHAGE = GLYPHS.register("phage", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            // Each unit of power eats one strain, mildest first.
            int left = Math.max(1, (int) Math.round(power));
            // The loop follows the ladder's order, mildest first, so the deepest strain the target
            // holds is the last one to go.
            for (Identifier strain : Strains.LADDER) {
                if (left <= 0) break;
                Optional<Condition> held = Conditions.get(target, strain);
                // A unit is spent only when the held strain is actually ended as CURED. A strain
                // that refuses to end is skipped without using up power.
                if (held.isPresent() && Conditions.end(target, strain, EndReason.CURED)) left--;
            }
        }

        @Override public String amount(double power, double duration) {
            // This uses the same rounding and floor of 1 as onEntity, so the number shown matches
            // the count of strains Phage can end.
            return CommonGlyphs.whole(Math.max(1, Math.round(power)));
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none().leaves(Say.leaves("strains_eaten"));
        }
    }).school(School.PESTILENCE).tier(Tier.II).cost(6).arcana(4).color(0xFFC8D87A).build());

    /** The strain a caster carries: the filled vial in their off hand, else the first rung. */
    static Identifier carried(LivingEntity caster) {
        // Only the off hand is read; a vial held in the main hand is ignored.
        ItemStack off = caster.getOffhandItem();
        Identifier strain = PestilenceContent.strainOf(off);
        // An empty hand, an item that holds no strain, and a strain id that is not on the ladder
        // all fall back to the first rung.
        return strain != null && Strains.LADDER.contains(strain) ? strain : Strains.first();
    }

    public static void register(IEventBus modBus) {
        // This must run during mod construction, or the three glyphs are never registered.
        GLYPHS.register(modBus);
    }

    private PestilenceGlyphs() {
    }
}
