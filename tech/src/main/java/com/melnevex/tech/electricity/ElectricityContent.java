/*
 * Registers the electricity blocks, items, block entities, menus and item data components on the
 * mod bus when the mod is constructed, and hooks the listeners that use them. The constructor also
 * gives PoweredBlocks a check that counts a block entity as powered when it exposes the NODE
 * capability on its up side. Capability registration exposes the generator and battery bank
 * entities as electricity nodes, and the battery bank also as a bus device and an energy handler.
 * A server-bound payload steps the held copper wire's gauge. A use-item-on-block listener
 * insulates, dyes or places copper wire. Level unload and server stop clear the per-level state in
 * ElectricityRuntime and ControlNetworks.
 */
package com.melnevex.tech.electricity;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.CoreItems;
import com.melnevex.core.energy.PoweredBlocks;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.electricity.control.ControlNetworks;
import com.mojang.serialization.Codec;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("melnevex_tech")
public final class ElectricityContent {
    /**
     * Entries added to these registers are only created once the registers are attached to the bus
     * in the constructor, so the holders below must not be resolved before registration.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS =
        DeferredRegister.create(Registries.MENU, "melnevex_tech");
    public static final DeferredRegister.DataComponents COMPONENTS =
        DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "melnevex_tech");

    /**
     * The light level follows the LIT property, so the generator glows at level 7 while lit and at
     * 0 otherwise.
     */
    public static final DeferredBlock<CoalGeneratorBlock> COAL_GENERATOR =
        BLOCKS.registerBlock("coal_generator", CoalGeneratorBlock::new, () -> BlockBehaviour.Properties.of()
            .strength(3.5F)
            .requiresCorrectToolForDrops()
            .sound(SoundType.METAL)
            .lightLevel(state -> state.getValue(CoalGeneratorBlock.LIT) ? 7 : 0));
    public static final DeferredItem<BlockItem> COAL_GENERATOR_ITEM = ITEMS.registerSimpleBlockItem(COAL_GENERATOR);
    /**
     * noOcclusion keeps the thin wire from hiding the faces of neighbouring blocks.
     */
    public static final DeferredBlock<CopperWireBlock> COPPER_WIRE =
        BLOCKS.registerBlock("copper_wire", CopperWireBlock::new, () -> BlockBehaviour.Properties.of()
            .strength(0.4F).sound(SoundType.COPPER).noOcclusion());
    /**
     * The type is bound only to the coal generator block, so this entity exists only at that
     * block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CoalGeneratorBlockEntity>> GENERATOR_ENTITY =
        BLOCK_ENTITIES.register("coal_generator", () -> new BlockEntityType<>(
            CoalGeneratorBlockEntity::new, COAL_GENERATOR.get()));
    /**
     * IMenuTypeExtension.create gives the menu factory the extra data buffer sent when the server
     * opens the menu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<CoalGeneratorMenu>> GENERATOR_MENU =
        MENUS.register("coal_generator", () -> IMenuTypeExtension.create(CoalGeneratorMenu::new));

    /**
     * The gauge is a tier from 1 to 4. The persistent codec rejects other values when loading, and
     * stacks without the component are read as tier 1 below.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> WIRE_GAUGE =
        COMPONENTS.registerComponentType("wire_gauge", builder -> builder
            .persistent(Codec.intRange(1, 4))
            .networkSynchronized(ByteBufCodecs.VAR_INT));
    /**
     * Saves an energy amount on an item stack as a long and syncs it to clients as a var-long.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Long>> STORED_ENERGY =
        COMPONENTS.registerComponentType("stored_energy", builder -> builder
            .persistent(Codec.LONG)
            .networkSynchronized(ByteBufCodecs.VAR_LONG));
    public static final DeferredBlock<BatteryBankBlock> BATTERY_BANK_1 =
        BLOCKS.registerBlock("battery_bank_1", BatteryBankBlock::new, () -> BlockBehaviour.Properties.of()
            .strength(3.5F).requiresCorrectToolForDrops().sound(SoundType.METAL));
    /**
     * useBlockDescriptionPrefix makes the item use the block's translation key for its name.
     */
    public static final DeferredItem<BatteryBankItem> BATTERY_BANK_1_ITEM =
        ITEMS.registerItem("battery_bank_1", p -> new BatteryBankItem(BATTERY_BANK_1.get(), p),
            () -> new Item.Properties().useBlockDescriptionPrefix());
    /**
     * Registered under the name battery_bank but bound only to the BATTERY_BANK_1 block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BatteryBankBlockEntity>> BATTERY_BANK_ENTITY =
        BLOCK_ENTITIES.register("battery_bank", () -> new BlockEntityType<>(
            BatteryBankBlockEntity::new, BATTERY_BANK_1.get()));
    public static final DeferredHolder<MenuType<?>, MenuType<BatteryBankMenu>> BATTERY_BANK_MENU =
        MENUS.register("battery_bank", () -> IMenuTypeExtension.create(BatteryBankMenu::new));
    /**
     * Highest gauge-change sequence number accepted from each player. Weak keys let entries go
     * once the player object is no longer referenced.
     */
    private static final Map<Player, Integer> LAST_SEQUENCE = new WeakHashMap<>();
    // Tick of each player's last accepted gauge change.
    private static final Map<Player, Integer> LAST_ACTION_TICK = new WeakHashMap<>();

    /**
     * The powered-block check is installed before any registration, and it probes only
     * Direction.UP, so a node exposed only on other sides does not count.
     */
    public ElectricityContent(IEventBus bus) {
        PoweredBlocks.register((level, be) -> level.getCapability(
            ElectricityCapabilities.NODE, be.getBlockPos(), be.getBlockState(), be, Direction.UP) != null);
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        MENUS.register(bus);
        COMPONENTS.register(bus);
        bus.addListener(ElectricityContent::capabilities);
        bus.addListener(ElectricityContent::payloads);
        bus.addListener(ElectricityContent::creative);
        // Block-use, level and server events are fired on the game bus, while the capability,
        // payload and creative-tab listeners above go on the mod bus.
        NeoForge.EVENT_BUS.addListener(ElectricityContent::placeWire);
        // Client levels are ignored. Only a server level's cached electricity and control-network
        // state is dropped.
        NeoForge.EVENT_BUS.addListener((LevelEvent.Unload e) -> {
            if (e.getLevel() instanceof ServerLevel server) {
                ElectricityRuntime.forget(server);
                ControlNetworks.forget(server);
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            ElectricityRuntime.forgetAll();
            ControlNetworks.forgetAll();
        });
    }
    /**
     * The NODE and DEVICE providers return the block entity itself for every side. The battery
     * bank's energy capability goes through a BatteryBankEnergy adapter instead.
     */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(ElectricityCapabilities.NODE, GENERATOR_ENTITY.get(), (be, side) -> be);
        event.registerBlockEntity(ElectricityCapabilities.NODE, BATTERY_BANK_ENTITY.get(), (be, side) -> be);
        event.registerBlockEntity(DeviceCapabilities.DEVICE,
            BATTERY_BANK_ENTITY.get(), (be, side) -> (Device) be);
        event.registerBlockEntity(Capabilities.Energy.BLOCK, BATTERY_BANK_ENTITY.get(),
            (be, side) -> BatteryBankEnergy.of(be));
    }

    /**
     * Registers the gauge payload under network version 1, to be handled on the server for the
     * sending player.
     */
    private static void payloads(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToServer(WireGaugePayload.TYPE, WireGaugePayload.STREAM_CODEC, (payload, context) -> {
            var player = context.player();
            ItemStack stack = player.getMainHandItem();
            // Acts only when the main hand holds the core copper wire and the direction is exactly
            // +1 or -1.
            if (!stack.is(CoreItems.COPPER_WIRE.get()) || Math.abs(payload.direction()) != 1) return;
            // Ignore stale or repeated sequence numbers and changes less than
            // two ticks after the previous one, so each step moves one tier.
            int previous = LAST_SEQUENCE.getOrDefault(player, Integer.MIN_VALUE);
            // The default of Integer.MIN_VALUE / 2 keeps the subtraction below from overflowing.
            // For example, at tick 100 the difference is 100 + 1073741824, which passes the
            // two-tick check on a player's first change.
            int previousTick = LAST_ACTION_TICK.getOrDefault(player, Integer.MIN_VALUE / 2);
            if (payload.sequence() <= previous || player.tickCount - previousTick < 2) return;
            // Sequence and tick are recorded once a change is accepted, even when clamping leaves
            // the gauge unchanged.
            LAST_SEQUENCE.put(player, payload.sequence());
            LAST_ACTION_TICK.put(player, player.tickCount);
            int gauge = stack.getOrDefault(WIRE_GAUGE.get(), 1);
            // For example, gauge 4 with +1 stays 4 and gauge 1 with -1 stays 1, while gauge 2 with
            // +1 becomes 3.
            int selected = Math.clamp(gauge + payload.direction(), 1, 4);
            stack.set(WIRE_GAUGE.get(), selected);
            // Marks the inventory changed so the edited stack is synced back to the client.
            player.getInventory().setChanged();
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.wire_gauge",
                selected, WireGauge.fromTier(selected).capacityMilliamps));
        });
    }
    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Only the core POWER tab receives these items.
        if (event.getTabKey() != CoreCreativeTabs.POWER.getKey()) return;
        event.accept(COAL_GENERATOR_ITEM);
        event.accept(BATTERY_BANK_1_ITEM);
    }
    private static void placeWire(UseItemOnBlockEvent event) {
        // Runs only in the ITEM_AFTER_BLOCK phase, after the clicked block has had its own use
        // handling.
        if (event.getUsePhase() != UseItemOnBlockEvent.UsePhase.ITEM_AFTER_BLOCK) return;
        BlockState clickedState = event.getLevel().getBlockState(event.getPos());
        // Right-clicking an exposed wire with rubber insulates it; success
        // cancels the rest of the interaction.
        if (clickedState.is(COPPER_WIRE) && BuiltInRegistries.ITEM.getKey(
                event.getItemStack().getItem()).equals(Identifier.fromNamespaceAndPath(
                    "melnevex_core", "rubber"))) {
            if (!clickedState.getValue(CopperWireBlock.INSULATED)) {
                // With no player there is no permission check, and the item is always consumed.
                if (event.getPlayer() != null && !event.getPlayer().mayUseItemAt(event.getPos(), event.getFace(), event.getItemStack())) return;
                // Only the server changes the block and shrinks the stack, but both sides cancel
                // with SUCCESS so the click is consumed on each.
                if (!event.getLevel().isClientSide()) {
                    event.getLevel().setBlockAndUpdate(event.getPos(), clickedState.setValue(CopperWireBlock.INSULATED, true));
                    if (event.getPlayer() == null || !event.getPlayer().isCreative()) event.getItemStack().shrink(1);
                }
                event.cancelWithResult(InteractionResult.SUCCESS);
            }
            return;
        }
        // Insulated wire is recoloured in place with a dye.
        var dye = event.getItemStack().get(DataComponents.DYE);
        if (dye != null && clickedState.is(COPPER_WIRE)) {
            var color = clickedState.getValue(CopperWireBlock.COLOR);
            // Exposed wire, or a dye of the wire's current colour, returns without cancelling, so
            // normal item handling goes on.
            if (!clickedState.getValue(CopperWireBlock.INSULATED) || color == dye) return;
            if (event.getPlayer() != null && !event.getPlayer().mayUseItemAt(event.getPos(), event.getFace(), event.getItemStack())) return;
            if (!event.getLevel().isClientSide()) {
                event.getLevel().setBlockAndUpdate(event.getPos(), clickedState.setValue(CopperWireBlock.COLOR, dye));
                if (event.getPlayer() == null || !event.getPlayer().isCreative()) event.getItemStack().shrink(1);
                event.getLevel().scheduleTick(event.getPos(), COPPER_WIRE.get(), 1);
            }
            event.cancelWithResult(InteractionResult.SUCCESS);
            return;
        }
        // Placement applies only to the core copper wire item.
        if (!event.getItemStack().is(CoreItems.COPPER_WIRE.get())) return;
        // BlockPlaceContext moves the target to the neighbouring position when the clicked block
        // cannot be replaced.
        var context = new BlockPlaceContext(event.getUseOnContext());
        var level = event.getLevel();
        var pos = context.getClickedPos();
        // The placed wire takes its GAUGE from the stack's gauge, or tier 1 if the stack has none.
        var state = COPPER_WIRE.get().defaultBlockState().setValue(CopperWireBlock.GAUGE,
            event.getItemStack().getOrDefault(WIRE_GAUGE.get(), 1));
        // Placement needs a replaceable target inside the world border, where the wire can survive
        // and the player may use the item.
        if (context.canPlace() && level.getWorldBorder().isWithinBounds(pos) && state.canSurvive(level, pos)
            && (event.getPlayer() == null || event.getPlayer().mayUseItemAt(pos, context.getClickedFace(), event.getItemStack()))) {
            if (!level.isClientSide()) {
                // If setBlock fails, the stack is left untouched and the event is not cancelled.
                if (!level.setBlock(pos, state, Block.UPDATE_ALL_IMMEDIATE)) return;
                if (event.getPlayer() == null || !event.getPlayer().isCreative()) event.getItemStack().shrink(1);
                // Invalidates cached capability lookups at this position so they see the new wire.
                level.invalidateCapabilities(pos);
            }
            // Cancelling with SUCCESS stops the item's own use and any vanilla placement.
            event.cancelWithResult(InteractionResult.SUCCESS);
        }
    }

}
