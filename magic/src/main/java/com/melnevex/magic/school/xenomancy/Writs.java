/*
 * Builds the lines a writ shows for a seal, in a fixed order, from translation keys filled with
 * the seal's values and the caster's first wage. wage() can also be used on its own for the
 * ongoing-wage line.
 */
package com.melnevex.magic.school.xenomancy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/** How a seal's terms read on a writ. */
public final class Writs {

    /** The terms, line by line: the being, the Circle it asks, the term, the wages and the taboo. */
    public static List<Component> terms(Seal seal, ServerPlayer caster) {
        List<Component> out = new ArrayList<>();
        out.add(Component.translatable("writ.melnevex_magic.title", Component.translatable(seal.langKey())));
        out.add(Component.translatable("writ.melnevex_magic.kind." + seal.kind().name().toLowerCase(java.util.Locale.ROOT)));
        out.add(Component.translatable("writ.melnevex_magic.tier", seal.tier()));
        // The term is shown in days of 24,000 ticks: a term of 72,000 ticks reads as 3.
        out.add(Component.translatable("writ.melnevex_magic.term", seal.term() / 24_000));
        out.add(Component.translatable("writ.melnevex_magic.first", Pacts.firstWage(caster, seal).describe()));
        out.add(wage(seal, caster));
        out.add(Component.translatable("writ.melnevex_magic.taboo", Component.translatable(
                "writ.melnevex_magic.taboo." + seal.taboo().id())));
        return out;
    }

    /** The wage a seal asks as it serves, and how often; or that it asks none. */
    public static Component wage(Seal seal, @Nullable ServerPlayer caster) {
        // The period is shown in minutes of 1,200 ticks with a floor of one, so 12,000 ticks reads
        // 10 and anything under 1,200 reads 1; a seal with no ongoing wage gets the wage_none
        // line.
        return seal.wage()
                .<Component>map(w -> Component.translatable("writ.melnevex_magic.wage_every", w.describe(),
                        Math.max(1, seal.wageEvery() / 1_200)))
                .orElse(Component.translatable("writ.melnevex_magic.wage_none"));
    }

    private Writs() {
    }
}
