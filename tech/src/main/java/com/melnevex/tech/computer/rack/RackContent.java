/*
 * Declares the rack and console content: the server rack and console blocks with their block
 * items, the valve chassis and vacuum tube items, two block entity types and two menu types, each
 * held in a deferred register. The constructor hands the four registers to the mod event bus, and
 * only after that can the holders be resolved with get(). It also adds two listeners: one attaches
 * power-terminal and device capabilities to the rack and console entities, the other places the
 * four items in the computers creative tab.
 */
package com.melnevex.tech.computer.rack;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.tech.computer.TerminalMenu;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.electricity.ElectricityCapabilities;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registrations for the server rack, the console, the valve chassis item and the
 * vacuum tube, together with their block entities, menus, capabilities and
 * creative tab entries.
 */
@Mod("melnevex_tech")
public final class RackContent {

  /**
   * Each deferred register only records its entries here; nothing is created until the register is
   * attached to the mod bus in the constructor.
   */
  public static final DeferredRegister.Blocks BLOCKS =
      DeferredRegister.createBlocks("melnevex_tech");
  public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
  public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
      DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
  public static final DeferredRegister<MenuType<?>> MENUS =
      DeferredRegister.create(Registries.MENU, "melnevex_tech");

  /**
   * The light level is worked out per block state, so a rack lights as its bay property changes,
   * with no block entity code involved.
   */
  public static final DeferredBlock<ServerRackBlock> SERVER_RACK =
      BLOCKS.registerBlock(
          "server_rack",
          ServerRackBlock::new,
          () -> BlockBehaviour.Properties.of()
              .strength(3.0F)
              .requiresCorrectToolForDrops()
              .sound(SoundType.METAL)
              .noOcclusion()
              // Lit while the bay state is ON.
              .lightLevel(s -> s.getValue(ServerRackBlock.BAY) == ServerRackBlock.Bay.ON ? 6 : 0));
  public static final DeferredItem<BlockItem> SERVER_RACK_ITEM =
      ITEMS.registerSimpleBlockItem(SERVER_RACK);

  public static final DeferredBlock<ConsoleBlock> CONSOLE =
      BLOCKS.registerBlock(
          "console",
          ConsoleBlock::new,
          () -> BlockBehaviour.Properties.of()
              .strength(2.5F)
              .requiresCorrectToolForDrops()
              .sound(SoundType.METAL)
              // The screen is self-lit.
              .lightLevel(s -> 4));
  public static final DeferredItem<BlockItem> CONSOLE_ITEM =
      ITEMS.registerSimpleBlockItem(CONSOLE);

  /**
   * stacksTo(1) keeps each chassis a single item in any inventory slot.
   */
  public static final DeferredItem<ChassisItem> VALVE_CHASSIS =
      ITEMS.registerItem(
          "valve_chassis",
          p -> ChassisItem.builtIn(p, 4, 500_000, 32_000, 32_768, 8_000L, 4_000L),
          () -> new Item.Properties().stacksTo(1));

  public static final DeferredItem<Item> VACUUM_TUBE = ITEMS.registerSimpleItem("vacuum_tube");

  /**
   * The supplier calls SERVER_RACK.get(), so it must not run before the block exists; it runs
   * during registration, after blocks are registered.
   */
  public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ServerRackBlockEntity>>
      RACK_ENTITY =
          BLOCK_ENTITIES.register(
              "server_rack",
              () -> new BlockEntityType<>(
                  ServerRackBlockEntity::new, SERVER_RACK.get()));

  /**
   * ConsoleBlockEntity::new fits the factory because its constructor takes a position and a block
   * state and passes this type, fetched through CONSOLE_ENTITY, to its superclass.
   */
  public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ConsoleBlockEntity>>
      CONSOLE_ENTITY =
          BLOCK_ENTITIES.register(
              "console",
              () -> new BlockEntityType<>(ConsoleBlockEntity::new, CONSOLE.get()));

  /**
   * IMenuTypeExtension.create gives the menu constructor the extra buffer the opening side writes,
   * so the client can build the menu from that data.
   */
  public static final DeferredHolder<MenuType<?>, MenuType<ServerRackMenu>> RACK_MENU =
      MENUS.register(
          "server_rack", () -> IMenuTypeExtension.create(ServerRackMenu::new));

  /** The console's terminal menu, opened on the client from the buffer the server
   *  writes. */
  public static final DeferredHolder<MenuType<?>, MenuType<TerminalMenu>> CONSOLE_MENU =
      MENUS.register(
          "console",
          () -> IMenuTypeExtension.create(
              (id, inv, buf) -> new TerminalMenu(RackContent.CONSOLE_MENU.get(), id, inv, buf)));

  /**
   * If any of these four register calls is missing, get() on that register's holders fails when it
   * is first reached.
   */
  public RackContent(IEventBus modEventBus) {
    BLOCKS.register(modEventBus);
    ITEMS.register(modEventBus);
    BLOCK_ENTITIES.register(modEventBus);
    MENUS.register(modEventBus);

    // Both listeners are added to the mod bus, where the capability and creative tab events are
    // posted.
    modEventBus.addListener(RackContent::capabilities);
    modEventBus.addListener(RackContent::creative);
  }

  /**
   * Providers receive the queried side, possibly null; the console's powerTerminal returns null
   * for a null side and for every face but the back, so it is reachable from one face only.
   */
  private static void capabilities(RegisterCapabilitiesEvent event) {
    // The rack decides per side whether it offers a power terminal.
    event.registerBlockEntity(
        ElectricityCapabilities.NODE,
        RACK_ENTITY.get(),
        (be, side) -> be.powerTerminal(side));
    // The device bus ignores the side: any side opens it.
    event.registerBlockEntity(
        DeviceCapabilities.DEVICE, RACK_ENTITY.get(), (be, side) -> be.device);
    // The console offers its power terminal only on the face opposite its front.
    event.registerBlockEntity(
        ElectricityCapabilities.NODE,
        CONSOLE_ENTITY.get(),
        (be, side) -> be.powerTerminal(side));
  }

  /**
   * Any tab other than the computers tab returns at once; for that tab the accept order below sets
   * the item order: rack, chassis, console, tube.
   */
  private static void creative(BuildCreativeModeTabContentsEvent event) {
    if (event.getTabKey() != CoreCreativeTabs.COMPUTERS.getKey()) return;
    event.accept(SERVER_RACK_ITEM);
    event.accept(VALVE_CHASSIS);
    event.accept(CONSOLE_ITEM);
    event.accept(VACUUM_TUBE);
  }
}
