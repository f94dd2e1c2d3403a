package com.melnevex.magic.progress;

import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.Tier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Who may use a glyph: a school's tiers open with its rank, at the ranks its
 * marks open; a rested school holds its third tier back. The common tongue
 * is open to all.
 */
public final class Access {

    /** The rank a tier of glyphs opens at: I with Met, II with Practised, III with Attuned. */
    public static int rankFor(Tier tier) {
        // An exhaustive switch, so adding a Tier without a case here will not compile.
        return switch (tier) {
            case I -> Mark.MET.rank();
            case II -> Mark.PRACTISED.rank();
            case III -> Mark.ATTUNED.rank();
        };
    }

    /**
     * Why {@code player} cannot cast {@code glyph}, or null. Anyone may cast a
     * first-tier glyph that is written down; the higher tiers ask for the rank.
     */
    public static @Nullable Component whyNotCast(Player player, Glyph glyph) {
        if (glyph.tier() == Tier.I) return null;
        return whyNotWrite(player, glyph);
    }

    /** Why {@code player} cannot write {@code glyph}, or null. */
    public static @Nullable Component whyNotWrite(Player player, Glyph glyph) {
        // Creative players and the common school pass before the Grimoire is read.
        if (glyph.school().common() || player.isCreative()) return null;
        Grimoire book = Grimoire.of(player);
        int need = rankFor(glyph.tier());
        // Rank is checked first, so a rested school that is also short of rank reports rank.
        if (book.rank(glyph.school()) < need) {
            return Component.translatable("spell.melnevex_magic.problem.rank",
                    Component.translatable(glyph.langKey()), Component.translatable(glyph.school().langKey()), need);
        }
        if (glyph.tier() == Tier.III && book.rested(glyph.school())) {
            return Component.translatable("spell.melnevex_magic.problem.rested",
                    Component.translatable(glyph.langKey()), Component.translatable(glyph.school().langKey()));
        }
        return null;
    }

    private Access() {
    }
}
