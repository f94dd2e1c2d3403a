/*
 * Registers the electricity blocks, items, block entities, menus and item data components through
 * deferred registers, and attaches listeners to both the mod bus and the game bus. The wire-gauge
 * payload handler steps the held copper wire stack's gauge by one tier, with two weak per-player
 * maps that filter repeats and limit how often it can act. The item-use handler runs after the
 * clicked block has had its turn. Rubber insulates bare wire, a dye recolors insulated wire, and a
 * copper wire stack places a wire at the stack's gauge tier.
 */
package com.melnevex.tech.electricity;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.CoreItems;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.mojang.serialization.Codec;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/// Registers the electricity content (coal generator, copper wire, battery bank)
/// and the handlers that place, insulate, recolor and gauge wire.
@Mod("melnevex_tech")
public final class ElectricityContent {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(
            Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU,
            "melnevex_tech");

    public static final DeferredRegister.DataComponents COMPONENTS = DeferredRegister.createDataComponents(
            Registries.DATA_COMPONENT_TYPE, "melnevex_tech");

    /**
     * The generator gives light level 7 while its LIT property is true and 0 otherwise.
     */
    public static final DeferredBlock<CoalGeneratorBlock> COAL_GENERATOR = BLOCKS.registerBlock("coal_generator",
            CoalGeneratorBlock::new, () -> BlockBehaviour.Properties.of()
                    .strength(3.5F).requiresCorrectToolForDrops().sound(SoundType.METAL)
                    .lightLevel(s -> s.getValue(CoalGeneratorBlock.LIT) ? 7 : 0));
    public static final DeferredItem<BlockItem> COAL_GENERATOR_ITEM = ITEMS.registerSimpleBlockItem(COAL_GENERATOR);

    /**
     * noOcclusion keeps the thin wire model from hiding the faces of neighbouring blocks.
     */
    public static final DeferredBlock<CopperWireBlock> COPPER_WIRE = BLOCKS.registerBlock("copper_wire",
            CopperWireBlock::new, () -> BlockBehaviour.Properties.of()
                    .strength(0.4F).sound(SoundType.COPPER).noOcclusion());

    /**
     * The supplier runs at registration time, after blocks exist, so COAL_GENERATOR.get()
     * resolves; this type is valid only on the coal generator block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CoalGeneratorBlockEntity>> GENERATOR_ENTITY =
            BLOCK_ENTITIES.register("coal_generator", () -> new BlockEntityType<>(CoalGeneratorBlockEntity::new,
                    COAL_GENERATOR.get()));
    /**
     * IMenuTypeExtension.create builds a menu type whose constructor also receives a buffer of
     * extra opening data on the client.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<CoalGeneratorMenu>> GENERATOR_MENU = MENUS.register(
            "coal_generator", () -> IMenuTypeExtension.create(CoalGeneratorMenu::new));

    /// Gauge tier (1-4) of a copper wire stack; placed wire defaults to tier 1.
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> WIRE_GAUGE =
            COMPONENTS.registerComponentType("wire_gauge", builder -> builder
                    .persistent(Codec.intRange(1, 4))
                    .networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * Item-stack energy value stored as a long, saved with the stack and synced to clients as a
     * var-long.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Long>> STORED_ENERGY =
            COMPONENTS.registerComponentType("stored_energy", builder -> builder
                    .persistent(Codec.LONG)
                    .networkSynchronized(ByteBufCodecs.VAR_LONG));

    public static final DeferredBlock<BatteryBankBlock> BATTERY_BANK_1 = BLOCKS.registerBlock("battery_bank_1",
            BatteryBankBlock::new, () -> BlockBehaviour.Properties.of()
                    .strength(3.5F).requiresCorrectToolForDrops().sound(SoundType.METAL));
    /**
     * The block is read inside the item factory, so it is only looked up once the item is created;
     * useBlockDescriptionPrefix gives the item the block's translation key.
     */
    public static final DeferredItem<BatteryBankItem> BATTERY_BANK_1_ITEM =
            ITEMS.registerItem("battery_bank_1", p -> new BatteryBankItem(BATTERY_BANK_1.get(), p),
                    () -> new Item.Properties().useBlockDescriptionPrefix());

    /**
     * This block entity type is tied only to the tier-1 battery bank block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BatteryBankBlockEntity>> BATTERY_BANK_ENTITY =
            BLOCK_ENTITIES.register("battery_bank", () -> new BlockEntityType<>(
                    BatteryBankBlockEntity::new, BATTERY_BANK_1.get()));
    public static final DeferredHolder<MenuType<?>, MenuType<BatteryBankMenu>> BATTERY_BANK_MENU = MENUS.register(
            "battery_bank", () -> IMenuTypeExtension.create(BatteryBankMenu::new));

    /**
     * Each deferred register must be attached to the mod bus here, before registry events fire, or
     * its entries never register; the listeners after that are split between mod-bus setup events
     * and game-bus runtime events.
     */
    public ElectricityContent(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        MENUS.register(bus);
        COMPONENTS.register(bus);
        bus.addListener(ElectricityContent::capabilities);
        bus.addListener(ElectricityContent::payloads);
        bus.addListener(ElectricityContent::creative);
        NeoForge.EVENT_BUS.addListener(ElectricityContent::placeWire);
        NeoForge.EVENT_BUS.addListener(CopperWireChunkRefresh::onChunkLoad);
        NeoForge.EVENT_BUS.addListener(CopperWireChunkRefresh::onServerTick);
        NeoForge.EVENT_BUS.addListener(CopperWireChunkRefresh::onServerStopped);
    }

    private static void capabilities(RegisterCapabilitiesEvent event) {
        // The provider ignores the side and returns the block entity itself, so every face exposes
        // the same node.
        event.registerBlockEntity(ElectricityCapabilities.NODE, GENERATOR_ENTITY.get(), (be, side) -> be);
        event.registerBlockEntity(ElectricityCapabilities.NODE, BATTERY_BANK_ENTITY.get(), (be, side) -> be);
        // Battery banks also expose themselves as computer bus devices
        event.registerBlockEntity(DeviceCapabilities.DEVICE, BATTERY_BANK_ENTITY.get(), (be, side) -> be);
    }

    private static void payloads(RegisterPayloadHandlersEvent event) {
        // Server-bound handler under protocol version "1"; it acts on the sender's main-hand
        // stack.
        event.registrar("1").playToServer(WireGaugePayload.TYPE, WireGaugePayload.STREAM_CODEC,
                (payload, context) -> {
                    Player player = context.player();
                    ItemStack stack = player.getMainHandItem();
                    // Only the core copper wire item reacts, and only to a direction of exactly +1
                    // or -1; anything else is ignored without touching the per-player state.
                    if (!stack.is(CoreItems.COPPER_WIRE.get()) || Math.abs(payload.direction()) != 1) return;
                    // Drop replayed or out-of-order payloads and allow at most
                    // one gauge step every 2 ticks per player
                    int last = LAST_SEQUENCE.getOrDefault(player, Integer.MIN_VALUE);
                    // The default of -0x40000000 lets a player's first request pass the 2-tick
                    // check without overflow: at tickCount 0, 0 - (-1073741824) = 1073741824. A
                    // default of Integer.MIN_VALUE would wrap to a negative difference.
                    int lastTick = LAST_ACTION_TICK.getOrDefault(player, -0x40000000);
                    // Sequences must strictly increase per player, so a repeated or older sequence
                    // is dropped, as is any request arriving within 2 ticks of the last accepted
                    // one.
                    if (payload.sequence() <= last || player.tickCount - lastTick < 2) return;
                    // Both maps are updated only after every check passes, so a rejected payload
                    // does not advance the sequence or the cooldown.
                    LAST_SEQUENCE.put(player, payload.sequence());
                    LAST_ACTION_TICK.put(player, player.tickCount);
                    // A stack without the component counts as tier 1. Stepping is clamped to 1-4:
                    // tier 4 with +1 stays 4, and tier 1 with -1 stays 1.
                    int gauge = stack.getOrDefault(WIRE_GAUGE.get(), 1);
                    int selected = Math.clamp(gauge + payload.direction(), 1, 4);
                    stack.set(WIRE_GAUGE.get(), selected);
                    // Marks the inventory changed so the modified stack component gets saved and
                    // synced.
                    player.getInventory().setChanged();
                    player.sendOverlayMessage(Component.translatable("message.melnevex_tech.wire_gauge",
                            selected, WireGauge.fromTier(selected).capacityMilliamps));
                });
    }

    // Per-player state for the wire-gauge payload; weak keys let departed
    // players' entries vanish.
    private static final Map<Player, Integer> LAST_SEQUENCE = new WeakHashMap<>();
    private static final Map<Player, Integer> LAST_ACTION_TICK = new WeakHashMap<>();

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Only the tab whose key matches CoreCreativeTabs.MELNEVEX receives the generator and
        // battery bank items.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
        event.accept(COAL_GENERATOR_ITEM);
        event.accept(BATTERY_BANK_1_ITEM);
    }

    private static void placeWire(UseItemOnBlockEvent event) {
        // Runs only in the ITEM_AFTER_BLOCK phase, once the clicked block's own use handling has
        // passed the interaction on.
        if (event.getUsePhase() != UseItemOnBlockEvent.UsePhase.ITEM_AFTER_BLOCK) return;
        BlockState clickedState = event.getLevel().getBlockState(event.getPos());
        // Rubber is matched by its registry id melnevex_core:rubber rather than by an item
        // reference.
        if (clickedState.is(COPPER_WIRE.get()) && BuiltInRegistries.ITEM.getKey(event.getItemStack().getItem())
                .equals(Identifier.fromNamespaceAndPath("melnevex_core", "rubber"))) {
            // Rubber on already insulated wire reaches the return below without cancelling, so
            // normal item use continues.
            if (!clickedState.getValue(CopperWireBlock.INSULATED)) {
                // With no player the permission check is skipped; a player who may not use the
                // item here leaves the event untouched.
                if (event.getPlayer() != null && !event.getPlayer().mayUseItemAt(
                        event.getPos(), event.getFace(), event.getItemStack())) return;
                // Only the server changes the block and consumes the item, but both sides cancel
                // with SUCCESS so client and server agree on the outcome.
                if (!event.getLevel().isClientSide()) {
                    event.getLevel().setBlockAndUpdate(event.getPos(),
                            clickedState.setValue(CopperWireBlock.INSULATED, true));
                    if (event.getPlayer() == null || !event.getPlayer().isCreative()) event.getItemStack().shrink(1);
                }
                event.cancelWithResult(InteractionResult.SUCCESS);
            }
            return;
        }
        // Recolor: any dye repaints insulated wire (matching dye is a
        // no-op)
        var dye = event.getItemStack().get(DataComponents.DYE);
        // A dye on bare wire, or a dye matching the wire's current color, returns without
        // cancelling and changes nothing.
        if (dye != null && clickedState.is(COPPER_WIRE.get())) {
            if (!clickedState.getValue(CopperWireBlock.INSULATED)) return;
            if (clickedState.getValue(CopperWireBlock.COLOR) == dye) return;
            if (event.getPlayer() != null && !event.getPlayer().mayUseItemAt(
                    event.getPos(), event.getFace(), event.getItemStack())) return;
            if (!event.getLevel().isClientSide()) {
                event.getLevel().setBlockAndUpdate(event.getPos(),
                        clickedState.setValue(CopperWireBlock.COLOR, dye));
                if (event.getPlayer() == null || !event.getPlayer().isCreative()) event.getItemStack().shrink(1);
                // schedule a wire tick after the color change
                event.getLevel().scheduleTick(event.getPos(), COPPER_WIRE.get(), 1);
            }
            event.cancelWithResult(InteractionResult.SUCCESS);
            return;
        }
        // Any other item that is not the core copper wire is left to normal handling.
        if (!event.getItemStack().is(CoreItems.COPPER_WIRE.get())) return;
        // BlockPlaceContext may move the target to the neighbouring position when the clicked
        // block cannot be replaced, so target is read from the context, not from the event
        // position.
        BlockPlaceContext context = new BlockPlaceContext(event.getUseOnContext());
        Level level = event.getLevel();
        BlockPos target = context.getClickedPos();
        // The stack's gauge component picks the placed wire's tier
        BlockState placement = COPPER_WIRE.get().defaultBlockState()
                .setValue(CopperWireBlock.GAUGE, event.getItemStack().getOrDefault(WIRE_GAUGE.get(), 1));
        // If placement is impossible, outside the world border, unable to survive at the target,
        // or not permitted for the player, the event stays uncancelled.
        if (!context.canPlace() || !level.getWorldBorder().isWithinBounds(target)
                || !placement.canSurvive(level, target)
                || (event.getPlayer() != null && !event.getPlayer().mayUseItemAt(
                        target, context.getClickedFace(), event.getItemStack()))) {
            return;
        }
        if (!level.isClientSide()) {
            // When setBlock fails, the handler returns before consuming the item or cancelling the
            // event.
            if (!level.setBlock(target, placement, Block.UPDATE_ALL_IMMEDIATE)) return;
            if (event.getPlayer() == null || !event.getPlayer().isCreative()) event.getItemStack().shrink(1);
            // Invalidates capability caches at the target so lookups there see the newly placed
            // wire.
            level.invalidateCapabilities(target);
        }
        // Cancelling with SUCCESS stops further use handling for this click on both sides.
        event.cancelWithResult(InteractionResult.SUCCESS);
    }
}
