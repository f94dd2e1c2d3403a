/*
 * Registers one shrine block and block item per power, plus the single-stack prayer beads, in the
 * shared namespace. shrineOf finds a power's shrine by ordinal through SHRINES. register attaches
 * both registers and a listener that fills the magic creative tab with the four shrines and then
 * the beads.
 */
package com.melnevex.magic.school.divine;

import com.melnevex.core.CoreCreativeTabs;

import java.util.List;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The four shrines, one per power, their items, and the prayer beads.
 */
public final class DivineContent {

    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melnevex_magic");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melnevex_magic");

    /** Registers the shrine of a power; it glows brighter when hallowed. */
    private static DeferredBlock<ShrineBlock> shrine(Power power) {
        // The block id is the power's id plus "_shrine". The lambda hands that power to each
        // ShrineBlock, and light is 12 while HALLOWED and 6 otherwise.
        return BLOCKS.registerBlock(
                power.id() + "_shrine",
                p -> new ShrineBlock(p, power),
                () -> BlockBehaviour.Properties.of()
                        .mapColor(MapColor.STONE)
                        .requiresCorrectToolForDrops()
                        .strength(2.0F, 6.0F)
                        .sound(SoundType.STONE)
                        .lightLevel(s -> s.getValue(ShrineBlock.HALLOWED) ? 12 : 6));
    }

    /**
     * These four fields must stay above SHRINES. Static fields initialise in declaration order,
     * and List.of rejects the nulls it would otherwise receive.
     */
    public static final DeferredBlock<ShrineBlock> HEARTH_SHRINE =
            shrine(Power.HEARTH);
    public static final DeferredBlock<ShrineBlock> HERD_SHRINE =
            shrine(Power.HERD);
    public static final DeferredBlock<ShrineBlock> ROAD_SHRINE =
            shrine(Power.ROAD);
    public static final DeferredBlock<ShrineBlock> REST_SHRINE =
            shrine(Power.REST);

    /** Indexed by {@link Power#ordinal()}, in the order the powers are
     *  declared. Access through {@link #shrineOf} */
    public static final List<DeferredBlock<ShrineBlock>> SHRINES =
            List.of(HEARTH_SHRINE, HERD_SHRINE, ROAD_SHRINE, REST_SHRINE);

    public static final DeferredItem<BlockItem> HEARTH_SHRINE_ITEM =
            ITEMS.registerSimpleBlockItem(HEARTH_SHRINE);
    public static final DeferredItem<BlockItem> HERD_SHRINE_ITEM =
            ITEMS.registerSimpleBlockItem(HERD_SHRINE);
    public static final DeferredItem<BlockItem> ROAD_SHRINE_ITEM =
            ITEMS.registerSimpleBlockItem(ROAD_SHRINE);
    public static final DeferredItem<BlockItem> REST_SHRINE_ITEM =
            ITEMS.registerSimpleBlockItem(REST_SHRINE);

    /**
     * Prayer beads stack to one.
     */
    public static final DeferredItem<PrayerBeadsItem> PRAYER_BEADS =
            ITEMS.registerItem(
                    "prayer_beads", PrayerBeadsItem::new,
                    () -> new Item.Properties().stacksTo(1));

    public static DeferredBlock<ShrineBlock> shrineOf(Power power) {
        // This relies on SHRINES matching Power's declaration order. With four entries, an ordinal
        // of 4 or more would throw an IndexOutOfBoundsException.
        return SHRINES.get(power.ordinal());
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(DivineContent::creative);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() != CoreCreativeTabs.MAGIC.getKey()) {
            return;
        }
        // Shrine items are added in SHRINES order, followed by the beads.
        for (DeferredBlock<ShrineBlock> s : SHRINES) {
            event.accept(s.get().asItem());
        }
        event.accept(PRAYER_BEADS.get());
    }

    /**
     * Only static members, so no instances are made.
     */
    private DivineContent() {
    }
}
