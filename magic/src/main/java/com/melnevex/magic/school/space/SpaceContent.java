/*
 * Declares the Space school's anchor chip item, anchor stone block and its block item, and the
 * weightless, weight debt and displaced condition kinds, each held in a deferred register under
 * the melnevex_magic namespace. register hands the three registers to the mod bus and adds a
 * listener that puts the two items into the Magic creative tab. When weightless ends, its end hook
 * applies weight debt for as many ticks as heldFor reports, so the two conditions are linked only
 * through that hook.
 */
package com.melnevex.magic.school.space;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistRule;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.practice.PracticeBlock;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Space's blocks, items and conditions.
 */
public final class SpaceContent {

    /**
     * The block, item and condition registers only create their entries after register hands them
     * to the mod bus, so the holders below must not be resolved with get() before then.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_magic");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_magic");
    public static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_magic");

    public static final DeferredItem<Item> ANCHOR_CHIP = ITEMS.registerSimpleItem("anchor_chip");

    /**
     * The light level reads PracticeBlock.LIT from the block state, so the anchor stone's states
     * must carry that property: lit gives light 5, unlit gives 0. Hardness is 2.5 and blast
     * resistance 8.
     */
    public static final DeferredBlock<AnchorStoneBlock> ANCHOR_STONE = BLOCKS.registerBlock(
            "anchor_stone", AnchorStoneBlock::new, () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLUE)
                    .strength(2.5f, 8f)
                    .sound(SoundType.LODESTONE)
                    .lightLevel(s -> s.getValue(PracticeBlock.LIT) ? 5 : 0));
    /**
     * The block item takes its name from the deferred block, so it is also anchor_stone.
     */
    public static final DeferredItem<BlockItem> ANCHOR_STONE_ITEM = ITEMS.registerSimpleBlockItem(ANCHOR_STONE);

    // ── Conditions ────────────────────────────────────────────────────────────────────────────

    /** Lighter gravity and softer falls; when it ends, weight debt follows. */
    public static final DeferredHolder<ConditionKind, ConditionKind> WEIGHTLESS = KINDS.register("weightless",
            () -> ConditionKind.builder(Polarity.BOON, Family.AILMENT)
                    .school(School.SPACE.key()).accent(School.SPACE.accent()).item(mc("feather"))
                    .stacking(ConditionKind.Stacking.EXTEND)
                    .modifier(Attributes.GRAVITY, "light", AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                            (s, sv) -> -0.8)
                    .modifier(Attributes.FALL_DAMAGE_MULTIPLIER, "soft",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, sv) -> -0.8)
                    .cure(cure("weightless"))
                    .onEnd(SpaceContent::weightComesDue)
                    .build());

    /**
     * Weight you lifted and will set down: heavier gravity and harder falls after weightless,
     * lasting as long as weightless was held.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> WEIGHT_DEBT = KINDS.register("weight_debt",
            () -> ConditionKind.builder(Polarity.BANE, Family.AILMENT)
                    .school(School.SPACE.key()).accent(School.SPACE.accent()).item(mc("anvil"))
                    .stacking(ConditionKind.Stacking.EXTEND)
                    .modifier(Attributes.GRAVITY, "heavy",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, sv) -> 0.5)
                    .modifier(Attributes.FALL_DAMAGE_MULTIPLIER, "hard",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, sv) -> 0.5)
                    .cure(cure("weight_debt"))
                    .build());

    /** Left on the target of a swap: slower movement for a while. */
    public static final DeferredHolder<ConditionKind, ConditionKind> DISPLACED = KINDS.register("displaced",
            () -> ConditionKind.builder(Polarity.BANE, Family.CURSE)
                    .school(School.SPACE.key()).accent(School.SPACE.accent()).item(mc("ender_pearl"))
                    .resist(ResistRule.of(ResistKind.HEX, 60.0))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .modifier(Attributes.MOVEMENT_SPEED, "lost",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, sv) -> -0.3)
                    .cure(cure("displaced"))
                    .build());

    /**
     * Call once with the mod bus, before registration events fire, or none of this content exists.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        KINDS.register(modBus);
        modBus.addListener(SpaceContent::creative);
    }

    // ── Weightless's debt at the door ─────────────────────────────────────────────────────────

    private static void weightComesDue(LivingEntity holder, Condition c, EndReason reason) {
        // Death, a replacement by a re-cast and a resist end weightless without any debt.
        if (reason == EndReason.DIED || reason == EndReason.REPLACED || reason == EndReason.RESISTED) {
            // Every other end reason falls through and lays weight debt.
            return;
        }
        // Proportional to the time held: weightless for N ticks, weight debt for N ticks.
        Conditions.apply(holder, WEIGHT_DEBT.get(), 1, heldFor(holder, c), c.origin());
    }

    /**
     * Ticks the condition has been held, never more than its duration (an indefinite one counts
     * as none) and never less than one.
     */
    public static int heldFor(LivingEntity holder, Condition c) {
        // A negative duration marks an indefinite condition; it counts as 0, so it lays the
        // one-tick minimum of debt.
        long lent = c.duration() < 0 ? 0 : c.duration();
        // Elapsed time is the current game time minus the start, capped by the duration. Example:
        // duration 160, started at 1000, now 1100 gives 100; now 1300 gives min(160, 300) = 160.
        long flown = Math.min(lent, holder.level().getGameTime() - c.startedAt());
        // The clamp keeps the result between 1 and Integer.MAX_VALUE. A zero or negative elapsed
        // time becomes 1, and the long narrows to an int without overflow.
        return Math.clamp(flown, 1, Integer.MAX_VALUE);
    }

    // ── Plumbing ──────────────────────────────────────────────────────────────────────────────

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Tab keys are compared by reference, so only the Magic tab receives these items.
        if (event.getTabKey() != CoreCreativeTabs.MAGIC.getKey()) {
            return;
        }
        // Items appear in the tab in the order they are accepted: the stone first, then the chip.
        event.accept(ANCHOR_STONE_ITEM.get());
        event.accept(ANCHOR_CHIP.get());
    }

    /**
     * Builds the translation key for a condition's cure text, for example "displaced" gives
     * condition.melnevex_magic.displaced.cure, so the language file needs one entry per kind.
     */
    static Component cure(String kind) {
        return Component.translatable("condition.melnevex_magic." + kind + ".cure");
    }

    /**
     * Resolves a path in the vanilla namespace, such as "feather" for weightless's icon.
     */
    private static Identifier mc(String path) {
        return Identifier.withDefaultNamespace(path);
    }

    /**
     * A private constructor, because the class only holds static registrations and helpers.
     */
    private SpaceContent() {
    }
}
