/*
 * Declares condition kinds for specializations, pacts and cooldowns and queues them in one
 * deferred register under the melnevex_adventure namespace. Each public holder wraps a supplier,
 * so its ConditionKind is built only when that register fires on the mod bus. Every kind here uses
 * REPLACE stacking and an accent colour. Some also add attribute modifiers, computed from the
 * stage s; FURY at stage 3 gives 0.05 * 3 = 0.15, a 15% rise in total attack damage. FURY, SURGE
 * and LAST_STAND call into Vanguard or Arcanist when they end, and BLOOD_TITHE and RETRAINING
 * carry keepOnDeath.
 */
package com.melnevex.adventure.spec;

import com.melnevex.adventure.rpg.AdventureAttributes;
import com.melnevex.adventure.spec.kit.Arcanist;
import com.melnevex.adventure.spec.kit.Vanguard;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.trait.PlayerTraits;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Condition kinds for specializations and their pacts and cooldowns, registered under the
 * melnevex_adventure namespace.
 */
public final class SpecConditions {

    /**
     * Collects the kind suppliers under the registry key from ConditionKinds; nothing is built
     * until this register is attached to the mod bus and registration runs.
     */
    private static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_adventure");

    /** Vanguard's fury: +5% attack damage per stage, up to 8 stages. */
    public static final DeferredHolder<ConditionKind, ConditionKind> FURY = KINDS.register("fury", () ->
            ConditionKind.builder(Polarity.BOON, Family.AFFLICTION)
                    .accent(Specialization.VANGUARD.color())
                    .stages(8)
                    .stacking(ConditionKind.Stacking.REPLACE)
                    .modifier(Attributes.ATTACK_DAMAGE, "",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                            (s, a) -> 0.05 * s)
                    .onEnd((h, c, r) -> Vanguard.furyEnded(h))
                    .build());

    /** Ranger's volley boon. */
    public static final DeferredHolder<ConditionKind, ConditionKind> VOLLEY = KINDS.register("volley", () ->
            ConditionKind.builder(Polarity.BOON, Family.AFFLICTION)
                    .accent(Specialization.RANGER.color())
                    .stacking(ConditionKind.Stacking.REPLACE)
                    .build());

    /** Ranger's mark on a target. */
    public static final DeferredHolder<ConditionKind, ConditionKind> QUARRY_MARK = KINDS.register("quarry_mark", () ->
            ConditionKind.builder(Polarity.BANE, Family.AFFLICTION)
                    .accent(Specialization.RANGER.color())
                    .stacking(ConditionKind.Stacking.REPLACE)
                    .build());

    /** Arcanist's surge: spell cost halved and +25% base spell power while it lasts. */
    public static final DeferredHolder<ConditionKind, ConditionKind> SURGE = KINDS.register("surge", () ->
            ConditionKind.builder(Polarity.BOON, Family.AFFLICTION)
                    .accent(Specialization.ARCANIST.color())
                    .stacking(ConditionKind.Stacking.REPLACE)
                    .modifier(PlayerTraits.SPELL_COST, "cost",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, a) -> -0.5)
                    .modifier(AdventureAttributes.SPELL_POWER, "power",
                            AttributeModifier.Operation.ADD_MULTIPLIED_BASE, (s, a) -> 0.25)
                    .onEnd(Arcanist::surgeEnded)
                    .build());

    /** Spent: tuft regeneration stops while it lasts. */
    public static final DeferredHolder<ConditionKind, ConditionKind> SPENT = KINDS.register("spent", () ->
            ConditionKind.builder(Polarity.BANE, Family.AFFLICTION)
                    .accent(0xFF8C7FB0)
                    .stacking(ConditionKind.Stacking.REPLACE)
                    .modifier(AdventureAttributes.TUFT_REGEN, "",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, a) -> -1.0)
                    .build());

    /**
     * Calling this static method first initializes the class, which runs every holder's
     * initializer, including those declared below it. So all eight kinds are queued before the
     * register is attached, whatever the source order.
     */
    public static void register(IEventBus modBus) {
        // This must happen during mod construction; until registration fires, calling get() on any
        // holder here fails because its kind has not been created yet.
        KINDS.register(modBus);
    }

    /**
     * Gives the registry id of any holder, including ones not declared here, since the id is fixed
     * when the holder is made rather than when its kind is built.
     */
    public static Identifier id(DeferredHolder<ConditionKind, ConditionKind> existing) {
        // Safe to call before registration, because it reads only the holder's key and not its
        // value.
        return existing.getId();
    }

    /** Pact that enables blood casting; kept through death. */
    public static final DeferredHolder<ConditionKind, ConditionKind> BLOOD_TITHE = KINDS.register("blood_tithe", () ->
            ConditionKind.builder(Polarity.NEUTRAL, Family.PACT)
                    .accent(0xFFC0304A)
                    .stacking(ConditionKind.Stacking.REPLACE)
                    .keepOnDeath()
                    .modifier(PlayerTraits.BLOOD_CASTING, "",
                            AttributeModifier.Operation.ADD_VALUE,
                            (s, a) -> 1.0)
                    .build());

    /** Vanguard's last stand. */
    public static final DeferredHolder<ConditionKind, ConditionKind> LAST_STAND = KINDS.register("last_stand", () ->
            ConditionKind.builder(Polarity.BOON, Family.AFFLICTION)
                    .accent(Specialization.VANGUARD.color())
                    .stacking(ConditionKind.Stacking.REPLACE)
                    .onEnd(Vanguard::standEnded)
                    .build());

    /** Cooldown after retraining; kept through death. */
    public static final DeferredHolder<ConditionKind, ConditionKind> RETRAINING = KINDS.register("retraining", () ->
            ConditionKind.builder(Polarity.NEUTRAL, Family.COOLDOWN)
                    .accent(0xFFFFB319)
                    .stacking(ConditionKind.Stacking.REPLACE)
                    .keepOnDeath()
                    .build());

    /**
     * The class holds only static registrations, so it is never instantiated.
     */
    private SpecConditions() {}
}
