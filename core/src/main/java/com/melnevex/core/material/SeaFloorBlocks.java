/*
 * Registers the deep sea floor blocks on their own private block and item registers in the
 * melnevex_core namespace. Six of the blocks get block items and entries in the core blocks tab.
 * Brine gets neither. The items are registered when the class loads. Register then attaches both
 * registers to the mod bus, adds the creative listener and installs the sea floor game tests.
 */
package com.melnevex.core.material;

import com.melnevex.core.CoreCreativeTabs;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The blocks of the deep sea floor: vents and sulfides, nodules and crusts, hydrate and brine. */
public final class SeaFloorBlocks {
    /**
     * These registers are separate from the ones in Metals but share its namespace, so block ids
     * must stay unique across both.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_core");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_core");

    /**
     * The black smoker glows at light level 3 in every state.
     */
    public static final DeferredBlock<BlackSmokerBlock> BLACK_SMOKER = BLOCKS.registerBlock("black_smoker",
            BlackSmokerBlock::new, () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK)
                    .requiresCorrectToolForDrops().strength(3.0F, 6.0F).lightLevel(state -> 3));
    public static final DeferredBlock<Block> SULFIDE_CHIMNEY = BLOCKS.registerBlock("sulfide_chimney",
            Block::new, () -> BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_BLACK)
                    .requiresCorrectToolForDrops().strength(3.0F, 6.0F));
    public static final DeferredBlock<Block> MASSIVE_SULFIDE = BLOCKS.registerBlock("massive_sulfide",
            Block::new, () -> BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_YELLOW)
                    .requiresCorrectToolForDrops().strength(4.0F, 6.0F));
    /**
     * The nodules block no light and no sight behind them, and they break when a piston pushes
     * them rather than moving.
     */
    public static final DeferredBlock<NoduleBlock> MANGANESE_NODULES = BLOCKS.registerBlock("manganese_nodules",
            NoduleBlock::new, () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK)
                    .strength(1.0F).sound(SoundType.GRAVEL).noOcclusion().pushReaction(PushReaction.DESTROY));
    public static final DeferredBlock<Block> COBALT_CRUST = BLOCKS.registerBlock("cobalt_crust",
            Block::new, () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLUE)
                    .requiresCorrectToolForDrops().strength(3.0F, 3.0F));
    /**
     * Random ticks are switched on so that MethaneHydrateBlock gets them.
     */
    public static final DeferredBlock<MethaneHydrateBlock> METHANE_HYDRATE = BLOCKS.registerBlock("methane_hydrate",
            MethaneHydrateBlock::new, () -> BlockBehaviour.Properties.of().mapColor(MapColor.SNOW)
                    .strength(0.6F).sound(SoundType.GLASS).randomTicks());
    /**
     * Brine has no collision and no loot table. It is also left out of the item list and the
     * creative list below, so it exists only as a placed block.
     */
    public static final DeferredBlock<BrineBlock> BRINE = BLOCKS.registerBlock("brine",
            BrineBlock::new, () -> BlockBehaviour.Properties.of().mapColor(MapColor.WATER)
                    .noCollision().strength(100.0F).noLootTable());

    static {
        // This runs when the class loads, so the items are queued on ITEMS before register
        // attaches it to the bus.
        ITEMS.registerSimpleBlockItem(BLACK_SMOKER);
        ITEMS.registerSimpleBlockItem(SULFIDE_CHIMNEY);
        ITEMS.registerSimpleBlockItem(MASSIVE_SULFIDE);
        ITEMS.registerSimpleBlockItem(MANGANESE_NODULES);
        ITEMS.registerSimpleBlockItem(COBALT_CRUST);
        ITEMS.registerSimpleBlockItem(METHANE_HYDRATE);
    }

    private SeaFloorBlocks() {
    }

    /** Attaches the sea-floor registers, their creative entries and their game tests to the mod bus. */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(SeaFloorBlocks::creative);
        SeaFloorGameTests.install(modBus);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Every tab other than the core blocks tab is ignored.
        if (event.getTabKey() != CoreCreativeTabs.BLOCKS.getKey()) return;
        // This array sets the order of the entries in the tab. Brine is left out.
        for (DeferredBlock<?> block : new DeferredBlock<?>[] {BLACK_SMOKER, SULFIDE_CHIMNEY, MASSIVE_SULFIDE,
                MANGANESE_NODULES, COBALT_CRUST, METHANE_HYDRATE}) {
            event.accept(block);
        }
    }
}
