/*
 * Registers the leach machine content: deferred registers for blocks, items, block entities,
 * menus, recipe types and serializers, plus a tiered family of leach blocks that share one block
 * entity type. The registry suppliers run only when the registries fire, so lookups such as
 * MACHINE_ENTITY reading the leach block array happen after the blocks exist. The constructor
 * attaches each register to the mod bus, then adds listeners for capabilities, creative tab
 * contents and recipe sync. An adsorber mat block with its own block entity type and three plain
 * items are registered alongside.
 */
package com.melnevex.tech.machine.leach;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.electricity.ElectricityCapabilities;
import com.melnevex.tech.tier.TierContent;
import com.melnevex.tech.tier.TierFamily;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("melnevex_tech")
public final class LeachContent {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "melnevex_tech");
    public static final DeferredRegister<RecipeType<?>> RECIPE_TYPES = DeferredRegister.create(Registries.RECIPE_TYPE, "melnevex_tech");
    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS = DeferredRegister.create(Registries.RECIPE_SERIALIZER, "melnevex_tech");
    /**
     * Builds the tier family under melnevex_tech:leach from LeachTier.TABLE, registering its
     * blocks and items with properties() below; BLOCKS and ITEMS must stay declared above this
     * field, because static fields initialise in order and would still be null here otherwise.
     */
    public static final TierFamily<LeachTier, LeachBlock> LEACHES = TierFamily.builder(Identifier.fromNamespaceAndPath("melnevex_tech", "leach"), LeachTier.TABLE)
            .register(BLOCKS, ITEMS, LeachTier.FIRST, Tier.T10, LeachBlock::new, LeachContent::properties).build();
    /**
     * A single block entity type covers every leach tier; the block array is read inside the
     * supplier, so all family blocks are registered before the type is built.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LeachBlockEntity>> MACHINE_ENTITY = BLOCK_ENTITIES.register("leach",
            () -> new BlockEntityType<>(LeachBlockEntity::new, LEACHES.blockArray()));
    public static final DeferredHolder<MenuType<?>, MenuType<LeachMenu>> MENU = MENUS.register("leach", () -> IMenuTypeExtension.create(LeachMenu::new));
    /**
     * The recipe type's id matches its registry name, melnevex_tech:leach.
     */
    public static final DeferredHolder<RecipeType<?>, RecipeType<LeachRecipe>> RECIPE_TYPE = RECIPE_TYPES.register("leach", () -> RecipeType.simple(Identifier.fromNamespaceAndPath("melnevex_tech", "leach")));
    /**
     * The codec handles recipes read from datapacks, and the stream codec sends them over the
     * network.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<LeachRecipe>> RECIPE_SERIALIZER = RECIPE_SERIALIZERS.register("leach", () -> new RecipeSerializer<>(LeachRecipe.CODEC, LeachRecipe.STREAM_CODEC));
    public static final DeferredItem<Item> CRUSHED_URANIUM = ITEMS.registerSimpleItem("crushed_uranium");
    public static final DeferredItem<Item> YELLOWCAKE = ITEMS.registerSimpleItem("yellowcake");

    // Sulfuric acid stacks only to 16.
    public static final DeferredItem<Item> SULFURIC_ACID = ITEMS.registerSimpleItem("sulfuric_acid", p -> p.stacksTo(16));

    /**
     * DESTROY makes a piston break the mat instead of moving it, and noOcclusion keeps neighbouring
     * faces rendered through it.
     */
    public static final DeferredBlock<AdsorberMatBlock> ADSORBER_MAT = BLOCKS.registerBlock("adsorber_mat", AdsorberMatBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOL)
                    .strength(0.8F)
                    .sound(SoundType.WOOL)
                    .noOcclusion()
                    .pushReaction(PushReaction.DESTROY)
                    .ignitedByLava());
    public static final DeferredItem<BlockItem> ADSORBER_MAT_ITEM = ITEMS.registerSimpleBlockItem(ADSORBER_MAT);
    /**
     * Bound only to the mat block, which is fetched inside the supplier for the same ordering
     * reason as MACHINE_ENTITY.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AdsorberMatBlockEntity>> MAT_ENTITY = BLOCK_ENTITIES.register(
            "adsorber_mat", () -> new BlockEntityType<>(AdsorberMatBlockEntity::new, ADSORBER_MAT.get()));

    /**
     * Each register must be attached to the mod bus before registration runs; a register left out
     * never creates its entries, and calling get() on its holders then fails.
     */
    public LeachContent(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        MENUS.register(bus);
        RECIPE_TYPES.register(bus);
        RECIPE_SERIALIZERS.register(bus);
        bus.addListener(LeachContent::capabilities);
        bus.addListener(LeachContent::creative);
        // Send leach recipes to clients on datapack sync.
        NeoForge.EVENT_BUS.addListener((OnDatapackSyncEvent e) -> e.sendRecipes(RECIPE_TYPE.get()));
        LeachGameTests.install(bus);
    }

    /**
     * Shared by every leach tier. Light is 4 while LIT is true and 0 otherwise, so each tier's
     * block state must define AbstractFurnaceBlock.LIT or the lookup throws.
     */
    private static BlockBehaviour.Properties properties() {
        return BlockBehaviour.Properties.of()
                .strength(3.5F)
                .requiresCorrectToolForDrops()
                .sound(SoundType.METAL)
                .lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 4 : 0);
    }

    /**
     * Item and power access are resolved per side by the block entity, while the device capability
     * returns the entity itself for any side, including a null side.
     */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.Item.BLOCK, MACHINE_ENTITY.get(), (be, side) -> be.items(side));
        event.registerBlockEntity(ElectricityCapabilities.NODE, MACHINE_ENTITY.get(), (be, side) -> be.powerTerminal(side));
        event.registerBlockEntity(DeviceCapabilities.DEVICE, MACHINE_ENTITY.get(), (be, side) -> be);
    }

    /**
     * The materials tab gets the three plain items. Every other tab except machines stops at the
     * early return.
     */
    private static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CoreCreativeTabs.MATERIALS.getKey()) {
            event.accept(CRUSHED_URANIUM.get());
            event.accept(SULFURIC_ACID.get());
            event.accept(YELLOWCAKE.get());
        }
        if (event.getTabKey() != CoreCreativeTabs.MACHINES.getKey()) {
            return;
        }
        // Only tiers that TierContent reports as available are listed. orElseThrow means a tier
        // with no registered item aborts the tab build.
        for (Tier tier : LEACHES.tiers()) {
            if (TierContent.available(tier)) {
                event.accept(LEACHES.item(tier).orElseThrow().get());
            }
        }
        // The mat is added after the leach tiers, whichever tiers are available.
        event.accept(ADSORBER_MAT_ITEM.get());
    }
}
