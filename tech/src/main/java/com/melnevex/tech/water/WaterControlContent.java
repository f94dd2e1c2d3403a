/*
 * Sets up the mod's deferred registers for blocks, items and block entity types. It declares five
 * water-control blocks, each with a block item, plus one plain item, and ties each block entity
 * type to its single block. The mod loader builds the class with the mod event bus. The
 * constructor attaches the three registers, adds listeners for capability registration and
 * creative tab filling, and installs the game tests. Block entity type suppliers call the block
 * holders' get(), so they resolve the block only when the type is built during registration.
 */
package com.melnevex.tech.water;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.tech.computer.bus.DeviceCapabilities;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the water-control blocks, their items, block entities, capabilities and creative tab entries. */
@Mod("melnevex_tech")
public final class WaterControlContent {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(
            Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");

    /**
     * noOcclusion marks the block as not hiding its neighbours' faces. The pump, siphon end and
     * gauge use it too.
     */
    public static final DeferredBlock<SluiceGateBlock> SLUICE_GATE = BLOCKS.registerBlock("sluice_gate",
            SluiceGateBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.5f).sound(SoundType.WOOD)
                    .noOcclusion());
    public static final DeferredItem<BlockItem> SLUICE_GATE_ITEM = ITEMS.registerSimpleBlockItem(SLUICE_GATE);

    public static final DeferredBlock<PitcherPumpBlock> PITCHER_PUMP = BLOCKS.registerBlock("pitcher_pump",
            PitcherPumpBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(2.5f).sound(SoundType.METAL)
                    .noOcclusion());
    public static final DeferredItem<BlockItem> PITCHER_PUMP_ITEM = ITEMS.registerSimpleBlockItem(PITCHER_PUMP);

    public static final DeferredBlock<SiphonEndBlock> SIPHON_END = BLOCKS.registerBlock("siphon_end",
            SiphonEndBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(1.0f).sound(SoundType.METAL)
                    .noOcclusion());
    public static final DeferredItem<BlockItem> SIPHON_END_ITEM = ITEMS.registerSimpleBlockItem(SIPHON_END);

    /**
     * A plain item with no block or block entity, though it still goes into the creative tab
     * below.
     */
    public static final DeferredItem<Item> SIPHON_HOSE = ITEMS.registerSimpleItem("siphon_hose");

    /**
     * Unlike the other four blocks, the outlet omits noOcclusion.
     */
    public static final DeferredBlock<WaterOutletBlock> WATER_OUTLET = BLOCKS.registerBlock("water_outlet",
            WaterOutletBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(2.5f).sound(SoundType.COPPER));
    public static final DeferredItem<BlockItem> WATER_OUTLET_ITEM = ITEMS.registerSimpleBlockItem(WATER_OUTLET);

    public static final DeferredBlock<WaterGaugeBlock> WATER_GAUGE = BLOCKS.registerBlock("water_level_gauge",
            WaterGaugeBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(1.5f).sound(SoundType.WOOD)
                    .noOcclusion());
    public static final DeferredItem<BlockItem> WATER_GAUGE_ITEM = ITEMS.registerSimpleBlockItem(WATER_GAUGE);

    /**
     * Each block entity type lists exactly one valid block, the matching holder above.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SluiceGateBlockEntity>> SLUICE_GATE_ENTITY =
            BLOCK_ENTITIES.register("sluice_gate", () -> new BlockEntityType<>(SluiceGateBlockEntity::new,
                    SLUICE_GATE.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PitcherPumpBlockEntity>> PITCHER_PUMP_ENTITY =
            BLOCK_ENTITIES.register("pitcher_pump", () -> new BlockEntityType<>(PitcherPumpBlockEntity::new,
                    PITCHER_PUMP.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SiphonEndBlockEntity>> SIPHON_END_ENTITY =
            BLOCK_ENTITIES.register("siphon_end", () -> new BlockEntityType<>(SiphonEndBlockEntity::new,
                    SIPHON_END.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WaterOutletBlockEntity>> WATER_OUTLET_ENTITY =
            BLOCK_ENTITIES.register("water_outlet", () -> new BlockEntityType<>(WaterOutletBlockEntity::new,
                    WATER_OUTLET.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WaterGaugeBlockEntity>> WATER_GAUGE_ENTITY =
            BLOCK_ENTITIES.register("water_level_gauge", () -> new BlockEntityType<>(WaterGaugeBlockEntity::new,
                    WATER_GAUGE.get()));

    /**
     * Registers must be attached to the bus here, before registration events fire, or their
     * holders never fill.
     */
    public WaterControlContent(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        bus.addListener(WaterControlContent::capabilities);
        bus.addListener(WaterControlContent::creative);
        WaterControlGameTests.install(bus);
    }

    private static void capabilities(RegisterCapabilitiesEvent event) {
        // The outlet exposes a per-side fluid handler through tank(side). The pump and siphon end
        // register no capabilities here.
        event.registerBlockEntity(Capabilities.Fluid.BLOCK, WATER_OUTLET_ENTITY.get(),
                (be, side) -> ((WaterOutletBlockEntity) be).tank(side));
        // Gate, outlet and gauge answer as bus devices on every side, because the provider ignores
        // side. Each cast holds because the provider is registered for that entity type only.
        event.registerBlockEntity(DeviceCapabilities.DEVICE, SLUICE_GATE_ENTITY.get(),
                (be, side) -> (SluiceGateBlockEntity) be);
        event.registerBlockEntity(DeviceCapabilities.DEVICE, WATER_OUTLET_ENTITY.get(),
                (be, side) -> (WaterOutletBlockEntity) be);
        event.registerBlockEntity(DeviceCapabilities.DEVICE, WATER_GAUGE_ENTITY.get(),
                (be, side) -> (WaterGaugeBlockEntity) be);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Items go only into the core LOGISTICS tab, and every other tab is skipped.
        if (event.getTabKey() != CoreCreativeTabs.LOGISTICS.getKey()) {
            return;
        }
        event.accept(SLUICE_GATE_ITEM.get());
        event.accept(PITCHER_PUMP_ITEM.get());
        event.accept(SIPHON_END_ITEM.get());
        event.accept(SIPHON_HOSE.get());
        event.accept(WATER_OUTLET_ITEM.get());
        event.accept(WATER_GAUGE_ITEM.get());
    }
}
