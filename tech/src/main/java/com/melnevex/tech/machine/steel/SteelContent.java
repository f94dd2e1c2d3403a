/*
 * Defines the mod entry class that declares the blast furnace content: refractory bricks, the
 * hearth block and its item, the hearth block entity, its menu, and a steel recipe type and
 * serializer. All of it sits behind static deferred registers and holders, which can be resolved
 * only after the constructor has attached each register to the mod event bus. The constructor also
 * adds listeners on the mod bus that expose the hearth's item and device capabilities and place
 * both block items in the Machines creative tab. A listener on the game bus sends the blast
 * furnace recipes to clients during datapack sync.
 */
package com.melnevex.tech.machine.steel;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.tech.computer.bus.DeviceCapabilities;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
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

/** Blast furnace blocks, block entity, menu and recipes, added to the Machines tab. */
@Mod("melnevex_tech")
public final class SteelContent {
    /**
     * Every register uses the melnevex_tech namespace. Entries are created only after the
     * constructor calls register(bus) on each one.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "melnevex_tech");
    public static final DeferredRegister<RecipeType<?>> RECIPE_TYPES =
            DeferredRegister.create(Registries.RECIPE_TYPE, "melnevex_tech");
    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "melnevex_tech");

    /**
     * A plain block with hardness 2.5 and blast resistance 6; it drops only when mined with the
     * correct tool.
     */
    public static final DeferredBlock<Block> REFRACTORY_BRICKS =
            BLOCKS.registerSimpleBlock("refractory_bricks", () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.TERRACOTTA_WHITE)
                    .instrument(NoteBlockInstrument.BASEDRUM)
                    .requiresCorrectToolForDrops()
                    .strength(2.5F, 6.0F));
    public static final DeferredItem<BlockItem> REFRACTORY_BRICKS_ITEM =
            ITEMS.registerSimpleBlockItem(REFRACTORY_BRICKS);

    /**
     * The light function reads the furnace LIT property, so the hearth block's state definition
     * must contain it or getValue throws; lit hearths give light 13, unlit ones 0.
     */
    public static final DeferredBlock<BlastFurnaceHearthBlock> BLAST_FURNACE_HEARTH =
            BLOCKS.registerBlock("blast_furnace_hearth", BlastFurnaceHearthBlock::new,
                    () -> BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_GRAY)
                            .strength(3.5F, 6.0F)
                            .requiresCorrectToolForDrops()
                            .sound(SoundType.METAL)
                            .lightLevel(state -> state.getValue(AbstractFurnaceBlock.LIT) ? 13 : 0));
    public static final DeferredItem<BlockItem> BLAST_FURNACE_HEARTH_ITEM =
            ITEMS.registerSimpleBlockItem(BLAST_FURNACE_HEARTH);

    /**
     * The type is valid only on the hearth block; its supplier calls the block holder's get(),
     * which works because blocks are registered before block entity types.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BlastFurnaceBlockEntity>> HEARTH_ENTITY =
            BLOCK_ENTITIES.register("blast_furnace_hearth", () -> new BlockEntityType<>(
                    BlastFurnaceBlockEntity::new, BLAST_FURNACE_HEARTH.get()));

    /**
     * IMenuTypeExtension.create needs a BlastFurnaceMenu constructor that takes the window id, the
     * player inventory and the buffer sent when the menu opens.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<BlastFurnaceMenu>> HEARTH_MENU =
            MENUS.register("blast_furnace_hearth", () -> IMenuTypeExtension.create(BlastFurnaceMenu::new));

    /**
     * The type's identifier, melnevex_tech:blast_furnace, matches the registry name used for both
     * the type and the serializer.
     */
    public static final DeferredHolder<RecipeType<?>, RecipeType<SteelRecipe>> RECIPE_TYPE =
            RECIPE_TYPES.register("blast_furnace", () ->
                    RecipeType.simple(Identifier.fromNamespaceAndPath("melnevex_tech", "blast_furnace")));
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<SteelRecipe>> RECIPE_SERIALIZER =
            RECIPE_SERIALIZERS.register("blast_furnace", () -> SteelRecipe.SERIALIZER);

    public SteelContent(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        MENUS.register(bus);
        RECIPE_TYPES.register(bus);
        RECIPE_SERIALIZERS.register(bus);
        bus.addListener(SteelContent::capabilities);
        bus.addListener(SteelContent::creative);
        // Runs on the game bus rather than the mod bus; every datapack sync, such as on login or
        // reload, sends all recipes of this type to the players being synced.
        NeoForge.EVENT_BUS.addListener((OnDatapackSyncEvent event) -> event.sendRecipes(RECIPE_TYPE.get()));
    }

    /**
     * Item handlers come from the block entity for each side; the device capability returns the
     * block entity itself for every side.
     */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.Item.BLOCK, HEARTH_ENTITY.get(),
                (be, side) -> be.items(side));
        event.registerBlockEntity(DeviceCapabilities.DEVICE, HEARTH_ENTITY.get(),
                (be, side) -> be);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Any other tab returns early, so the two items appear only in Machines, hearth first.
        if (event.getTabKey() != CoreCreativeTabs.MACHINES.getKey()) return;
        event.accept(BLAST_FURNACE_HEARTH_ITEM);
        event.accept(REFRACTORY_BRICKS_ITEM);
    }
}
