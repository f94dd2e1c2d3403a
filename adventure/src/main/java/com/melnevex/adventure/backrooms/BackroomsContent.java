/*
 * Declares the Backrooms blocks and their block items through two deferred registers in the
 * melnevex_adventure namespace. It also offers default-state helpers for code that places these
 * blocks. register attaches both registers and a creative-tab listener to the mod bus, then calls
 * Later.register and BackroomsEvents.register. Holders are suppliers, so get() on any holder, and
 * every helper below, only resolves after registry events have populated them.
 */
package com.melnevex.adventure.backrooms;

import com.melnevex.core.CoreCreativeTabs;

import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Backrooms block set: wallpaper, carpet, subfloor, ceiling tiles, fluorescent panels
 * and the elevator panel, each with its block item.
 */
public final class BackroomsContent {
    /**
     * This must match MelneVexAdventure.MOD_ID, or these blocks and items register under a
     * different namespace.
     */
    public static final String MOD_ID = "melnevex_adventure";

    /**
     * Both registers must be attached to the mod bus by register before registry events fire; the
     * mod constructor does this.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MOD_ID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);

    // --- Walls: wallpaper ---
    public static final DeferredBlock<Block> YELLOW_WALLPAPER = BLOCKS.registerSimpleBlock("yellow_wallpaper",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_YELLOW)
                    .strength(1.2F)
                    .sound(SoundType.WOOL));
    /**
     * registerSimpleBlockItem names the item after its block, so each block and its item share one
     * id.
     */
    public static final DeferredItem<BlockItem> YELLOW_WALLPAPER_ITEM = ITEMS.registerSimpleBlockItem(YELLOW_WALLPAPER);

    public static final DeferredBlock<Block> STAINED_WALLPAPER = BLOCKS.registerSimpleBlock("stained_wallpaper",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_ORANGE) // the stained variant
                    .strength(1.2F)
                    .sound(SoundType.WOOL));
    public static final DeferredItem<BlockItem> STAINED_WALLPAPER_ITEM = ITEMS.registerSimpleBlockItem(STAINED_WALLPAPER);

    // --- Floors: carpet (moist and wet) over a subfloor ---
    public static final DeferredBlock<Block> SUBFLOOR = BLOCKS.registerSimpleBlock("subfloor",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_YELLOW)
                    .strength(1.5F).sound(SoundType.STONE));
    public static final DeferredItem<BlockItem> SUBFLOOR_ITEM = ITEMS.registerSimpleBlockItem(SUBFLOOR);

    /**
     * CarpetBlock::new receives the properties from the supplier; strength 0.1 makes the carpet
     * break almost at once, and ignitedByLava lets nearby lava set it alight.
     */
    public static final DeferredBlock<CarpetBlock> MOIST_CARPET = BLOCKS.registerBlock("moist_carpet",
            CarpetBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_YELLOW)
                    .strength(0.1F).sound(SoundType.WOOL)
                    .ignitedByLava());
    public static final DeferredItem<BlockItem> MOIST_CARPET_ITEM = ITEMS.registerSimpleBlockItem(MOIST_CARPET);

    public static final DeferredBlock<CarpetBlock> WET_CARPET = BLOCKS.registerBlock("wet_carpet",
            CarpetBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_LIGHT_GREEN)
                    .strength(0.1F).sound(SoundType.WOOL)
                    .ignitedByLava());
    public static final DeferredItem<BlockItem> WET_CARPET_ITEM = ITEMS.registerSimpleBlockItem(WET_CARPET);

    // --- Ceiling: off-white tile + the stained twin ---
    public static final DeferredBlock<Block> CEILING_TILE = BLOCKS.registerSimpleBlock("ceiling_tile",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.WOOL)
                    .strength(0.8F).sound(SoundType.STONE));
    public static final DeferredItem<BlockItem> CEILING_TILE_ITEM = ITEMS.registerSimpleBlockItem(CEILING_TILE);

    public static final DeferredBlock<Block> CEILING_TILE_STAINED = BLOCKS.registerSimpleBlock("ceiling_tile_stained",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_GRAY)
                    .strength(0.8F).sound(SoundType.STONE));
    public static final DeferredItem<BlockItem> CEILING_TILE_STAINED_ITEM = ITEMS.registerSimpleBlockItem(CEILING_TILE_STAINED);

    // --- Light: the fluorescent panel and its two failure modes ---
    public static final DeferredBlock<FluorescentBlock> FLUORESCENT_ON = BLOCKS.registerBlock("fluorescent_on",
            FluorescentBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_YELLOW)
                    .strength(0.6F).sound(SoundType.GLASS)
                    .lightLevel(s -> s.getValue(FluorescentBlock.LIT) ? 15 : 0));
    public static final DeferredItem<BlockItem> FLUORESCENT_ON_ITEM = ITEMS.registerSimpleBlockItem(FLUORESCENT_ON);

    /**
     * A plain Block with a fixed light level of 7, whatever its state, since it has no property to
     * toggle.
     */
    public static final DeferredBlock<Block> FLUORESCENT_DIM = BLOCKS.registerSimpleBlock("fluorescent_dim",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_YELLOW)
                    .strength(0.6F).sound(SoundType.GLASS)
                    .lightLevel(s -> 7));
    public static final DeferredItem<BlockItem> FLUORESCENT_DIM_ITEM = ITEMS.registerSimpleBlockItem(FLUORESCENT_DIM);

    /**
     * It sets no lightLevel, so it emits no light, and it uses a metal sound instead of the glass
     * sound of the two lit panels.
     */
    public static final DeferredBlock<Block> FLUORESCENT_OFF = BLOCKS.registerSimpleBlock("fluorescent_off",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK)
                    .strength(0.6F).sound(SoundType.METAL));
    public static final DeferredItem<BlockItem> FLUORESCENT_OFF_ITEM = ITEMS.registerSimpleBlockItem(FLUORESCENT_OFF);

    // --- Wallpaper stairs ---
    public static final DeferredBlock<StairBlock> YELLOW_WALLPAPER_STAIRS = BLOCKS.registerBlock("yellow_wallpaper_stairs",
            props -> new StairBlock(YELLOW_WALLPAPER.get().defaultBlockState(), props),
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_YELLOW)
                    .strength(1.2F)
                    .sound(SoundType.WOOL));
    public static final DeferredItem<BlockItem> YELLOW_WALLPAPER_STAIRS_ITEM = ITEMS.registerSimpleBlockItem(YELLOW_WALLPAPER_STAIRS);

    // --- Landmark: the elevator call panel ---
    public static final DeferredBlock<ElevatorPanelBlock> ELEVATOR_PANEL = BLOCKS.registerBlock("elevator_panel",
            ElevatorPanelBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .strength(3.0F, 6.0F).sound(SoundType.METAL)
                    .lightLevel(s -> 4));
    public static final DeferredItem<BlockItem> ELEVATOR_PANEL_ITEM = ITEMS.registerSimpleBlockItem(ELEVATOR_PANEL);

    private BackroomsContent() {}

    /**
     * Must run during mod construction, so the deferred registers are on the bus before registry
     * events fire.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(BackroomsContent::creative);
        Later.register();
        BackroomsEvents.register();
    }

    /** Adds the Backrooms items to the core blocks tab. */
    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // ResourceKey instances are interned, so the identity check is enough; every tab except
        // the core blocks tab returns early.
        if (event.getTabKey() != CoreCreativeTabs.BLOCKS.getKey()) {
            return;
        }
        // Items show up in the tab in this order, with the walls first and the elevator panel
        // last.
        event.accept(YELLOW_WALLPAPER_ITEM.get());
        event.accept(STAINED_WALLPAPER_ITEM.get());
        event.accept(YELLOW_WALLPAPER_STAIRS_ITEM.get());
        event.accept(SUBFLOOR_ITEM.get());
        event.accept(MOIST_CARPET_ITEM.get());
        event.accept(WET_CARPET_ITEM.get());
        event.accept(CEILING_TILE_ITEM.get());
        event.accept(CEILING_TILE_STAINED_ITEM.get());
        event.accept(FLUORESCENT_ON_ITEM.get());
        event.accept(FLUORESCENT_DIM_ITEM.get());
        event.accept(FLUORESCENT_OFF_ITEM.get());
        event.accept(ELEVATOR_PANEL_ITEM.get());
    }

    // ===== Default-state helpers =====

    public static BlockState wallpaper(boolean stained) {
        // stained=true picks the orange-mapped STAINED_WALLPAPER; false gives YELLOW_WALLPAPER.
        // Every helper returns a default state.
        return (stained ? STAINED_WALLPAPER : YELLOW_WALLPAPER).get().defaultBlockState();
    }

    public static BlockState carpet(boolean wet) {
        // wet=true gives the light-green WET_CARPET; false gives MOIST_CARPET.
        return (wet ? WET_CARPET : MOIST_CARPET).get().defaultBlockState();
    }

    public static BlockState subfloor() {
        return SUBFLOOR.get().defaultBlockState();
    }

    public static BlockState ceiling(boolean stained) {
        // stained=true gives the light-gray CEILING_TILE_STAINED; false gives CEILING_TILE.
        return (stained ? CEILING_TILE_STAINED : CEILING_TILE).get().defaultBlockState();
    }

    public static BlockState fluorescentOn() {
        // Whether LIT starts true depends on FluorescentBlock's default state, so the light of the
        // returned state, 15 or 0, follows that default.
        return FLUORESCENT_ON.get().defaultBlockState();
    }

    public static BlockState fluorescentDim() {
        return FLUORESCENT_DIM.get().defaultBlockState();
    }

    public static BlockState fluorescentOff() {
        return FLUORESCENT_OFF.get().defaultBlockState();
    }

    public static BlockState elevatorPanel() {
        // The elevator panel's default state; any facing or other properties come from
        // ElevatorPanelBlock itself.
        return ELEVATOR_PANEL.get().defaultBlockState();
    }

    public static BlockState stairsFacing(Direction facing) {
        // Only FACING is set; HALF and SHAPE keep the StairBlock defaults (bottom half, straight),
        // so callers wanting upside-down or corner stairs must set those themselves.
        return YELLOW_WALLPAPER_STAIRS.get().defaultBlockState().setValue(StairBlock.FACING, facing);
    }
}
