package com.melnevex.magic.glyph;

import com.melnevex.magic.cast.CastContext;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.cast.Targets;
import com.melnevex.magic.spell.Spell;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.gamerules.GameRule;

import org.jspecify.annotations.Nullable;

/**
 * Runtime face of an effect glyph. Effects carry the glyph's strength value:
 * most multiply their magnitude per unit, but {@link CommonGlyphs#LIGHT}
 * reports duration and {@link CommonGlyphs#SHIELD} reads {@code power} as the
 * level itself — the glyph says how it carries the number, not just how much.
 */
public non-sealed interface EffectBehaviour extends GlyphBehaviour {
    // Fixes the kind, so an implementation need only override the hooks it uses.
    @Override
    default Glyph.Kind kind() {
        return Glyph.Kind.EFFECT;
    }

    /** Apply to a living target the form struck. No-op by default. */
    default void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
    }

    /**
     * Apply at a blockface the form struck. Returns whether anything happened.
     * No-op by default.
     */
    default boolean onBlock(CastContext ctx, Spell.Step step, double power, Targets targets, BlockPos pos) {
        // False means nothing changed, so block effects must report their own success.
        return false;
    }

    /** How many blocks this effect may change on one cast; 0 for entity-only effects. */
    default int blockBudget(Spell.Step step, double power) {
        // With 0, callers apply no block changes, whatever onBlock does.
        return 0;
    }

    /** The readout of this step's magnitude. */
    default String amount(double power, double duration) {
        // One decimal from the raw power; glyphs whose number means something else override this.
        return String.format(Locale.ROOT, "%.1f", power);
    }

    /** Pre-cast estimate of this step. */
    default Quote quote(Place place, Spell spell, Spell.Step step, double power) {
        // Effects with no cost beyond the glyph's own give no estimate.
        return Quote.NONE;
    }

    /** Checked before the cast may begin. Proceeds by default. */
    default Prepared prepare(CastContext ctx, Targets targets) {
        // A REFUSE verdict stops the cast before anything is applied.
        return Prepared.GO;
    }

    /** Whether this effect may be carried by {@code form}. Yes by default. */
    default boolean travels(Glyph form) {
        return true;
    }

    /** Whether this effect harms its target. */
    default boolean harmful() {
        // Harm is the one shown here that overrides this.
        return false;
    }

    /** Whether this effect lays a debt on the caster. */
    default boolean laysDebt() {
        return false;
    }

    /** The game rule gating this effect against other players; null if none. */
    default @Nullable GameRule<Boolean> pvpRule() {
        // Null means no rule gates this effect between players.
        return null;
    }

    /**
     * The verdict of {@link #prepare}: whether the cast may begin, and the
     * work to run once it has.
     */
    record Prepared(boolean go, @Nullable Runnable after) {
        /** May begin; nothing to do. */
        public static final Prepared GO = new Prepared(true, null);
        /** May not begin. */
        public static final Prepared REFUSE = new Prepared(false, null);

        /** May begin; run this once it has. */
        public static Prepared then(Runnable after) {
            // Only a go verdict can carry follow-up work; REFUSE never has any.
            return new Prepared(true, after);
        }
    }
}
