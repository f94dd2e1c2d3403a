/*
 * Registers the tech module's blocks, block items, block entity types, menu types and the machine
 * workshop recipe type and serializer through deferred registers, then wires everything up in the
 * constructor. The static holders only store suppliers, and those suppliers run once the registers
 * are attached to the mod bus. The constructor first sets the shaped pattern crafting size to 5 by
 * 3, then attaches each register. It then adds game-bus listeners for workshop recipe syncing,
 * player logout and server stop, and mod-bus listeners for item capabilities and creative tab
 * contents.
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
import com.melnevex.tech.workshop.WorkshopRepeat;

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
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.transfer.item.WorldlyContainerWrapper;

@Mod(MelneVexTech.MOD_ID)
public final class MelneVexTech {

    public static final String MOD_ID = "melnevex_tech";

    /**
     * Each register only collects entries here; nothing is created until the constructor calls
     * register(modEventBus) on it.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MOD_ID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MOD_ID);
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, MOD_ID);
    public static final DeferredRegister<RecipeType<?>> RECIPE_TYPES =
            DeferredRegister.create(Registries.RECIPE_TYPE, MOD_ID);
    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, MOD_ID);

    /**
     * Registered straight on BLOCKS rather than through registerBlock, so its block item has to be
     * registered separately just below. The light level is 7 while the LIT state property is true
     * and 0 otherwise.
     */
    public static final DeferredBlock<CoalMetalFormerBlock> COAL_METAL_FORMER = BLOCKS.registerBlock(
            "coal_metal_former",
            CoalMetalFormerBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .strength(3.5F)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.METAL)
                    .lightLevel(state -> state.getValue(CoalMetalFormerBlock.LIT) ? 7 : 0)
    );

    public static final DeferredItem<BlockItem> COAL_METAL_FORMER_ITEM =
            ITEMS.registerSimpleBlockItem(COAL_METAL_FORMER);

    /**
     * The supplier calls COAL_METAL_FORMER.get() lazily, so the block is only looked up when the
     * block entity type is built during registration, not when this class loads.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CoalMetalFormerBlockEntity>> FORMER_ENTITY =
            BLOCK_ENTITIES.register("coal_metal_former",
                    () -> new BlockEntityType<>(CoalMetalFormerBlockEntity::new,
                            COAL_METAL_FORMER.get()));

    /**
     * IMenuTypeExtension.create builds a menu type whose client factory also receives the extra
     * data buffer written when the server opens the menu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<CoalMetalFormerMenu>> FORMER_MENU =
            MENUS.register("coal_metal_former",
                    () -> IMenuTypeExtension.create(CoalMetalFormerMenu::new));

    /**
     * Goes through registerBlock, which also registers the block item, so there is no separate
     * item holder. PushReaction.BLOCK stops pistons from moving it.
     */
    public static final DeferredBlock<MachineWorkshopBlock> MACHINE_WORKSHOP = registerBlock(
            "machine_workshop",
            MachineWorkshopBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .strength(4.0F)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.METAL)
                    .pushReaction(PushReaction.BLOCK)
    );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MachineWorkshopBlockEntity>> WORKSHOP_ENTITY =
            BLOCK_ENTITIES.register("machine_workshop",
                    () -> new BlockEntityType<>(MachineWorkshopBlockEntity::new,
                            MACHINE_WORKSHOP.get()));

    public static final DeferredHolder<MenuType<?>, MenuType<MachineWorkshopMenu>> WORKSHOP_MENU =
            MENUS.register("machine_workshop",
                    () -> IMenuTypeExtension.create(MachineWorkshopMenu::new));

    /**
     * Both the registry name and the type's identifier become melnevex_tech:machine_workshop
     * through registerRecipeType.
     */
    public static final DeferredHolder<RecipeType<?>, RecipeType<MachineWorkshopRecipe>> WORKSHOP_RECIPE_TYPE =
            registerRecipeType("machine_workshop");

    /**
     * The supplier hands back the single serializer instance held on MachineWorkshopRecipe instead
     * of building a new one.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<MachineWorkshopRecipe>> WORKSHOP_RECIPE_SERIALIZER =
            RECIPE_SERIALIZERS.register("machine_workshop", () -> MachineWorkshopRecipe.SERIALIZER);

    public MelneVexTech(IEventBus modEventBus) {
        ShapedRecipePattern.setCraftingSize(5, 3);
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        MENUS.register(modEventBus);
        RECIPE_TYPES.register(modEventBus);
        RECIPE_SERIALIZERS.register(modEventBus);
        GridEvents.register();
        // Workshop recipe syncing and per-player repeat lifecycle.
        NeoForge.EVENT_BUS.addListener((OnDatapackSyncEvent event) ->
                event.sendRecipes(WORKSHOP_RECIPE_TYPE.get()));
        // Repeat state is keyed by the player's UUID, so it is removed per player on logout.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) ->
                WorkshopRepeat.forget(event.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> WorkshopRepeat.reset());
        // Capability registration and creative tab contents are mod-bus events, unlike the
        // NeoForge.EVENT_BUS listeners above.
        modEventBus.addListener(this::registerCapabilities);
        modEventBus.addListener(this::creativeItems);
    }

    /**
     * Registers the block and a plain BlockItem under the same id, then returns the block holder.
     * Callers that need the item holder must register it themselves, as COAL_METAL_FORMER does.
     */
    public static <T extends Block> DeferredBlock<T> registerBlock(
            String id,
            Function<BlockBehaviour.Properties, T> factory,
            Supplier<BlockBehaviour.Properties> properties
    ) {
        DeferredBlock<T> block = BLOCKS.registerBlock(id, factory, properties);
        ITEMS.registerSimpleBlockItem(block);
        return block;
    }

    public static <T extends Recipe<?>>
    DeferredHolder<RecipeType<?>, RecipeType<T>> registerRecipeType(String id) {
        // For example, id "machine_workshop" gives the type identifier
        // melnevex_tech:machine_workshop. The type is created only when the register fires.
        return RECIPE_TYPES.register(id, () -> RecipeType.simple(Identifier.fromNamespaceAndPath(MOD_ID, id)));
    }

    private void registerCapabilities(RegisterCapabilitiesEvent event) {
        // Exposes an item handler only for the coal metal former. A query with a null side gets
        // null, and every sided query gets a new WorldlyContainerWrapper for that side, which
        // requires the block entity to be a WorldlyContainer.
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                FORMER_ENTITY.get(),
                (blockEntity, side) -> side == null
                        ? null
                        : new WorldlyContainerWrapper(blockEntity, side)
        );
    }

    private void creativeItems(BuildCreativeModeTabContentsEvent event) {
        // Only the former and the workshop go into the vanilla functional blocks tab.
        if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
            event.accept(COAL_METAL_FORMER_ITEM);
            // Accepts the block holder itself; its item exists because registerBlock registered
            // one.
            event.accept(MACHINE_WORKSHOP);
        }
        // Every item of this mod also goes into the shared machines tab.
        if (event.getTabKey().equals(CoreCreativeTabs.MACHINES.getKey())) {
            // Iterates every ITEMS entry, which currently means the two block items registered
            // above.
            ITEMS.getEntries().forEach(item -> event.accept(item.get()));
        }
    }
}
