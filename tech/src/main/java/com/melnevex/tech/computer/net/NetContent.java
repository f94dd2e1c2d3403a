/*
 * Mod entry point that registers the router and exchange blocks, their block items and block
 * entity types, and wires their power capability and creative-tab listing. The static fields build
 * deferred registrations when the class loads; the constructor then attaches the three registers
 * and two listeners to the mod event bus, and only after registration runs can the holders' get()
 * be called. Each block entity type is built in a supplier that calls its block's get(), so it
 * waits until the block exists. Both blocks glow only while their LIT property is true, the router
 * at light level 4 and the exchange at 6.
 */
package com.melnevex.tech.computer.net;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.tech.electricity.ElectricityCapabilities;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the {@link RouterBlock router} and the {@link ExchangeBlock exchange}, their block entities and their
 * {@link ElectricityCapabilities power} capability, and puts them on the computers tab.
 */
@Mod("melnevex_tech")
public final class NetContent {

    /**
     * Blocks.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    /**
     * Items.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    /**
     * Block entities.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");

    /**
     * The router.
     */
    public static final DeferredBlock<RouterBlock> ROUTER = BLOCKS.registerBlock("router",
            RouterBlock::new, () -> BlockBehaviour.Properties.of()
                    .strength(2.5f).requiresCorrectToolForDrops().sound(SoundType.METAL)
                    .lightLevel(state -> state.getValue(RouterBlock.LIT) ? 4 : 0));
    /**
     * Matching item.
     */
    public static final DeferredItem<BlockItem> ROUTER_ITEM = ITEMS.registerSimpleBlockItem(ROUTER);

    /**
     * The exchange.
     */
    public static final DeferredBlock<ExchangeBlock> EXCHANGE = BLOCKS.registerBlock("exchange",
            ExchangeBlock::new, () -> BlockBehaviour.Properties.of()
                    .strength(3.5f).requiresCorrectToolForDrops().sound(SoundType.METAL)
                    .lightLevel(state -> state.getValue(ExchangeBlock.LIT) ? 6 : 0));
    /**
     * Matching item.
     */
    public static final DeferredItem<BlockItem> EXCHANGE_ITEM = ITEMS.registerSimpleBlockItem(EXCHANGE);

    /**
     * The router's block entity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RouterBlockEntity>> ROUTER_ENTITY =
            BLOCK_ENTITIES.register("router", () -> new BlockEntityType<>(RouterBlockEntity::new, ROUTER.get()));

    /**
     * The exchange's block entity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ExchangeBlockEntity>> EXCHANGE_ENTITY =
            BLOCK_ENTITIES.register("exchange", () -> new BlockEntityType<>(ExchangeBlockEntity::new, EXCHANGE.get()));

    /**
     * Hooks the registers and listeners onto the mod bus.
     */
    public NetContent(IEventBus bus) {
        // A register left off the bus never fires, so its holders stay unbound and any later get()
        // on them fails.
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        // Both listeners run on the mod bus passed in to the constructor.
        bus.addListener(NetContent::capabilities);
        bus.addListener(NetContent::creative);
    }

    /**
     * Exposes each device's power terminal per side.
     */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        // The capability lookup receives the side and hands it straight to the block entity, which
        // decides what terminal, if any, that side exposes.
        event.registerBlockEntity(ElectricityCapabilities.NODE, ROUTER_ENTITY.get(), (entity, side) ->
                entity.powerTerminal(side));
        event.registerBlockEntity(ElectricityCapabilities.NODE, EXCHANGE_ENTITY.get(), (entity, side) ->
                entity.powerTerminal(side));
    }

    /**
     * Onto the computers tab.
     */
    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Every other tab's contents event returns here, so the items appear on the computers tab
        // only.
        if (event.getTabKey() != CoreCreativeTabs.COMPUTERS.getKey()) return;
        // Acceptance order sets tab order: router before exchange.
        event.accept(ROUTER_ITEM);
        event.accept(EXCHANGE_ITEM);
    }
}
