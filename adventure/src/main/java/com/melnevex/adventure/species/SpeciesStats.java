package com.melnevex.adventure.species;

import com.melnevex.adventure.rpg.Modifiers;
import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.spec.Specialization;
import com.melnevex.adventure.species.waking.Omen;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;

/**
 * Re-applies a player's species modifiers from their persisted state: the species (base plus, once woken,
 * its omen) and the specialization kit at the player's current tier. Each source is set as one whole
 * group, so a repeated call does not stack modifiers.
 */
public final class SpeciesStats {

    public static final String SPECIES_GROUP = "species";
    public static final String SPEC_GROUP = "spec";

    public static void apply(ServerPlayer player) {
        apply(player, false);
    }

    public static void apply(ServerPlayer player, boolean healGain) {
        SpeciesState state = SpeciesData.state(player);
        // One group per source, always rebuilt whole: a species/spec change swaps the set instead of
        // stacking onto the old one, and un-waking or dropping the spec removes its modifiers too.
        Map<Modifiers.Key, Double> species = new HashMap<>();
        // The omen only counts alongside a known species; an omen without a woken species adds
        // nothing.
        Species s = state.speciesOrNull();
        if (s != null) add(species, s.bonuses());
        Omen o = state.omenOrNull();
        if (s != null && o != null) add(species, o.bonuses());
        // The map is passed even when empty, which clears whatever the group held before.
        Modifiers.set(player, SPECIES_GROUP, species, healGain);

        Map<Modifiers.Key, Double> spec = new HashMap<>();
        Specialization sp = state.specOrNull();
        // Spec bonuses depend on the player's current tier, so a tier change needs another apply
        // to take effect.
        if (sp != null) add(spec, sp.kit().bonuses(sp.tier(RpgData.rpg(player))));
        Modifiers.set(player, SPEC_GROUP, spec, healGain);
    }

    private static void add(Map<Modifiers.Key, Double> into, List<Bonus> bonuses) {
        // Bonuses on the same attribute and operation are summed.
        for (Bonus b : bonuses) {
            // Keyed by the resolved attribute and operation, so two bonuses on one attribute with
            // different operations stay separate.
            into.merge(new Modifiers.Key(b.attribute().get(), b.operation()), b.amount(), Double::sum);
        }
    }

    private SpeciesStats() {}
}
