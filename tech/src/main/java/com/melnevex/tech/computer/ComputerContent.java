/*
 * Registers the computer blocks, items, disk data component, terminal block entity and terminal
 * menu, and wires them to the mod event bus when NeoForge builds the mod with that bus. The block
 * entity type and the menu factory read the static holders lazily, so they resolve only after the
 * registers have run. Two payload channels carry desktop traffic: input bytes go from client to
 * server, where their sequence is recorded in DesktopViewers and the bytes are handed to the
 * menu's host. Sync chunks go from server to client and are fed into the menu's DesktopModel. The
 * terminal also exposes an electricity node capability for each side.
 */
package com.melnevex.tech.computer;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.tech.computer.bus.DataCableBlock;
import com.melnevex.tech.computer.bus.NetworkEvents;
import com.melnevex.tech.computer.bus.NetworkProbeItem;
import com.melnevex.tech.computer.client.DesktopModel;
import com.melnevex.tech.electricity.ElectricityCapabilities;

import net.minecraft.core.component.DataComponentType;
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
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Computer content: the terminal, storage media, network probe and data cable. */
@Mod("melnevex_tech")
public final class ComputerContent {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "melnevex_tech");

    /**
     * The light function is evaluated for each block state: an ONLINE state gives light level 5
     * and any other state gives 0.
     */
    public static final DeferredBlock<TerminalBlock> TERMINAL =
            BLOCKS.registerBlock("terminal", TerminalBlock::new, () -> BlockBehaviour.Properties.of()
                    .strength(2.5f)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.METAL)
                    // Powered on = lit (a dim screen glow).
                    .lightLevel(state -> state.getValue(TerminalBlock.ONLINE) ? 5 : 0));
    public static final DeferredItem<BlockItem> TERMINAL_ITEM = ITEMS.registerSimpleBlockItem(TERMINAL);

    // Persistent floppy/disk filesystem.
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<DiskFilesystem>>
            DISK_FS = COMPONENTS.registerComponentType("disk_fs", b -> b
            .persistent(DiskFilesystem.CODEC)
            .networkSynchronized(DiskFilesystem.STREAM_CODEC));

    /**
     * The ints 4000 and 64000 go to StorageMediaItem as given, and stacksTo(1) keeps every medium
     * in a stack of its own.
     */
    public static final DeferredItem<StorageMediaItem> FLOPPY_DISK =
            ITEMS.registerItem("floppy_disk", p -> new StorageMediaItem(p, "Floppy", 4000),
                    () -> new Item.Properties().stacksTo(1));
    public static final DeferredItem<StorageMediaItem> HARD_DISK =
            ITEMS.registerItem("hard_disk", p -> new StorageMediaItem(p, "Hard disk", 64000),
                    () -> new Item.Properties().stacksTo(1));

    // The inspection device.
    public static final DeferredItem<NetworkProbeItem> NETWORK_PROBE =
            ITEMS.registerItem("network_probe", NetworkProbeItem::new,
                    () -> new Item.Properties().stacksTo(1));

    /**
     * DataCableBlock is built with 1 as its first argument, and noOcclusion stops the cable from
     * hiding the faces of neighbouring blocks.
     */
    public static final DeferredBlock<DataCableBlock> DATA_CABLE_1 = BLOCKS.registerBlock("data_cable_1",
            p -> new DataCableBlock(1, p), () -> BlockBehaviour.Properties.of()
                    .strength(0.5f).sound(SoundType.WOOL).noOcclusion());
    public static final DeferredItem<BlockItem> DATA_CABLE_1_ITEM = ITEMS.registerSimpleBlockItem(DATA_CABLE_1);

    /**
     * TERMINAL.get() sits inside the supplier, so it runs only when the block entity register
     * fires, which happens after the terminal block exists.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TerminalBlockEntity>>
            TERMINAL_ENTITY = BLOCK_ENTITIES.register("terminal",
            () -> new BlockEntityType<>(TerminalBlockEntity::new, TERMINAL.get()));

    /**
     * The factory refers to TERMINAL_MENU itself, which works because the lambda runs only when a
     * menu is opened, long after registration. The buffer carries the extra open data that
     * TerminalMenu reads.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<TerminalMenu>> TERMINAL_MENU =
            MENUS.register("terminal", () -> IMenuTypeExtension.create(
                    (id, inv, buf) -> new TerminalMenu(ComputerContent.TERMINAL_MENU.get(), id, inv, buf)));

    /**
     * The registers are attached before the listeners. NetworkEvents.register() takes no bus, so
     * it is not tied to this mod bus.
     */
    public ComputerContent(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        COMPONENTS.register(bus);
        BLOCK_ENTITIES.register(bus);
        MENUS.register(bus);
        bus.addListener(ComputerContent::capabilities);
        bus.addListener(ComputerContent::payloads);
        bus.addListener(ComputerContent::creative);
        NetworkEvents.register();
    }

    /**
     * Each capability query for a side is answered by the block entity's powerTerminal(side).
     */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(ElectricityCapabilities.NODE, TERMINAL_ENTITY.get(),
                (be, side) -> be.powerTerminal(side));
    }

    private static void payloads(RegisterPayloadHandlersEvent event) {
        // "3" is the payload protocol version, and NeoForge compares it between client and server
        // when they connect.
        PayloadRegistrar registrar = event.registrar("3");
        registrar.playToServer(ComputerInputPayload.TYPE, ComputerInputPayload.STREAM_CODEC,
                (payload, ctx) -> {
                    // The packet is dropped unless the player's open menu is a TerminalMenu with
                    // the same container id. This means input meant for a menu that was closed and
                    // reopened is discarded.
                    if (!(ctx.player().containerMenu instanceof TerminalMenu menu)
                            || menu.containerId != payload.containerId()) {
                        return;
                    }
                    // Record the input's sequence so the next sync can acknowledge it.
                    if (menu.host() != null && menu.stillValid(ctx.player())) {
                        // The sequence is recorded before the input is applied. Packets that are
                        // neither key nor char packets yield 0, and received ignores that value.
                        DesktopViewers.received(ctx.player().getUUID(), menu.containerId,
                                ComputerInput.sequence(payload.data()));
                        menu.host().input(ctx.player(), payload.data());
                    }
                });
        registrar.playToClient(ComputerSyncPayload.TYPE, ComputerSyncPayload.STREAM_CODEC,
                (payload, ctx) -> {
                    // The client applies the same container-id match, so a chunk that arrives
                    // after the menu has changed is dropped.
                    if (!(ctx.player().containerMenu instanceof TerminalMenu menu)
                            || menu.containerId != payload.containerId()) {
                        return;
                    }
                    // clientModel is given DesktopModel::new as the way to build the model, and
                    // each chunk goes to accept together with its more flag.
                    menu.<DesktopModel>clientModel(DesktopModel::new).accept(payload.data(), payload.more());
                });
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // ResourceKey instances are interned, so comparing by identity is enough to pick out this
        // mod's tab.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) {
            return;
        }
        // Items appear in the tab in the order they are accepted here.
        event.accept(TERMINAL_ITEM);
        event.accept(FLOPPY_DISK);
        event.accept(HARD_DISK);
        event.accept(DATA_CABLE_1_ITEM);
        event.accept(NETWORK_PROBE);
    }
}
