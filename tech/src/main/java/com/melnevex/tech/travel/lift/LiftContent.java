/*
 * Declares every block, item, block entity, menu and entity type of the lift system as deferred
 * registry entries, then hooks the registers and two event listeners onto the mod bus when the mod
 * is constructed. Registry entries are only holders until the bus fires registration, so cross
 * references such as block entity types naming their blocks are resolved inside suppliers. The
 * capability and creative tab listeners run later and read the filled holders. carItem maps each
 * lift kind to the item that places it, reaching into two sibling content classes for two of the
 * kinds.
 */
package com.melnevex.tech.travel.lift;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.electricity.ElectricityCapabilities;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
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
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;

/** Entry point for the Travel lift layer. */
@Mod("melnevex_tech")
public final class LiftContent {
    /**
     * All registers share the mod id so every object lands in the melnevex_tech namespace; each
     * must be attached to the mod bus in the constructor or its entries never register.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(
            Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU,
            "melnevex_tech");
    public static final DeferredRegister.Entities ENTITIES = DeferredRegister.createEntities("melnevex_tech");

    /**
     * Wooden parts share map colour, sound and lava flammability; only the strength value varies,
     * and it sets both hardness and blast resistance.
     */
    private static BlockBehaviour.Properties wood(final float strength) {
        return BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(strength)
                .sound(SoundType.WOOD).ignitedByLava();
    }

    /**
     * Steel parts need the proper tool, so breaking one by hand or with the wrong tool drops
     * nothing.
     */
    private static BlockBehaviour.Properties steel(final float strength) {
        return BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(strength)
                .requiresCorrectToolForDrops().sound(SoundType.METAL);
    }

    /**
     * Pulley and headframe are the same block class; the boolean is true for the wooden pulley and
     * false for the steel headframe, and both share HEAD_ENTITY.
     */
    public static final DeferredBlock<LiftHeadBlock> PULLEY = BLOCKS.registerBlock("pulley",
            p -> new LiftHeadBlock(true, p), () -> wood(2.0F));
    public static final DeferredItem<BlockItem> PULLEY_ITEM = ITEMS.registerSimpleBlockItem(PULLEY);

    public static final DeferredBlock<CrankBlock> CRANK = BLOCKS.registerBlock("crank", CrankBlock::new,
            () -> wood(1.5F));
    public static final DeferredItem<BlockItem> CRANK_ITEM = ITEMS.registerSimpleBlockItem(CRANK);

    public static final DeferredBlock<LiftBrakeBlock> BRAKE = BLOCKS.registerBlock("lift_brake",
            LiftBrakeBlock::new, () -> wood(1.5F));
    public static final DeferredItem<BlockItem> BRAKE_ITEM = ITEMS.registerSimpleBlockItem(BRAKE);

    public static final DeferredBlock<CounterweightBlock> COUNTERWEIGHT = BLOCKS.registerBlock(
            "counterweight_box", CounterweightBlock::new, () -> wood(2.5F));
    public static final DeferredItem<BlockItem> COUNTERWEIGHT_ITEM =
            ITEMS.registerSimpleBlockItem(COUNTERWEIGHT);

    public static final DeferredBlock<LiftHeadBlock> HEADFRAME = BLOCKS.registerBlock("headframe",
            p -> new LiftHeadBlock(false, p), () -> steel(3.5F));
    public static final DeferredItem<BlockItem> HEADFRAME_ITEM = ITEMS.registerSimpleBlockItem(HEADFRAME);

    /**
     * Electric winch and steam winder share WinchBlock and differ only in Kind, but each gets its
     * own block entity type below.
     */
    public static final DeferredBlock<WinchBlock> ELECTRIC_WINCH = BLOCKS.registerBlock("electric_winch",
            p -> new WinchBlock(WinchBlock.Kind.ELECTRIC, p), () -> steel(3.5F));
    public static final DeferredItem<BlockItem> ELECTRIC_WINCH_ITEM =
            ITEMS.registerSimpleBlockItem(ELECTRIC_WINCH);

    public static final DeferredBlock<WinchBlock> STEAM_WINDER = BLOCKS.registerBlock("steam_winder",
            p -> new WinchBlock(WinchBlock.Kind.STEAM, p), () -> steel(3.5F));
    public static final DeferredItem<BlockItem> STEAM_WINDER_ITEM =
            ITEMS.registerSimpleBlockItem(STEAM_WINDER);

    public static final DeferredBlock<LandingBlock> LANDING = BLOCKS.registerBlock("lift_landing",
            LandingBlock::new, () -> steel(2.5F));
    public static final DeferredItem<BlockItem> LANDING_ITEM = ITEMS.registerSimpleBlockItem(LANDING);

    /**
     * Car parts have no collision, do not block light, break instantly and drop nothing; no item
     * is registered for them, so they cannot be held or placed from the inventory.
     */
    public static final DeferredBlock<LiftCarPartBlock> CAR_PART = BLOCKS.registerBlock("lift_car_part",
            LiftCarPartBlock::new, () -> BlockBehaviour.Properties.of().noCollision()
                    .noOcclusion().noLootTable().instabreak());

    /**
     * Car items take their registry names from LiftKind.id(); platforms stack to 16 while cages
     * and skips stack to 1.
     */
    public static final DeferredItem<LiftCarItem> PLATFORM_ITEM = ITEMS.registerItem(
            LiftKind.PLATFORM.id(), p -> new LiftCarItem(LiftKind.PLATFORM, p),
            p -> p.stacksTo(16));
    public static final DeferredItem<LiftCarItem> CAGE_ITEM = ITEMS.registerItem(
            LiftKind.CAGE.id(), p -> new LiftCarItem(LiftKind.CAGE, p),
            p -> p.stacksTo(1));
    public static final DeferredItem<LiftCarItem> SKIP_ITEM = ITEMS.registerItem(
            LiftKind.SKIP.id(), p -> new LiftCarItem(LiftKind.SKIP, p),
            p -> p.stacksTo(1));

    /**
     * The car hitbox is one block wide and 0.1875 (three sixteenths of a block) tall; an update
     * interval of 1 sends position updates every tick, and clients track the car within 10 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LiftCar>> LIFT_CAR =
            ENTITIES.registerEntityType("lift_car", LiftCar::new,
                    MobCategory.MISC,
                    b -> b.sized(1.0F, 0.1875F).clientTrackingRange(10).updateInterval(1));

    /**
     * Blocks are fetched inside the supplier because their holders are only bound after block
     * registration; calling get() during class initialisation would fail. The one type serves both
     * pulley and headframe.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LiftHeadBlockEntity>> HEAD_ENTITY =
            BLOCK_ENTITIES.register("lift_head", () -> new BlockEntityType<>(LiftHeadBlockEntity::new,
                    PULLEY.get(), HEADFRAME.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CounterweightBlockEntity>>
            COUNTERWEIGHT_ENTITY = BLOCK_ENTITIES.register("counterweight_box",
                    () -> new BlockEntityType<>(CounterweightBlockEntity::new, COUNTERWEIGHT.get()));
    /**
     * Registered under the electric_winch name and valid only on that block; the steam winder uses
     * its own type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WinchBlockEntity>>
            WINCH_ENTITY = BLOCK_ENTITIES.register("electric_winch",
                    () -> new BlockEntityType<>(WinchBlockEntity::new, ELECTRIC_WINCH.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SteamWinderBlockEntity>>
            STEAM_WINDER_ENTITY = BLOCK_ENTITIES.register("steam_winder",
                    () -> new BlockEntityType<>(SteamWinderBlockEntity::new, STEAM_WINDER.get()));

    /**
     * IMenuTypeExtension.create takes a factory that also receives the opening packet buffer, so
     * the server can send extra data when the menu opens.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<LiftMenu>> LIFT_MENU =
            MENUS.register("lift", () -> IMenuTypeExtension.create(LiftMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<LiftStoreMenu>> STORE_MENU =
            MENUS.register("lift_store", () -> IMenuTypeExtension.create(LiftStoreMenu::new));

    /**
     * Each register must be attached here, before the registration events fire. The listeners are
     * added to the mod bus, not the game event bus.
     */
    public LiftContent(final IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        MENUS.register(bus);
        ENTITIES.register(bus);
        bus.addListener(LiftContent::capabilities);
        bus.addListener(LiftContent::creative);
        LiftGameTests.install(bus);
    }

    /**
     * The switch expression over the enum has no default, so a new LiftKind fails to compile until
     * a case is added here. The BALANCE and BELL items are registered in other content classes.
     */
    public static Item carItem(final LiftKind kind) {
        return switch (kind) {
            case PLATFORM -> PLATFORM_ITEM.get();
            case CAGE -> CAGE_ITEM.get();
            case SKIP -> SKIP_ITEM.get();
            case BALANCE -> com.melnevex.tech.travel.waterlift.BalanceContent.CAR_ITEM.get();
            case BELL -> com.melnevex.tech.travel.bell.BellContent.BELL_ITEM.get();
        };
    }

    /**
     * Counterweight and electric node providers ignore the side, while the steam winder passes the
     * side to fluids so its answer can differ per face. For the car providers, returning null
     * means cars that are not skips offer no item capability.
     */
    private static void capabilities(final RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.Item.BLOCK, COUNTERWEIGHT_ENTITY.get(),
                (be, side) -> be.handler());
        event.registerBlockEntity(ElectricityCapabilities.NODE, WINCH_ENTITY.get(),
                (be, side) -> be.node());
        // Both winch types return themselves as a bus device, so each block entity class must be
        // that device type.
        event.registerBlockEntity(DeviceCapabilities.DEVICE, WINCH_ENTITY.get(),
                (be, side) -> be);
        event.registerBlockEntity(Capabilities.Fluid.BLOCK, STEAM_WINDER_ENTITY.get(),
                (be, side) -> be.fluids(side));
        event.registerBlockEntity(DeviceCapabilities.DEVICE, STEAM_WINDER_ENTITY.get(),
                (be, side) -> be);
        // Only skips expose their cargo to automation.
        event.registerEntity(Capabilities.Item.ENTITY_AUTOMATION, LIFT_CAR.get(),
                (car, side) -> car.kind() == LiftKind.SKIP
                        ? VanillaContainerWrapper.of(car.cargo())
                        : null);
        // Skips also expose their cargo as a plain entity item container.
        event.registerEntity(Capabilities.Item.ENTITY, LIFT_CAR.get(),
                (car, context) -> car.kind() == LiftKind.SKIP
                        ? VanillaContainerWrapper.of(car.cargo())
                        : null);
    }

    /**
     * Any other tab returns at once. Items appear in the tab in accept order; the balance car and
     * bell items are not added here, and the car part has no item.
     */
    private static void creative(final BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
        event.accept(PULLEY_ITEM);
        event.accept(CRANK_ITEM);
        event.accept(BRAKE_ITEM);
        event.accept(COUNTERWEIGHT_ITEM);
        event.accept(PLATFORM_ITEM);
        event.accept(HEADFRAME_ITEM);
        event.accept(ELECTRIC_WINCH_ITEM);
        event.accept(STEAM_WINDER_ITEM);
        event.accept(CAGE_ITEM);
        event.accept(SKIP_ITEM);
        event.accept(LANDING_ITEM);
    }
}
