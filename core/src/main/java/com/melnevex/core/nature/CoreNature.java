/*
 * Mod entry point that declares the rubber tree blocks, their block items, and the latex, rubber,
 * bark and pulp items through deferred registers. The constructor receives the mod bus, attaches
 * both registers and the creative-tab listener to it, and then lets RubberWood and BarkAndPulp add
 * their own listeners. Static fields initialise in textual order, so BLOCKS and ITEMS must stay
 * above the entries that use them, and the block items must stay below their blocks.
 */
package com.melnevex.core.nature;

import com.melnevex.core.CoreCreativeTabs;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.sounds.AmbientLeavesBlockSoundPlayer;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("melnevex_core")
public final class CoreNature {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_core");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_core");

    public static final DeferredBlock<RubberLogBlock> RUBBER_LOG = BLOCKS.registerBlock("rubber_log", RubberLogBlock::new,
            () -> BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD));

    /**
     * Random ticks drive the leaves' decay checks, and noOcclusion lets neighbouring faces render
     * through them.
     */
    public static final DeferredBlock<LeavesBlock> RUBBER_LEAVES = BLOCKS.registerBlock("rubber_leaves",
            properties -> new LeavesBlock(AmbientLeavesBlockSoundPlayer.noAmbientSound(), properties),
            () -> BlockBehaviour.Properties.of().strength(0.2F).randomTicks().noOcclusion().sound(SoundType.GRASS));

    /**
     * This is only a key into the configured-feature registry, so a melnevex_core rubber_tree
     * feature has to exist in data for saplings to grow.
     */
    private static final ResourceKey<ConfiguredFeature<?, ?>> RUBBER_TREE =
            ResourceKey.create(Registries.CONFIGURED_FEATURE, Identifier.fromNamespaceAndPath("melnevex_core", "rubber_tree"));
    private static final TreeGrower RUBBER_GROWER = new TreeGrower("melnevex_rubber", WeightedList.of(RUBBER_TREE),
            WeightedList.of(), WeightedList.of(), RUBBER_TREE);

    /**
     * Saplings need random ticks to grow, and noCollision with instabreak lets players walk
     * through them and break them instantly.
     */
    public static final DeferredBlock<SaplingBlock> RUBBER_SAPLING = BLOCKS.registerBlock("rubber_sapling",
            properties -> new SaplingBlock(RUBBER_GROWER, properties),
            () -> BlockBehaviour.Properties.of().noCollision().randomTicks().instabreak().sound(SoundType.GRASS));

    /**
     * Each block item wraps its DeferredBlock holder and takes the block's registry name.
     */
    public static final DeferredItem<BlockItem> RUBBER_LOG_ITEM = ITEMS.registerSimpleBlockItem(RUBBER_LOG);
    public static final DeferredItem<BlockItem> RUBBER_LEAVES_ITEM = ITEMS.registerSimpleBlockItem(RUBBER_LEAVES);
    public static final DeferredItem<BlockItem> RUBBER_SAPLING_ITEM = ITEMS.registerSimpleBlockItem(RUBBER_SAPLING);

    public static final DeferredItem<Item> RAW_LATEX = ITEMS.registerSimpleItem("raw_latex");
    public static final DeferredItem<Item> RUBBER = ITEMS.registerSimpleItem("rubber");

    public static final DeferredItem<Item> BARK = ITEMS.registerSimpleItem("bark");
    public static final DeferredItem<Item> BIRCH_BARK = ITEMS.registerSimpleItem("birch_bark");
    public static final DeferredItem<Item> PULP = ITEMS.registerSimpleItem("pulp");

    public CoreNature(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        bus.addListener(CoreNature::creativeItems);

        RubberWood.register(bus);
        BarkAndPulp.register(bus);
    }

    /**
     * ResourceKey instances are interned, so == compares tab keys correctly. The event fires once
     * per tab, which places blocks in the blocks tab and materials in the materials tab.
     */
    private static void creativeItems(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CoreCreativeTabs.BLOCKS.getKey()) {
            event.accept(RUBBER_LOG_ITEM);
            event.accept(RUBBER_LEAVES_ITEM);
            event.accept(RUBBER_SAPLING_ITEM);
        }
        if (event.getTabKey() == CoreCreativeTabs.MATERIALS.getKey()) {
            event.accept(RAW_LATEX);
            event.accept(RUBBER);
            event.accept(BARK);
            event.accept(BIRCH_BARK);
            event.accept(PULP);
        }
    }
}
