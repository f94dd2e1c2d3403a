package com.melnevex.magic.school.time;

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
import com.melnevex.magic.school.space.SpaceContent;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation;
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
 * The blocks, items and conditions of the TIME school.
 */
public final class TimeContent {

    private TimeContent() {
    }

    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melnevex_magic");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melnevex_magic");

    /** Condition kinds of the TIME school. */
    public static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_magic");

    /** Pace change of a quickening or a time debt. */
    public static final double SHARE = 0.3;

    /** Pace lost while lagged; sizes the catch-up against {@link #SHARE}. */
    public static final double LAG_SHARE = 0.5;

    /** Marks a quickening that repays a lag, so its end files no debt. */
    public static final String REPAID = "melnevex_magic.repaid";

    public static final DeferredItem<Item> HOURGLASS_SAND =
            ITEMS.registerSimpleItem("hourglass_sand");

    public static final DeferredBlock<HourglassBlock> HOURGLASS =
            BLOCKS.registerBlock("hourglass",
                    HourglassBlock::new,
                    () -> BlockBehaviour.Properties.of()
                            .mapColor(MapColor.SAND).strength(1.5f).sound(SoundType.WOOD)
                            .lightLevel(s -> s.getValue(PracticeBlock.LIT) ? 6 : 0));

    public static final DeferredItem<BlockItem> HOURGLASS_ITEM =
            ITEMS.registerSimpleBlockItem(HOURGLASS);

    /**
     * Faster movement, swings and digging. Unless it was itself a repayment,
     * its end files the held time as {@link #TIME_DEBT}.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> QUICKENED =
            KINDS.register("quickened", () -> speed(ConditionKind.builder(Polarity.BOON, Family.TIME)
                    .school(School.TIME.key())
                    .accent(School.TIME.accent())
                    .item(mc("sugar"))
                    .stacking(ConditionKind.Stacking.EXTEND), 1)
                    .cure(cure("quickened"))
                    .onEnd(TimeContent::timeComesDue)
                    .build());

    /** Slower movement, swings and digging while time is owed. */
    public static final DeferredHolder<ConditionKind, ConditionKind> TIME_DEBT =
            KINDS.register("time_debt", () -> speed(ConditionKind.builder(Polarity.BANE, Family.TIME)
                    .school(School.TIME.key())
                    .accent(School.TIME.accent())
                    .item(mc("clock"))
                    .stacking(ConditionKind.Stacking.EXTEND), -1)
                    .cure(cure("time_debt"))
                    .build());

    /**
     * Half pace at moving, swinging and digging. When it ends, the holder is
     * quickened to catch up.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> LAGGED =
            KINDS.register("lagged", () -> ConditionKind.builder(Polarity.BANE, Family.TIME)
                    .school(School.TIME.key())
                    .accent(School.TIME.accent())
                    .item(mc("cobweb"))
                    .resist(ResistRule.of(ResistKind.HEX, 60))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .modifier(Attributes.MOVEMENT_SPEED, "slow", Operation.ADD_MULTIPLIED_TOTAL,
                            (s, sv) -> -0.5)
                    .modifier(Attributes.ATTACK_SPEED, "slow_swing", Operation.ADD_MULTIPLIED_TOTAL,
                            (s, sv) -> -0.5)
                    .modifier(Attributes.BLOCK_BREAK_SPEED, "slow_dig", Operation.ADD_MULTIPLIED_TOTAL,
                            (s, sv) -> -0.5)
                    .cure(cure("lagged"))
                    .onEnd(TimeContent::catchUp)
                    .build());

    /**
     * Held by STASIS: much slower movement and weaker jumps.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> STILLED =
            KINDS.register("stilled", () -> ConditionKind.builder(Polarity.BANE, Family.TIME)
                    .school(School.TIME.key())
                    .accent(School.TIME.accent())
                    .item(Identifier.fromNamespaceAndPath("melnevex_magic", "hourglass"))
                    .resist(ResistRule.of(ResistKind.HEX, 60))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .modifier(Attributes.MOVEMENT_SPEED, "still", Operation.ADD_MULTIPLIED_TOTAL,
                            (s, sv) -> -0.8)
                    .modifier(Attributes.JUMP_STRENGTH, "still_jump", Operation.ADD_MULTIPLIED_TOTAL,
                            (s, sv) -> -0.5)
                    .cure(cure("stilled"))
                    .build());

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        KINDS.register(modBus);
        modBus.addListener(TimeContent::creative);
        Recall.register();
        Stasis.register();
    }

    /** Quicker is quicker at everything: +1 quickens, -1 slows, never touches
     *  jump. */
    private static ConditionKind.Builder speed(ConditionKind.Builder b, int sign) {
        // Uses 0.3 directly, matching SHARE: +30% or -30% on each of the three attributes.
        ConditionKind.StageAmount amount = (s, sv) -> sign * 0.3;
        return b.modifier(Attributes.MOVEMENT_SPEED, "move", Operation.ADD_MULTIPLIED_TOTAL, amount)
                .modifier(Attributes.ATTACK_SPEED, "swing", Operation.ADD_MULTIPLIED_TOTAL, amount)
                .modifier(Attributes.BLOCK_BREAK_SPEED, "dig", Operation.ADD_MULTIPLIED_TOTAL, amount);
    }

    /**
     * When a quickening ends - other than by death, replacement or resistance -
     * the time it held is filed as a time debt.
     */
    private static void timeComesDue(LivingEntity holder, Condition c, EndReason reason) {
        // Death, replacement and resistance file no debt, so a quickening that is overwritten or
        // never took hold costs nothing.
        if (reason == EndReason.DIED || reason == EndReason.REPLACED
                || reason == EndReason.RESISTED) {
            return;
        }
        // It was paying for itself. There is nothing left to owe.
        if (c.data().getBooleanOr(REPAID, false)) {
            return;
        }
        // The debt lasts as long as the quickening was held, so the time gained at +30% is repaid
        // at -30% for the same span.
        Conditions.apply(holder, TIME_DEBT.get(), 1, SpaceContent.heldFor(holder, c), c.origin());
    }

    /** Ticks of quickening that repay a lag of the given length. */
    public static int catchUpTicks(int laggedTicks) {
        // Lag costs 0.5 of pace and the catch-up gains 0.3, so 60 lagged ticks give round(60 × 0.5
        // / 0.3) = 100 quickened ticks.
        return (int) Math.round(laggedTicks * LAG_SHARE / SHARE);
    }

    /**
     * When a lag ends - other than by death, replacement or resistance - the
     * holder is quickened to catch up.
     */
    private static void catchUp(LivingEntity holder, Condition c, EndReason reason) {
        // Ended early by death, replacement or resistance, a lag earns no catch-up.
        if (reason == EndReason.DIED || reason == EndReason.REPLACED
                || reason == EndReason.RESISTED) {
            return;
        }
        long now = holder.level().getGameTime();
        Condition repay = Conditions.create(QUICKENED.get(), 1,
                catchUpTicks(SpaceContent.heldFor(holder, c)), c.origin(), now);
        // Flagged, or the swiftness coming in files a debt when it goes out.
        net.minecraft.nbt.CompoundTag data = repay.data().copy();
        data.putBoolean(REPAID, true);
        Conditions.apply(holder, repay.withData(data));
    }

    /**
     * Ticks of time a holder still owes: what is left of its time debt, plus
     * the length of any quickening that is not itself a repayment.
     */
    public static long owed(LivingEntity holder) {
        long now = holder.level().getGameTime();
        // Negative remaining time counts as nothing owed rather than reducing the total.
        long owed = Conditions.get(holder, TIME_DEBT.getId())
                .map(c -> Math.max(0, c.remaining(now))).orElse(0L);
        // A quickening that repays a lag owes nothing.
        owed += Conditions.get(holder, QUICKENED.getId())
                .filter(c -> !c.data().getBooleanOr(REPAID, false))
                .map(c -> Math.max(0L, c.duration())).orElse(0L);
        return owed;
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Tabs are compared by identity of the key.
        if (event.getTabKey() != CoreCreativeTabs.MAGIC.getKey()) {
            return;
        }
        event.accept(HOURGLASS_ITEM.get());
        event.accept(HOURGLASS_SAND.get());
    }

    /**
     * Forms the translation key condition.melnevex_magic.<kind>.cure, so each kind needs a
     * matching language entry.
     */
    static Component cure(String kind) {
        return Component.translatable("condition.melnevex_magic." + kind + ".cure");
    }

    private static Identifier mc(String path) {
        return Identifier.withDefaultNamespace(path);
    }
}
