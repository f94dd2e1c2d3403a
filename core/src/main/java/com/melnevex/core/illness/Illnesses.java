/*
 * Keeps the registered illnesses by id and turns an exposure into a held condition. expose checks
 * the entity, its immunity, any existing condition, its type and any blocking condition, then
 * rolls the chance. After that it writes the incubation state into the condition's data under KEY,
 * and state reads the same fields back with fallbacks. Immunity checks and grants go to the
 * Immunity attachment, and masked reads the lung filter trait. Kinds made through kind() tie the
 * illness ticker and end handler to each condition.
 */
package com.melnevex.core.illness;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.trait.PlayerTraits;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

/**
 * The illness registry and its API: catching an illness ({@link #expose}), its state as stored on
 * the condition, masks and immunity.
 */
public final class Illnesses {

    /** The condition data key the illness state is stored under. */
    static final String KEY = "melnevex_core.illness";

    /**
     * A concurrent map, so registering and looking up need no lock.
     */
    private static final Map<Identifier, Illness> ILLNESSES = new ConcurrentHashMap<>();

    private Illnesses() {}

    /**
     * How an illness stands on one holder.
     *
     * @param symptomsAt game time its symptoms show
     * @param bound      given on purpose (by a spell or ability): it never spreads on
     * @param immunity   ticks of immunity its recovery leaves
     */
    public record State(long symptomsAt, boolean bound, int immunity) {
    }

    /**
     * A condition kind builder for an illness: a disease bane that the illness ticker drives and
     * whose honest end grants immunity.
     */
    public static ConditionKind.Builder kind() {
        return ConditionKind.builder(Polarity.BANE, Family.DISEASE)
                .ticker(20, IllnessSystem.TICKER)
                .onEnd(IllnessSystem.ON_END);
    }

    /** Registers an illness; one with the same id replaces the earlier one. */
    public static void register(Illness illness) {
        ILLNESSES.put(illness.id(), illness);
    }

    public static Optional<Illness> get(Identifier id) {
        return Optional.ofNullable(ILLNESSES.get(id));
    }

    /** Whether the condition kind is a registered illness. */
    public static boolean isIllness(Identifier kind) {
        return ILLNESSES.containsKey(kind);
    }

    /** The illness state stored on a condition; one applied without it shows symptoms from its start. */
    public static State state(Condition condition) {
        // Falls back to the registered illness's immunity, or 0 when the kind is not a registered
        // illness.
        int immunity = get(condition.kind()).map(Illness::immunity).orElse(0);
        // Each missing field falls back on its own: symptoms from the condition's start, not
        // bound, and the registered immunity.
        return condition.data().getCompound(KEY)
                .map(t -> new State(t.getLongOr("symptoms_at", condition.startedAt()),
                        t.getBooleanOr("bound", false), t.getIntOr("immunity", immunity)))
                .orElse(new State(condition.startedAt(), false, immunity));
    }

    /** Whether the entity wears something that keeps airborne illness in and out (a lung filter). */
    public static boolean masked(LivingEntity entity) {
        // A null entity counts as unmasked.
        return entity != null && PlayerTraits.has(entity, PlayerTraits.LUNG_FILTER);
    }

    /** Whether the entity is immune to the illness now. */
    public static boolean immune(LivingEntity entity, Identifier illness) {
        return Immunity.immune(entity, illness);
    }

    /** Grants immunity to the illness for {@code ticks} (negative: for life). */
    public static void immunise(LivingEntity entity, Identifier illness, int ticks) {
        Immunity.grant(entity, illness, ticks);
    }

    /**
     * One exposure: with {@code chance}, the entity catches the illness, which incubates hidden
     * before it shows. Nothing happens to an entity that is immune, of an immune type, already
     * ill with it, or holding the condition that blocks it.
     *
     * @return whether the illness was caught
     */
    public static boolean expose(LivingEntity target, Illness illness, Origin origin, double chance) {
        if (target.level().isClientSide() || !target.isAlive()) {
            return false;
        }
        // These checks return before the roll, so a refused exposure draws no random number.
        if (immune(target, illness.id()) || Conditions.has(target, illness.id())) {
            return false;
        }
        if (illness.immuneTypes().map(target::is).orElse(false)) {
            return false;
        }
        if (illness.blockedBy().map(b -> Conditions.has(target, b)).orElse(false)) {
            return false;
        }
        // A chance of 0 or less always misses. For 0.3, a roll below 0.3 catches the illness.
        if (target.getRandom().nextDouble() >= chance) {
            return false;
        }
        // Without a condition kind of the same id there is nothing to apply, so the exposure fails
        // even after a winning roll.
        Optional<ConditionKind> kind = ConditionKinds.get(illness.id());
        if (kind.isEmpty()) {
            return false;
        }
        long now = target.level().getGameTime();
        int spread = illness.incubationMax() - illness.incubationMin();
        // With a min of 200 and a max of 600, spread is 400 and nextInt(401) adds 0 to 400, giving
        // 200 to 600 ticks inclusive. Equal bounds give exactly the min.
        int incubation = illness.incubationMin() + (spread > 0 ? target.getRandom().nextInt(spread + 1) : 0);
        // Spell and ability origins mark the illness as bound, which keeps it from ever being
        // contagious here.
        boolean bound = origin.type() == Origin.Type.SPELL || origin.type() == Origin.Type.ABILITY;
        CompoundTag state = new CompoundTag();
        state.putLong("symptoms_at", now + incubation);
        state.putBoolean("bound", bound);
        state.putInt("immunity", illness.immunity());
        CompoundTag data = new CompoundTag();
        data.put(KEY, state);
        // An incubating illness starts hidden at stage 0 and not contagious. With no incubation it
        // starts at stage 1, shown, and contagious if it is unbound and spreads.
        boolean incubating = incubation > 0;
        // The length covers incubation plus the run. For example, 300 ticks of incubation and a
        // run of 2400 give 2700, so the full run follows the symptoms.
        Condition caught = Condition.of(illness.id(), kind.get().polarity(), origin, now, incubation + illness.runTicks())
                .withStage(incubating ? 0 : 1)
                .withHidden(incubating)
                .withContagious(!incubating && !bound && illness.spreads())
                .withData(data);
        // Reports whether Conditions.apply returned a condition.
        return Conditions.apply(target, caught).isPresent();
    }
}
