/*
 * Holds the ordered ladder of pestilence strain ids and the helpers built on it: a translated name
 * for a strain, the next rung up, the first rung, and inoculation of a player. PestilenceGlyphs
 * uses the ladder's order for Sicken's fallback and for Phage's mildest-first curing. Inoculation
 * goes through Illnesses.expose with certainty and then reads back the resulting condition.
 */
package com.melnevex.magic.school.pestilence;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.illness.Illness;
import com.melnevex.core.illness.Illnesses;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * The ladder of strains the school breeds: each one survived can be ripened
 * into the next, deeper one. Inoculation gives a bound case that runs its
 * course and leaves immunity.
 */
public final class Strains {

    /** The ladder, mildest first. */
    public static final List<Identifier> LADDER = List.of(
            PestilenceConditions.GREY_ROT.getId(),
            PestilenceConditions.MARSH_AGUE.getId(),
            PestilenceConditions.BLACK_BLOOM.getId());

    /** The strain's name. */
    public static Component name(Identifier strain) {
        // The key is built from the id's namespace and path, so an id ns:path becomes
        // strain.ns.path.
        return Component.translatable("strain." + strain.getNamespace() + "." + strain.getPath());
    }

    /** The strain a survived one ripens into, if it is not the top of the ladder. */
    public static Optional<Identifier> next(Identifier strain) {
        int at = LADDER.indexOf(strain);
        // An id that is not on the ladder and the top rung both give empty; for any other rung the
        // next one up is returned. With three rungs, index 1 gives index 2, and index 2 gives
        // empty.
        return at < 0 || at + 1 >= LADDER.size() ? Optional.empty() : Optional.of(LADDER.get(at + 1));
    }

    /** The first rung of the ladder. */
    public static Identifier first() {
        // The ladder is a non-empty List.of, so this is always the grey rot id.
        return LADDER.getFirst();
    }

    /**
     * Give {@code player} a bound case of the strain, as an inoculation: it is
     * caught for certain unless something keeps it out. The case, if it took.
     */
    public static Optional<Condition> inoculate(ServerPlayer player, Identifier strain) {
        Optional<Illness> illness = Illnesses.get(strain);
        if (illness.isEmpty()) return Optional.empty();
        // The origin credits the player as its own source and names the strain as the ability.
        Origin origin = Origin.ability(strain, Component.translatable("message.melnevex_magic.inoculation"), player);
        // Exposure uses chance 1.0, so a false result means the illness was kept out. An id with
        // no registered illness returns empty earlier.
        if (!Illnesses.expose(player, illness.get(), origin, 1.0)) return Optional.empty();
        // The condition is read back from the player after exposure, so this may be empty if
        // exposure reported success but left no condition under this id.
        return Conditions.get(player, strain);
    }

    private Strains() {
    }
}
