/*
 * Registers the reality-machine content under the melnevex_tech namespace: four machine blocks
 * with their block items, a frame block, one world-core item per tier, and one block entity type
 * and one menu type for each machine. Static fields only build deferred entries; their suppliers
 * run when the registries fire, so the block entity suppliers can safely call get() on blocks
 * registered earlier. The constructor attaches the four registers to the mod event bus, then hooks
 * capability registration and creative-tab filling, and finally calls ZoneRules.register(). Every
 * machine entity exposes a per-side power terminal and a device view of itself, and only the
 * printer also exposes an item handler.
 */
package com.melnevex.tech.reality;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.electricity.ElectricityCapabilities;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("melnevex_tech")
public final class RealityContent {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(net.minecraft.core.registries.Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<net.minecraft.world.inventory.MenuType<?>> MENUS = DeferredRegister.create(net.minecraft.core.registries.Registries.MENU, "melnevex_tech");

    /**
     * The light function reads AbstractFurnaceBlock.LIT, so the block's state definition must
     * include that property or getValue throws; a lit printer gives light 9 and an unlit one gives
     * 2.
     */
    public static final DeferredBlock<RealityMachineBlock> MATTER_PRINTER = BLOCKS.registerBlock("matter_printer", p -> new RealityMachineBlock(RealityMachineBlock.Kind.PRINTER, p), () -> machine().lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 9 : 2));
    /**
     * The block item takes the block's registry name, and the properties function only adds
     * rarity.
     */
    public static final DeferredItem<net.minecraft.world.item.BlockItem> MATTER_PRINTER_ITEM = ITEMS.registerSimpleBlockItem(MATTER_PRINTER, p -> p.rarity(net.minecraft.world.item.Rarity.UNCOMMON));
    public static final DeferredBlock<RealityMachineBlock> ZONE_PROJECTOR = BLOCKS.registerBlock("zone_projector", p -> new RealityMachineBlock(RealityMachineBlock.Kind.ZONE, p), () -> machine().lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 11 : 2));
    public static final DeferredItem<net.minecraft.world.item.BlockItem> ZONE_PROJECTOR_ITEM = ITEMS.registerSimpleBlockItem(ZONE_PROJECTOR, p -> p.rarity(net.minecraft.world.item.Rarity.UNCOMMON));
    public static final DeferredBlock<RealityMachineBlock> DIMENSION_CREATOR = BLOCKS.registerBlock("dimension_creator", p -> new RealityMachineBlock(RealityMachineBlock.Kind.CREATOR, p), () -> machine().lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 12 : 3));
    public static final DeferredItem<net.minecraft.world.item.BlockItem> DIMENSION_CREATOR_ITEM = ITEMS.registerSimpleBlockItem(DIMENSION_CREATOR, p -> p.rarity(net.minecraft.world.item.Rarity.RARE));
    /**
     * GatewayBlock's states must also carry LIT, because this light function reads it: 13 when lit
     * and 3 when not.
     */
    public static final DeferredBlock<GatewayBlock> GATEWAY = BLOCKS.registerBlock("gateway", GatewayBlock::new, () -> machine().lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 13 : 3));
    public static final DeferredItem<net.minecraft.world.item.BlockItem> GATEWAY_ITEM = ITEMS.registerSimpleBlockItem(GATEWAY, p -> p.rarity(net.minecraft.world.item.Rarity.RARE));

    /**
     * Unlike the machines this skips machine(): it needs no correct tool, has no loot table so
     * breaking it drops nothing, has blast resistance 12 instead of 8, refuses piston pushes, and
     * always emits light 2.
     */
    public static final DeferredBlock<GatewayFrameBlock> GATEWAY_FRAME = BLOCKS.registerBlock("gateway_frame", GatewayFrameBlock::new, () -> net.minecraft.world.level.block.state.BlockBehaviour.Properties.of().strength(4.0F, 12.0F).sound(net.minecraft.world.level.block.SoundType.METAL).noLootTable().pushReaction(net.minecraft.world.level.material.PushReaction.BLOCK).lightLevel(s -> 2));

    /**
     * Builds one item per Tier constant in declaration order, each with id tier.itemId() and a
     * stack size of 1; rarity follows the ordinal, so 0 gives UNCOMMON, 1 and 2 give RARE, and 3
     * or higher gives EPIC.
     */
    public static final java.util.List<DeferredItem<WorldCoreItem>> WORLD_CORES = java.util.Arrays.stream(WorldCoreItem.Tier.values()).map(tier -> ITEMS.registerItem(tier.itemId(), p -> new WorldCoreItem(p, tier), () -> new Item.Properties().stacksTo(1).rarity(tier.ordinal() >= 3 ? net.minecraft.world.item.Rarity.EPIC : tier.ordinal() >= 1 ? net.minecraft.world.item.Rarity.RARE : net.minecraft.world.item.Rarity.UNCOMMON))).toList();

    /**
     * Each type is valid for exactly one block; MATTER_PRINTER.get() sits inside the supplier so
     * it is only resolved during block entity registration.
     */
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, net.minecraft.world.level.block.entity.BlockEntityType<MatterPrinterBlockEntity>> PRINTER_ENTITY = BLOCK_ENTITIES.register("matter_printer", () -> new net.minecraft.world.level.block.entity.BlockEntityType<>(MatterPrinterBlockEntity::new, MATTER_PRINTER.get()));
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, net.minecraft.world.level.block.entity.BlockEntityType<ZoneProjectorBlockEntity>> ZONE_ENTITY = BLOCK_ENTITIES.register("zone_projector", () -> new net.minecraft.world.level.block.entity.BlockEntityType<>(ZoneProjectorBlockEntity::new, ZONE_PROJECTOR.get()));
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, net.minecraft.world.level.block.entity.BlockEntityType<GatewayBlockEntity>> GATEWAY_ENTITY = BLOCK_ENTITIES.register("gateway", () -> new net.minecraft.world.level.block.entity.BlockEntityType<>(GatewayBlockEntity::new, GATEWAY.get()));
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, net.minecraft.world.level.block.entity.BlockEntityType<DimensionCreatorBlockEntity>> CREATOR_ENTITY = BLOCK_ENTITIES.register("dimension_creator", () -> new net.minecraft.world.level.block.entity.BlockEntityType<>(DimensionCreatorBlockEntity::new, DIMENSION_CREATOR.get()));
    /**
     * On the client IMenuTypeExtension.create calls the buffer-reading MatterPrinterMenu
     * constructor, so the server must write the block position when it opens the menu.
     */
    public static final DeferredHolder<net.minecraft.world.inventory.MenuType<?>, net.minecraft.world.inventory.MenuType<MatterPrinterMenu>> PRINTER_MENU = MENUS.register("matter_printer", () -> IMenuTypeExtension.create(MatterPrinterMenu::new));
    public static final DeferredHolder<net.minecraft.world.inventory.MenuType<?>, net.minecraft.world.inventory.MenuType<ZoneProjectorMenu>> ZONE_MENU = MENUS.register("zone_projector", () -> IMenuTypeExtension.create(ZoneProjectorMenu::new));
    public static final DeferredHolder<net.minecraft.world.inventory.MenuType<?>, net.minecraft.world.inventory.MenuType<GatewayMenu>> GATEWAY_MENU = MENUS.register("gateway", () -> IMenuTypeExtension.create(GatewayMenu::new));
    public static final DeferredHolder<net.minecraft.world.inventory.MenuType<?>, net.minecraft.world.inventory.MenuType<DimensionCreatorMenu>> CREATOR_MENU = MENUS.register("dimension_creator", () -> IMenuTypeExtension.create(DimensionCreatorMenu::new));

    /**
     * Shared by the four machines: hardness 4, blast resistance 8, drops only when mined with the
     * correct tool, metal sound; each caller adds its own light level.
     */
    private static net.minecraft.world.level.block.state.BlockBehaviour.Properties machine() {
        return net.minecraft.world.level.block.state.BlockBehaviour.Properties.of().strength(4.0F, 8.0F).requiresCorrectToolForDrops().sound(net.minecraft.world.level.block.SoundType.METAL);
    }

    /**
     * The registers must be attached to the bus before registry events fire, or the deferred
     * entries are never created.
     */
    public RealityContent(net.neoforged.bus.api.IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        MENUS.register(bus);
        bus.addListener(RealityContent::capabilities);
        bus.addListener(RealityContent::creative);
        ZoneRules.register();
    }

    /**
     * The side argument is passed through to items and powerTerminal, so each face can expose a
     * different handler, while DEVICE returns the block entity itself whatever the side.
     */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.Item.BLOCK, PRINTER_ENTITY.get(), (be, side) -> be.items(side));
        event.registerBlockEntity(ElectricityCapabilities.NODE, PRINTER_ENTITY.get(), (be, side) -> be.powerTerminal(side));
        event.registerBlockEntity(DeviceCapabilities.DEVICE, PRINTER_ENTITY.get(), (be, side) -> be);
        event.registerBlockEntity(ElectricityCapabilities.NODE, ZONE_ENTITY.get(), (be, side) -> be.powerTerminal(side));
        event.registerBlockEntity(DeviceCapabilities.DEVICE, ZONE_ENTITY.get(), (be, side) -> be);
        event.registerBlockEntity(ElectricityCapabilities.NODE, CREATOR_ENTITY.get(), (be, side) -> be.powerTerminal(side));
        event.registerBlockEntity(DeviceCapabilities.DEVICE, CREATOR_ENTITY.get(), (be, side) -> be);
        event.registerBlockEntity(ElectricityCapabilities.NODE, GATEWAY_ENTITY.get(), (be, side) -> be.powerTerminal(side));
        event.registerBlockEntity(DeviceCapabilities.DEVICE, GATEWAY_ENTITY.get(), (be, side) -> be);
    }

    /**
     * Adds entries only to the MELNEVEX tab and returns early for every other tab; the order is
     * the four machines, then the cores in tier order, and the frame is never added.
     */
    private static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
        event.accept(MATTER_PRINTER_ITEM);
        event.accept(ZONE_PROJECTOR_ITEM);
        event.accept(DIMENSION_CREATOR_ITEM);
        event.accept(GATEWAY_ITEM);
        // Casting to CreativeModeTab.Output makes the method reference resolve against Output's
        // accept, so each DeferredItem core is added as one entry.
        WORLD_CORES.forEach(((CreativeModeTab.Output) event)::accept);
    }
}
