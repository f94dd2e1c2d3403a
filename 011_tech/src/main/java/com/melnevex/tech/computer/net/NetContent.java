/*
 * Declares the router and exchange blocks, their block items and their block entity types as
 * deferred holders under the mod id melnevex_tech. Nothing is created when the class loads. The
 * constructor must attach all three registers to the mod bus before any holder's get() can
 * resolve. Each block entity type fetches its block inside its supplier, so it is resolved only
 * when that type is registered. Two bus listeners then expose each entity's powerTerminal as the
 * electricity NODE capability and add both items to the melnevex tab.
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

/** The network registry: the router and exchange blocks, items and block entities, their power
*  capability, and their creative-tab entries. */
@Mod("melnevex_tech")
public final class NetContent {

    /**
     * All three registers share the mod id and stay inert until register(bus) runs in the
     * constructor.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");

    /**
     * The light lambda reads LIT from each state when it is queried, giving level 4 when lit and 0
     * otherwise.
     */
    public static final DeferredBlock<RouterBlock> ROUTER = BLOCKS.registerBlock("router", RouterBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .strength(2.5F)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.METAL)
                    .lightLevel(s -> s.getValue(RouterBlock.LIT) ? 4 : 0));
    public static final DeferredItem<BlockItem> ROUTER_ITEM = ITEMS.registerSimpleBlockItem(ROUTER);

    /**
     * Lit level is 6 here; ExchangeBlockEntity rewrites LIT each tick to match whether it is
     * running.
     */
    public static final DeferredBlock<ExchangeBlock> EXCHANGE = BLOCKS.registerBlock("exchange", ExchangeBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .strength(3.5F)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.METAL)
                    .lightLevel(s -> s.getValue(ExchangeBlock.LIT) ? 6 : 0));
    public static final DeferredItem<BlockItem> EXCHANGE_ITEM = ITEMS.registerSimpleBlockItem(EXCHANGE);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RouterBlockEntity>> ROUTER_ENTITY =
            BLOCK_ENTITIES.register("router",
                    () -> new BlockEntityType<>(RouterBlockEntity::new, ROUTER.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ExchangeBlockEntity>> EXCHANGE_ENTITY =
            BLOCK_ENTITIES.register("exchange",
                    () -> new BlockEntityType<>(ExchangeBlockEntity::new, EXCHANGE.get()));

    /**
     * Called with the mod event bus; registering the deferred registers here is what makes every
     * holder above resolvable later.
     */
    public NetContent(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        bus.addListener(NetContent::capabilities);
        bus.addListener(NetContent::creative);
    }

    private static void capabilities(RegisterCapabilitiesEvent event) {
        // The provider hands the queried side to powerTerminal; for the exchange only DOWN returns
        // a node, and any null means no capability on that side.
        event.registerBlockEntity(ElectricityCapabilities.NODE, ROUTER_ENTITY.get(),
                (blockEntity, side) -> blockEntity.powerTerminal(side));
        event.registerBlockEntity(ElectricityCapabilities.NODE, EXCHANGE_ENTITY.get(),
                (blockEntity, side) -> blockEntity.powerTerminal(side));
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // The event fires once per tab, so any tab whose key differs from the melnevex tab returns
        // without adding items.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) {
            return;
        }
        event.accept(ROUTER_ITEM);
        event.accept(EXCHANGE_ITEM);
    }
}
