/*
 * Registers the Mind school's condition kinds through a deferred register under the melnevex_magic
 * namespace. Every kind starts from base, which fills in the school, its accent, an icon item and
 * a cure text key built from the kind's id. Each kind then adds its own resist rule, stacking,
 * ticker, end hook or attribute modifier. The tickers and end hooks tie each kind to the code that
 * drives it, such as Fear::flee for Dread and Afflictions for Panic. of maps each affliction to
 * its kind, so callers can name afflictions by enum.
 */
package com.melnevex.magic.school.mind;

import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistRule;
import com.melnevex.magic.glyph.School;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The conditions of the Mind school: charms and commands, fear and its kin, and the afflictions. */
public final class MindConditions {

    /**
     * The holders below resolve only after register has attached this register to the mod event
     * bus.
     */
    public static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_magic");

    /** Beguiled: charmed into the caster's company; Mind 40 blocks it. */
    public static final DeferredHolder<ConditionKind, ConditionKind> BEGUILED = KINDS.register("beguiled",
            () -> base(Polarity.NEUTRAL, Family.BOND, "beguiled", "poppy")
                    .resist(ResistRule.of(ResistKind.MIND, 40.0))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .ticker(10, Charms::tick)
                    .onEnd(Charms::ended)
                    .build());

    /** Dread: a frightened creature flees its frightener; Mind 60 blocks it. */
    public static final DeferredHolder<ConditionKind, ConditionKind> DREAD = KINDS.register("dread",
            () -> base(Polarity.BANE, Family.AFFLICTION, "dread", "wither_rose")
                    .resist(ResistRule.of(ResistKind.MIND, 60.0))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .ticker(10, Fear::flee)
                    .build());

    /** Commanded: the creature keeps to an order. */
    public static final DeferredHolder<ConditionKind, ConditionKind> COMMANDED = KINDS.register("commanded",
            () -> base(Polarity.NEUTRAL, Family.BOND, "commanded", "lead")
                    .stacking(ConditionKind.Stacking.REPLACE)
                    .ticker(5, Command::tick)
                    .build());

    /** Unnerved: shaken; the holder's hands are slower. */
    public static final DeferredHolder<ConditionKind, ConditionKind> UNNERVED = KINDS.register("unnerved",
            () -> base(Polarity.BANE, Family.AFFLICTION, "unnerved", "fermented_spider_eye")
                    .resist(ResistRule.of(ResistKind.MIND, 50.0))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .modifier(Attributes.ATTACK_DAMAGE, "unnerved",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (stage, severity) -> -0.2)
                    .build());

    /** Emboldened: courage against the dark and fear. */
    public static final DeferredHolder<ConditionKind, ConditionKind> EMBOLDENED = KINDS.register("emboldened",
            () -> base(Polarity.BOON, Family.AFFLICTION, "emboldened", "goat_horn")
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .modifier(ResistKind.MIND.attribute(), "emboldened",
                            AttributeModifier.Operation.ADD_VALUE, (stage, severity) -> 20.0)
                    .build());

    /** Panic: shaking hands, an affliction of a shaken mind; {@link Afflictions} keeps it. */
    public static final DeferredHolder<ConditionKind, ConditionKind> PANIC = KINDS.register("panic",
            () -> base(Polarity.BANE, Family.AFFLICTION, "panic", "rotten_flesh")
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .ticker(5, Afflictions::panicTick)
                    .onEnd((holder, c, reason) -> Afflictions.calm(holder))
                    .build());

    /** Daunt: a player given pause; slower for a moment. */
    public static final DeferredHolder<ConditionKind, ConditionKind> DAUNT = KINDS.register("daunt",
            () -> base(Polarity.BANE, Family.AFFLICTION, "daunt", "skeleton_skull")
                    .resist(ResistRule.of(ResistKind.MIND, 60.0))
                    .stacking(ConditionKind.Stacking.REPLACE)
                    .modifier(Attributes.MOVEMENT_SPEED, "daunt",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (stage, severity) -> -0.3)
                    .build());

    /** Resentful: a creature whose charm was broken will not be charmed again, and goes after its charmer. */
    public static final DeferredHolder<ConditionKind, ConditionKind> RESENTFUL = KINDS.register("resentful",
            () -> base(Polarity.NEUTRAL, Family.AFFLICTION, "resentful", "crossbow")
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .ticker(20, Charms::resentful)
                    .build());

    /**
     * Hands KINDS to the mod event bus; without this call none of the holders here ever resolve.
     */
    public static void register(IEventBus modBus) {
        KINDS.register(modBus);
    }

    /** Whether {@code holder} has the condition. */
    public static boolean has(LivingEntity holder, DeferredHolder<ConditionKind, ? extends ConditionKind> kind) {
        // Looks the condition up by the holder's id, so the holder's value is not needed for the
        // check.
        return Conditions.has(holder, kind.getId());
    }

    /** The condition an affliction takes. */
    public static DeferredHolder<ConditionKind, ConditionKind> of(MindRules.Affliction affliction) {
        // The switch covers the enum with no default, so adding an Affliction constant without a
        // case here fails to compile.
        return switch (affliction) {
            // With PANIC the only constant, every call returns the Panic kind.
            case PANIC -> PANIC;
        };
    }

    private static ConditionKind.Builder base(Polarity polarity, Family family, String id, String item) {
        // The cure text key is condition.melnevex_magic.<id>.cure, so each id passed needs a
        // matching translation. The item is named in the default namespace, as with poppy.
        return ConditionKind.builder(polarity, family)
                .school(School.MIND.key())
                .accent(School.MIND.accent())
                .item(Identifier.withDefaultNamespace(item))
                .cure(Component.translatable("condition.melnevex_magic." + id + ".cure"));
    }

    private MindConditions() {
    }
}
