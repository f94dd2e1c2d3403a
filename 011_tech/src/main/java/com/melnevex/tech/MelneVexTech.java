/*
 * Registers the mod's content and wires it into the loader. Every block, item, block entity type,
 * menu type, recipe type and recipe serializer is declared in a static deferred register, and the
 * suppliers given to them run later, when the register events fire. The constructor attaches each
 * register to the mod bus, widens shaped crafting to 5×3 and calls GridEvents.register(). It also
 * hooks three listeners: recipe sync on the game bus, and item capabilities and creative-tab
 * contents on the mod bus.
 */
package com.melnevex.tech;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.tech.grid.GridEvents;
import com.melnevex.tech.machine.CoalMetalFormerBlock;
import com.melnevex.tech.machine.CoalMetalFormerBlockEntity;
import com.melnevex.tech.machine.CoalMetalFormerMenu;
import com.melnevex.tech.workshop.MachineWorkshopBlock;
import com.melnevex.tech.workshop.MachineWorkshopBlockEntity;
import com.melnevex.tech.workshop.MachineWorkshopMenu;
import com.melnevex.tech.workshop.MachineWorkshopRecipe;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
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
import net.neoforged.neoforge.transfer.item.WorldlyContainerWrapper;

/**
 * MelneVex Technology: registers the Coal Metal Former, the Machine Workshop and their
 * block entities, menus and recipes.
 */
@Mod(MelneVexTech.MOD_ID)
public final class MelneVexTech {

    /** Namespace for everything registered by this mod. */
    public static final String MOD_ID = "melnevex_tech";

    /** Block register. */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks(MOD_ID);

    /** Item register. */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems(MOD_ID);

    /** Block entity register. */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MOD_ID);

    /** Menu register. */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, MOD_ID);

    /** Recipe type register. */
    public static final DeferredRegister<RecipeType<?>> RECIPE_TYPES =
            DeferredRegister.create(Registries.RECIPE_TYPE, MOD_ID);

    /** Recipe serializers. */
    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, MOD_ID);

    /** The Coal Metal Former; gives off light while lit. */
    public static final DeferredBlock<CoalMetalFormerBlock> COAL_METAL_FORMER =
            BLOCKS.registerBlock("coal_metal_former", CoalMetalFormerBlock::new,
                    () -> BlockBehaviour.Properties.of()
                            .strength(3.5f)
                            .requiresCorrectToolForDrops()
                            .sound(SoundType.METAL)
                            .lightLevel(state -> state.getValue(CoalMetalFormerBlock.LIT) ? 7 : 0));

    /**
     * The former is registered straight on BLOCKS rather than through registerBlock, so its item
     * has to be added here by hand, under the same "coal_metal_former" id.
     */
    public static final DeferredItem<BlockItem> COAL_METAL_FORMER_ITEM =
            ITEMS.registerSimpleBlockItem(COAL_METAL_FORMER);

    /**
     * COAL_METAL_FORMER.get() is called inside the supplier and not at class load, because the
     * block holder has no value until the block register event has run. The type accepts only that
     * one block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CoalMetalFormerBlockEntity>>
            FORMER_ENTITY =
            BLOCK_ENTITIES.register("coal_metal_former",
                    () -> new BlockEntityType<>(CoalMetalFormerBlockEntity::new,
                            COAL_METAL_FORMER.get()));

    /**
     * IMenuTypeExtension.create builds the client-side menu through a factory that is also given
     * the extra data buffer sent when the menu opens. CoalMetalFormerMenu::new must therefore fit
     * that (id, inventory, buffer) shape.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<CoalMetalFormerMenu>> FORMER_MENU =
            MENUS.register("coal_metal_former",
                    () -> IMenuTypeExtension.create(CoalMetalFormerMenu::new));

    /** The Machine Workshop; cannot be pushed by pistons. */
    public static final DeferredBlock<MachineWorkshopBlock> MACHINE_WORKSHOP =
            registerBlock("machine_workshop", MachineWorkshopBlock::new,
                    () -> BlockBehaviour.Properties.of()
                            .strength(4.0f)
                            .requiresCorrectToolForDrops()
                            .sound(SoundType.METAL)
                            .pushReaction(PushReaction.BLOCK));

    /**
     * Same pattern as FORMER_ENTITY: the type is built lazily and is valid only on the workshop
     * block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MachineWorkshopBlockEntity>>
            WORKSHOP_ENTITY =
            BLOCK_ENTITIES.register("machine_workshop",
                    () -> new BlockEntityType<>(MachineWorkshopBlockEntity::new,
                            MACHINE_WORKSHOP.get()));

    /**
     * The menu is opened through the extended factory, so the workshop menu also receives an
     * opening data buffer on the client.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<MachineWorkshopMenu>> WORKSHOP_MENU =
            MENUS.register("machine_workshop",
                    () -> IMenuTypeExtension.create(MachineWorkshopMenu::new));

    /**
     * T is inferred as MachineWorkshopRecipe from the field's declared type.
     */
    public static final DeferredHolder<RecipeType<?>, RecipeType<MachineWorkshopRecipe>>
            WORKSHOP_RECIPE_TYPE = registerRecipeType("machine_workshop");

    /**
     * The supplier hands back the serializer instance held statically on the recipe class, so the
     * same object is returned each time it is called.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<MachineWorkshopRecipe>>
            WORKSHOP_RECIPE_SERIALIZER =
            RECIPE_SERIALIZERS.register("machine_workshop", () -> MachineWorkshopRecipe.SERIALIZER);

    /** Registers a block together with its simple block item. */
    public static <T extends Block> DeferredBlock<T> registerBlock(String name,
            Function<BlockBehaviour.Properties, T> factory,
            Supplier<BlockBehaviour.Properties> properties) {
        // The block and its item share one name, so both end up with the same registry id under
        // MOD_ID.
        DeferredBlock<T> block = BLOCKS.registerBlock(name, factory, properties);
        ITEMS.registerSimpleBlockItem(block);
        return block;
    }

    /**
     * Builds a simple recipe type named after its own registry id, for example
     * "melnevex_tech:machine_workshop".
     */
    public static <T extends Recipe<?>>
            DeferredHolder<RecipeType<?>, RecipeType<T>> registerRecipeType(String name) {
        // The id is built inside the supplier, so the RecipeType object itself is created only
        // when the recipe-type register event fires.
        return RECIPE_TYPES.register(name,
                () -> RecipeType.<T>simple(Identifier.fromNamespaceAndPath(MOD_ID, name)));
    }

    /**
     * The loader passes in the mod event bus; everything that has to reach registration must be
     * attached before the constructor returns.
     */
    public MelneVexTech(IEventBus modBus) {
        // Allow shaped recipes up to 5 wide and 3 high.
        ShapedRecipePattern.setCraftingSize(5, 3);

        // The six registers can be attached in any order: each one fires on the event for its own
        // registry, and those events run after construction.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        MENUS.register(modBus);
        RECIPE_TYPES.register(modBus);
        RECIPE_SERIALIZERS.register(modBus);

        GridEvents.register();

        // Send the workshop recipes to clients on datapack sync.
        NeoForge.EVENT_BUS.addListener((OnDatapackSyncEvent event) ->
                event.sendRecipes(WORKSHOP_RECIPE_TYPE.get()));

        // Capability and creative-tab events are posted on the mod bus, unlike datapack sync
        // above, which goes through NeoForge.EVENT_BUS.
        modBus.addListener(this::registerCapabilities);
        modBus.addListener(this::creativeItems);
    }

    private void registerCapabilities(RegisterCapabilitiesEvent event) {
        // The provider is registered only for FORMER_ENTITY, so the cast always matches. A query
        // with no side yields null, so no handler is offered for it. For each real face, the
        // wrapper applies the entity's own per-side slot rules.
        event.registerBlockEntity(Capabilities.Item.BLOCK, FORMER_ENTITY.get(),
                (entity, side) -> side == null
                        ? null
                        : new WorldlyContainerWrapper((CoalMetalFormerBlockEntity) entity, side));
    }

    private void creativeItems(BuildCreativeModeTabContentsEvent event) {
        // Both checks are independent, so the former and the workshop can appear in the vanilla
        // functional tab and again in the mod's own tab.
        if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
            event.accept(COAL_METAL_FORMER_ITEM);
            event.accept(MACHINE_WORKSHOP);
        }
        if (event.getTabKey().equals(CoreCreativeTabs.MELNEVEX.getKey())) {
            // The entries are read when the tab is built, so every item in ITEMS is listed, both
            // block items included, without naming them here.
            ITEMS.getEntries().forEach(item -> event.accept(item.get()));
        }
    }
}
