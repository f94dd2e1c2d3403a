package com.melnevex.tech.travel.rope;

import com.melnevex.core.CoreCreativeTabs;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Central registration point for the rope content.
 *
 * <p>Declares the rope strand and climbable rope ladder plus the rope coil item,
 * binds them to the registries and adds them to the logistics creative tab.</p>
 */
@Mod("melnevex_tech")
public final class RopeContent {

    /** Deferred registry for rope blocks. */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melnevex_tech");

    /** Deferred registry for rope items. */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melnevex_tech");

    /** Rope strand block. */
    public static final DeferredBlock<RopeBlock> ROPE = BLOCKS.registerBlock(
            "rope",
            RopeBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SAND)
                    .noCollision()
                    .noOcclusion()
                    .strength(0.5F)
                    .sound(SoundType.WOOL)
                    .ignitedByLava()
                    .pushReaction(PushReaction.DESTROY));

    /** Item form of {@link #ROPE}. */
    public static final DeferredItem<RopeItem> ROPE_ITEM = ITEMS.registerItem(
            "rope",
            p -> new RopeItem(ROPE.get(), p),
            () -> new Item.Properties().useBlockDescriptionPrefix());

    /** Climbable rope ladder section. */
    public static final DeferredBlock<RopeLadderBlock> ROPE_LADDER = BLOCKS.registerBlock(
            "rope_ladder",
            RopeLadderBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD)
                    .forceSolidOff()
                    .noOcclusion()
                    .strength(0.4F)
                    .sound(SoundType.LADDER)
                    .ignitedByLava()
                    .pushReaction(PushReaction.DESTROY));

    /** Item form of {@link #ROPE_LADDER}. */
    public static final DeferredItem<RopeItem> ROPE_LADDER_ITEM = ITEMS.registerItem(
            "rope_ladder",
            p -> new RopeItem(ROPE_LADDER.get(), p),
            () -> new Item.Properties().useBlockDescriptionPrefix());

    /** Rope coil item, stacking to 16. */
    public static final DeferredItem<RopeCoilItem> ROPE_COIL = ITEMS.registerItem(
            "rope_coil",
            RopeCoilItem::new,
            () -> new Item.Properties().stacksTo(16));

    /**
     * Runs once when the mod loads. Both registries must be bound to the mod bus here, before
     * registration fires; a deferred entry never bound stays empty, and its get() fails when the
     * items resolve ROPE or ROPE_LADDER.
     */
    public RopeContent(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        // The creative tab listener only reads the item holders, so its order relative to the
        // register calls does not matter.
        bus.addListener(RopeContent::creative);
        RopeGameTests.install(bus);
    }

    /**
     * Fires once for every creative tab. Anything but the logistics tab is skipped, so each rope
     * item appears only in that tab.
     */
    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // The tab keys are compared with != by reference. This assumes both sides hold the same
        // interned resource key instance.
        if (event.getTabKey() != CoreCreativeTabs.LOGISTICS.getKey()) return;
        // Entries are added in this order, so the tab shows strand, coil, then ladder. The order
        // differs from the field order.
        event.accept(ROPE_ITEM);
        event.accept(ROPE_COIL);
        event.accept(ROPE_LADDER_ITEM);
    }
}
