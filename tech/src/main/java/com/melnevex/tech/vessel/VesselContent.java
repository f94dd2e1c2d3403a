/*
 * Declares the vessel blocks, their block items, the engine block entity type and the vessel
 * entity type through deferred registers. The constructor attaches those registers and the
 * listeners for creative tabs, network payloads, item capabilities, chunk ticket controllers and
 * train game tests to the mod event bus. The static fields only describe registrations, so every
 * holder's get() is deferred into a supplier or an event handler that runs after the registers
 * have fired. Server-bound packets route to VesselServer handlers and client-bound ones to
 * VesselNet handlers.
 */
package com.melnevex.tech.vessel;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.tech.vessel.train.BogieBlock;
import com.melnevex.tech.vessel.train.TrackBlock;
import com.melnevex.tech.vessel.train.TrainGameTests;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;

/**
 * Registers the vessel blocks, items, block entity and entity, together with their
 * network payloads, capabilities and creative tab entries.
 */
@Mod(value = "melnevex_tech")
public final class VesselContent {
    /**
     * Only the tag key is created here; which blocks belong to it is decided by data, not by this
     * code.
     */
    public static final TagKey<Block> GROUND =
            TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("melnevex_tech", "vessel_ground"));

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister.Entities ENTITIES = DeferredRegister.createEntities("melnevex_tech");

    /**
     * noOcclusion keeps neighbouring faces from being culled behind the helm.
     */
    public static final DeferredBlock<HelmBlock> HELM = BLOCKS.registerBlock("helm", HelmBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0f)
                    .sound(SoundType.WOOD).noOcclusion());
    public static final DeferredItem<BlockItem> HELM_ITEM = ITEMS.registerSimpleBlockItem(HELM);

    /**
     * The light level reads the engine's LIT property, giving 9 while lit and 0 otherwise, so
     * every engine state must carry that property.
     */
    public static final DeferredBlock<EngineBlock> ENGINE = BLOCKS.registerBlock(
            "engine", EngineBlock::new, () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(3.5f).requiresCorrectToolForDrops()
                    .sound(SoundType.METAL)
                    .lightLevel(s -> s.getValue(EngineBlock.LIT) ? 9 : 0));
    public static final DeferredItem<BlockItem> ENGINE_ITEM = ITEMS.registerSimpleBlockItem(ENGINE);
    /**
     * ENGINE.get() sits inside the supplier because block entity types register after blocks;
     * resolving it at class load would fail.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EngineBlockEntity>> ENGINE_ENTITY =
            BLOCK_ENTITIES.register("engine",
                    () -> new BlockEntityType<>(EngineBlockEntity::new, ENGINE.get()));

    /**
     * noCollision lets entities walk through track blocks.
     */
    public static final DeferredBlock<TrackBlock> TRACK = BLOCKS.registerBlock(
            "railroad_track", TrackBlock::new, () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).noCollision().strength(0.8f)
                    .sound(SoundType.METAL));
    public static final DeferredItem<BlockItem> TRACK_ITEM = ITEMS.registerSimpleBlockItem(TRACK);

    public static final DeferredBlock<BogieBlock> BOGIE = BLOCKS.registerBlock(
            "bogie", BogieBlock::new, () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(3.0f).requiresCorrectToolForDrops()
                    .sound(SoundType.METAL).noOcclusion());
    public static final DeferredItem<BlockItem> BOGIE_ITEM = ITEMS.registerSimpleBlockItem(BOGIE);

    /**
     * The 1×1 size is nominal, since culling and rendering use the vessel's reach instead;
     * updateInterval(1) sends position updates every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VesselEntity>> VESSEL =
            ENTITIES.registerEntityType("vessel", VesselEntity::new, MobCategory.MISC,
                    b -> b.sized(1.0f, 1.0f).clientTrackingRange(16).updateInterval(1)
                            .fireImmune());

    public VesselContent(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        ENTITIES.register(bus);
        bus.addListener(VesselContent::creative);
        bus.addListener(VesselContent::payloads);
        bus.addListener(VesselContent::capabilities);
        // The ticket controller registration lets Yard keep plot chunks loaded while a vessel
        // runs.
        bus.addListener((RegisterTicketControllersEvent e) -> Yard.registerTickets(e));
        TrainGameTests.install(bus);
    }

    private static void payloads(RegisterPayloadHandlersEvent event) {
        // Client and server must agree on this protocol version string for these payloads to be
        // accepted.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(VesselBlockPayload.TYPE, VesselBlockPayload.STREAM_CODEC,
                VesselNet::block);
        // Footing travels both ways: VesselServer::footing handles it on the server and
        // VesselNet::footing on the client.
        registrar.playBidirectional(VesselFootingPayload.TYPE, VesselFootingPayload.STREAM_CODEC,
                VesselServer::footing, VesselNet::footing);
        registrar.playToServer(VesselControlPayload.TYPE, VesselControlPayload.STREAM_CODEC,
                VesselServer::control);
        registrar.playToServer(VesselUsePayload.TYPE, VesselUsePayload.STREAM_CODEC,
                VesselServer::use);
    }

    /** The engine's fuel comes in through any face. */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        // The cast relies on ENGINE_ENTITY only ever creating EngineBlockEntity instances, and the
        // wrapper exposes that entity's container slots as an item handler.
        event.registerBlockEntity(Capabilities.Item.BLOCK, ENGINE_ENTITY.get(),
                (blockEntity, side) -> VanillaContainerWrapper.of((EngineBlockEntity) blockEntity));
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // This compares resource keys by reference, so only the logistics tab receives the four
        // items, in this order.
        if (event.getTabKey() != CoreCreativeTabs.LOGISTICS.getKey()) return;
        event.accept(HELM_ITEM.get());
        event.accept(ENGINE_ITEM.get());
        event.accept(TRACK_ITEM.get());
        event.accept(BOGIE_ITEM.get());
    }
}
