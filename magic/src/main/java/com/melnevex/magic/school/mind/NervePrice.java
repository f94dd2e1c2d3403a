/*
 * Gates and charges the Nerve cost of Mind glyphs during effect preparation. prepare returns GO
 * for non-players and creative players, REFUSE with an overlay when Nerve is short, and otherwise
 * a follow-up that drains the Nerve once the cast proceeds. leaves formats the cost for a quote.
 */
package com.melnevex.magic.school.mind;

import com.melnevex.core.magic.Nerve;
import com.melnevex.magic.cast.CastContext;
import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.glyph.EffectBehaviour;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.school.Say;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The Nerve some Mind glyphs cost on top of their tuft: a caster short of it
 * is refused before anything is paid; otherwise it is taken once the cast has
 * begun.
 */
public final class NervePrice {

    /** The verdict for a glyph costing {@code nerve}. Only player casters pay. */
    public static EffectBehaviour.Prepared prepare(CastContext ctx, Glyph glyph, float nerve) {
        if (!(ctx.caster() instanceof ServerPlayer player) || player.isCreative()) return EffectBehaviour.Prepared.GO;
        // Nerve exactly equal to the cost passes. Refusal comes before any drain, so nothing is
        // taken.
        if (Nerve.get(player) < nerve) {
            if (!ctx.quiet()) player.sendOverlayMessage(Component.translatable(
                    "message.melnevex_magic.mind.nerve_short", Component.translatable(glyph.langKey()),
                    CommonGlyphs.whole(nerve), CommonGlyphs.whole(Nerve.get(player))));
            return EffectBehaviour.Prepared.REFUSE;
        }
        // The drain is deferred into the then step and tagged with the glyph's id, its name and
        // the caster's origin.
        return EffectBehaviour.Prepared.then(() -> Nerve.drain(player, nerve, glyph.id(),
                Component.translatable(glyph.langKey()), ctx.origin(player)));
    }

    /** The quote's line for the Nerve a glyph leaves the caster short. */
    public static Component leaves(float nerve) {
        return Say.leaves("nerve_cost", CommonGlyphs.whole(nerve));
    }

    private NervePrice() {
    }
}
