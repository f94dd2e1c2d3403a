/*
 * Registers the dish block, its item, its block entity type and its menu type on deferred
 * registers for the mod's namespace, then attaches them to the mod event bus. The constructor also
 * adds listeners that expose the block entity as a power node and as a bus device, put the item in
 * the computers creative tab, and tell DishService when the server has stopped.
 */
package com.melnevex.tech.outernet;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.electricity.ElectricityCapabilities;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Outernet: the Internet Dish block, its item, block entity and menu, and their registration.
 */
@Mod("melnevex_tech")
public final class OuternetContent {

    /**
     * All four registers share one namespace and take effect only once the constructor registers
     * them on the bus.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "melnevex_tech");

    /**
     * Light level is 3 while LIT is true; the block entity sets LIT from the core's online state.
     */
    public static final DeferredBlock<InternetDishBlock> INTERNET_DISH = BLOCKS.registerBlock(
            "internet_dish", InternetDishBlock::new, () -> BlockBehaviour.Properties.of()
                    .strength(3.0F)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(s -> s.getValue(InternetDishBlock.LIT) ? 3 : 0)
    );
    public static final DeferredItem<BlockItem> INTERNET_DISH_ITEM = ITEMS.registerSimpleBlockItem(INTERNET_DISH);

    /**
     * Only the dish block may hold this type; its factory is the block entity's (pos, state)
     * constructor.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<InternetDishBlockEntity>> DISH_ENTITY =
            BLOCK_ENTITIES.register("internet_dish", () -> new BlockEntityType<>(
                    InternetDishBlockEntity::new, INTERNET_DISH.get()));
    /**
     * IMenuTypeExtension.create uses the buffer-reading constructor, so the client reads the
     * opening buffer in the order writeOpening writes it.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<InternetDishMenu>> DISH_MENU =
            MENUS.register("internet_dish", () -> IMenuTypeExtension.create(InternetDishMenu::new));

    public OuternetContent(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        MENUS.register(bus);

        bus.addListener(OuternetContent::capabilities);
        bus.addListener(OuternetContent::creative);
        // ServerStoppedEvent is posted on the game bus, not the mod bus, so this listener goes on
        // NeoForge.EVENT_BUS.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> DishService.stopped());

        DishGameTests.install(bus);
    }

    private static void capabilities(RegisterCapabilitiesEvent event) {
        // Power is taken from below; the dish is a device from every side.
        event.registerBlockEntity(ElectricityCapabilities.NODE, DISH_ENTITY.get(),
                (be, side) -> be.powerTerminal(side));
        // Every side, including null, returns the entity itself as the device.
        event.registerBlockEntity(DeviceCapabilities.DEVICE, DISH_ENTITY.get(), (be, side) -> be);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // The item is added only to the computers tab; every other tab is skipped.
        if (event.getTabKey() != CoreCreativeTabs.COMPUTERS.getKey()) {
            return;
        }
        event.accept(INTERNET_DISH_ITEM);
    }
}
