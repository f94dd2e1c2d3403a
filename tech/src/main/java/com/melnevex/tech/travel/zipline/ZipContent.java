/*
 * Declares the zipline's registry entries in four deferred registers under "melnevex_tech": the
 * anchor blocks and their items per tier, one shared anchor block-entity type, the trolley item
 * and the trolley entity. The constructor attaches each register to the mod bus, hooks the
 * creative-tab listener and installs the game tests. The block-entity type is built from
 * ANCHORS.blockArray(), so each anchor tier registered there uses ZipAnchorBlockEntity.
 */
package com.melnevex.tech.travel.zipline;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierFamily;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Zipline content: the anchors per tier, the trolley item and the trolley
 * entity that rides the wire.
 */
@Mod("melnevex_tech")
public final class ZipContent {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister.Entities ENTITIES = DeferredRegister.createEntities("melnevex_tech");

    /** One anchor block per tier: wood for T1, copper for T2. */
    public static final TierFamily<ZipTier, ZipAnchorBlock> ANCHORS = TierFamily
            .builder(Identifier.fromNamespaceAndPath("melnevex_tech", "zip_anchor"), ZipTier.TABLE)
            .register(BLOCKS, ITEMS, Tier.T1, Tier.T1, ZipAnchorBlock::new,
                    () -> BlockBehaviour.Properties.of()
                            .mapColor(MapColor.WOOD).strength(2f).sound(SoundType.WOOD).ignitedByLava())
            .register(BLOCKS, ITEMS, Tier.T2, Tier.T2, ZipAnchorBlock::new,
                    () -> BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_ORANGE).strength(3f).requiresCorrectToolForDrops()
                            .sound(SoundType.COPPER))
            .build();

    /**
     * The supplier runs at registration time, after ANCHORS has been built, and lists every anchor
     * block as valid for this one type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ZipAnchorBlockEntity>> ANCHOR_ENTITY =
            BLOCK_ENTITIES.register("zip_anchor", () -> new BlockEntityType<>(
                    ZipAnchorBlockEntity::new, ANCHORS.blockArray()));

    /**
     * Trolleys do not stack; each item is a single trolley.
     */
    public static final DeferredItem<ZipTrolleyItem> TROLLEY_ITEM =
            ITEMS.registerItem("zip_trolley", ZipTrolleyItem::new, p -> p.stacksTo(1));

    /**
     * A small 0.4 × 0.3 hitbox, tracked within range 10 and updated every tick, which keeps its
     * motion along the wire current on clients.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ZipTrolley>> TROLLEY =
            ENTITIES.registerEntityType("zip_trolley", ZipTrolley::new, MobCategory.MISC,
                    b -> b.sized(0.4f, 0.3f).clientTrackingRange(10).updateInterval(1));

    public ZipContent(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        ENTITIES.register(bus);
        bus.addListener(ZipContent::creative);
        // Game tests are installed on the same bus as the registers.
        ZipGameTests.install(bus);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Only the logistics tab receives zipline items.
        if (event.getTabKey() != CoreCreativeTabs.LOGISTICS.getKey()) {
            return;
        }
        for (Tier tier : ANCHORS.tiers()) {
            // Adds one anchor item per tier in ANCHORS' tier order; orElseThrow fails if a tier
            // has no item.
            event.accept(ANCHORS.item(tier).orElseThrow().get());
        }
        event.accept(TROLLEY_ITEM.get());
    }
}
