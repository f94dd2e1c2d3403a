/*
 * Declares seven condition kinds in one deferred register and hands that register to the mod bus
 * through register. has and end then reach a kind by its registry id in the shared Conditions
 * store. Each kind is built from the same chain: polarity and family, a school and accent colour,
 * a vanilla item id, REFRESH stacking and a translated cure line made by cure. Kinds differ only
 * in what they add after that: attribute modifiers, a ticker body run on the holder, or hurts()
 * for the two that deal damage.
 */
package com.melnevex.magic.school;

import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
import com.melnevex.magic.glyph.School;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The conditions the elements leave: wet, chilled, frozen, scalded, scorched, a bubble of air and breathlessness. */
public final class ElementConditions {

    /**
     * The holders below are filled only once register attaches this to the mod bus. Chilled and
     * frozen use ADD_MULTIPLIED_TOTAL, so -0.3 leaves 70% of movement speed and -1.0 leaves none;
     * frozen also cancels jump strength and raises frozen ticks to at least the freezing
     * threshold, never lowering them. Scalded and scorched each deal 1.0 damage per ticker run,
     * from the hot-floor and on-fire sources. Breathless takes 30 air per run but never drops
     * below -20, while bubble refills air to its maximum.
     */
    public static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_magic");

    /** Wet: a soaked holder does not burn. */
    public static final DeferredHolder<ConditionKind, ConditionKind> WET = KINDS.register("wet",
            () -> ConditionKind.builder(Polarity.NEUTRAL, Family.AILMENT)
                    .school(School.WATER.key()).accent(School.WATER.accent())
                    .item(mc("water_bucket"))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .cure(cure("wet"))
                    .ticker(10, (level, holder, c) -> {
                        // Only a burning holder is touched, and its fire is put out on every run.
                        // A wet holder set alight therefore burns at most until the next run.
                        if (holder.isOnFire()) holder.clearFire();
                    })
                    .build());

    /** Chilled: slowed by the cold. */
    public static final DeferredHolder<ConditionKind, ConditionKind> CHILLED = KINDS.register("chilled",
            () -> ConditionKind.builder(Polarity.BANE, Family.AILMENT)
                    .school(School.FIRE.key()).accent(0xFF8FD3FF)
                    .item(mc("snowball"))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .cure(cure("chilled"))
                    .modifier(Attributes.MOVEMENT_SPEED, "chill",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (stage, severity) -> -0.3)
                    .build());

    /** Frozen: held fast in ice, and kept frosted while it lasts. */
    public static final DeferredHolder<ConditionKind, ConditionKind> FROZEN = KINDS.register("frozen",
            () -> ConditionKind.builder(Polarity.BANE, Family.AILMENT)
                    .school(School.FIRE.key()).accent(0xFFB8E8FF)
                    .item(mc("ice"))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .cure(cure("frozen"))
                    .modifier(Attributes.MOVEMENT_SPEED, "frozen",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (stage, severity) -> -1.0)
                    .modifier(Attributes.JUMP_STRENGTH, "frozen_jump",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (stage, severity) -> -1.0)
                    .ticker(10, (level, holder, c) ->
                            holder.setTicksFrozen(Math.max(holder.getTicksFrozen(), holder.getTicksRequiredToFreeze())))
                    .build());

    /** Scalded: a wet body struck by heat past boiling; the steam hurts. */
    public static final DeferredHolder<ConditionKind, ConditionKind> SCALDED = KINDS.register("scalded",
            () -> ConditionKind.builder(Polarity.BANE, Family.AILMENT)
                    .school(School.FIRE.key()).accent(0xFFE86A3A)
                    .item(mc("cauldron"))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .hurts()
                    .cure(cure("scalded"))
                    .ticker(20, (level, holder, c) -> holder.hurtServer(level, level.damageSources().hotFloor(), 1.0f))
                    .build());

    /** Scorched: a dry body struck by great heat smoulders. */
    public static final DeferredHolder<ConditionKind, ConditionKind> SCORCHED = KINDS.register("scorched",
            () -> ConditionKind.builder(Polarity.BANE, Family.AILMENT)
                    .school(School.FIRE.key()).accent(School.FIRE.accent())
                    .item(mc("blaze_powder"))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .hurts()
                    .cure(cure("scorched"))
                    .ticker(20, (level, holder, c) -> holder.hurtServer(level, level.damageSources().onFire(), 1.0f))
                    .build());

    /** Bubble: a pocket of air about the head; the holder does not run out of breath. */
    public static final DeferredHolder<ConditionKind, ConditionKind> BUBBLE = KINDS.register("bubble",
            () -> ConditionKind.builder(Polarity.BOON, Family.AILMENT)
                    .school(School.AIR.key()).accent(School.AIR.accent())
                    .item(mc("glass_bottle"))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .cure(cure("bubble"))
                    .ticker(10, (level, holder, c) -> holder.setAirSupply(holder.getMaxAirSupply()))
                    .build());

    /** Breathless: the air is drawn out of the holder's lungs. */
    public static final DeferredHolder<ConditionKind, ConditionKind> BREATHLESS = KINDS.register("breathless",
            () -> ConditionKind.builder(Polarity.BANE, Family.AILMENT)
                    .school(School.AIR.key()).accent(School.AIR.accent())
                    .item(mc("pufferfish"))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .cure(cure("breathless"))
                    .ticker(10, (level, holder, c) -> holder.setAirSupply(Math.max(-20, holder.getAirSupply() - 30)))
                    .build());

    /**
     * Without this call, none of the holders above is ever filled.
     */
    public static void register(IEventBus modBus) {
        KINDS.register(modBus);
    }

    /** Whether {@code holder} has the condition. */
    public static boolean has(LivingEntity holder, DeferredHolder<ConditionKind, ? extends ConditionKind> kind) {
        // Goes by the kind's id alone, so it works for any holder whose id is known, whether or
        // not it has been resolved yet.
        return Conditions.has(holder, kind.getId());
    }

    /** End the condition on {@code holder}; whether there was one to end. */
    public static boolean end(LivingEntity holder, DeferredHolder<ConditionKind, ? extends ConditionKind> kind) {
        // Ends with EndReason.REMOVED, which an end hook can tell apart from expiry. Returns false
        // when the holder had none.
        return Conditions.end(holder, kind.getId(), EndReason.REMOVED);
    }

    private static Component cure(String id) {
        // cure("wet") gives condition.melnevex_magic.wet.cure; each kind passes its own register
        // name.
        return Component.translatable("condition.melnevex_magic." + id + ".cure");
    }

    private static Identifier mc(String path) {
        // Uses the vanilla namespace, so mc("ice") names minecraft:ice.
        return Identifier.withDefaultNamespace(path);
    }

    private ElementConditions() {
    }
}
