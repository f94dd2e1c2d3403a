/*
 * Registers the ore-processing content of the mod: three tiered machine families (hammer mill,
 * crusher, ore washer), plus one block entity type and one menu shared by all their blocks, a
 * recipe type and serializer per machine, crushed and washed items per metal, and coke. Static
 * fields initialize top to bottom, so the deferred registers are created before the families and
 * items that register into them. The constructor then attaches every register to the mod bus and
 * adds listeners for capabilities, creative tabs and datapack sync.
 */
package com.melnevex.tech.machine.ore;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.electricity.ElectricityCapabilities;
import com.melnevex.tech.tier.TierContent;
import com.melnevex.tech.tier.TierFamily;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProviders;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("melnevex_tech")
public final class OreContent {
    /**
     * These six registers must stay above every field that registers into them; a static field
     * initialized earlier would see them as null.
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
     * List order fixes both the registration order of the crushed and washed items and their order
     * in the materials tab.
     */
    public static final List<String> METALS = List.of("iron", "copper", "gold", "tin", "lead", "zinc",
            "silver", "nickel", "chromium", "cobalt", "manganese");

    public static final TierFamily<OreMachineTier, OreMachineBlock> HAMMER_MILLS = build(OreMachine.HAMMER_MILL);
    public static final TierFamily<OreMachineTier, OreMachineBlock> CRUSHERS = build(OreMachine.CRUSHER);
    public static final TierFamily<OreMachineTier, OreMachineBlock> ORE_WASHERS = build(OreMachine.ORE_WASHER);

    /**
     * One block entity type serves every tier block of all three families. The block array is
     * collected inside the supplier, so it is built only when the registry invokes it, not during
     * class initialization.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OreMachineBlockEntity>>
            MACHINE_ENTITY = BLOCK_ENTITIES.register("ore_machine", () -> new BlockEntityType<>(
            OreMachineBlockEntity::new, Stream.of(HAMMER_MILLS, CRUSHERS, ORE_WASHERS)
            .flatMap(f -> Stream.of(f.blockArray())).toArray(Block[]::new)));

    public static final DeferredHolder<MenuType<?>, MenuType<OreMachineMenu>> MACHINE_MENU =
            MENUS.register("ore_machine", () -> IMenuTypeExtension.create(OreMachineMenu::new));

    public static final DeferredHolder<RecipeType<?>, RecipeType<OreRecipe>> HAMMER_MILL_RECIPE =
            recipeType(OreMachine.HAMMER_MILL);
    public static final DeferredHolder<RecipeType<?>, RecipeType<OreRecipe>> CRUSHER_RECIPE =
            recipeType(OreMachine.CRUSHER);
    public static final DeferredHolder<RecipeType<?>, RecipeType<OreRecipe>> ORE_WASHER_RECIPE =
            recipeType(OreMachine.ORE_WASHER);

    /**
     * Filled by the static block below with one entry per OreMachine constant, so serializer never
     * finds a missing key.
     */
    private static final Map<OreMachine, DeferredHolder<RecipeSerializer<?>, RecipeSerializer<OreRecipe>>>
            SERIALIZERS = new EnumMap<>(OreMachine.class);

    // One recipe serializer per machine, registered under the machine's id
    static {
        for (OreMachine machine : OreMachine.values()) {
            // A machine's id names both its recipe type and its serializer; these live in separate
            // registries, so the names do not clash.
            SERIALIZERS.put(machine, RECIPE_SERIALIZERS.register(machine.id(), () -> OreRecipe.serializer(machine)));
        }
    }

    /**
     * Keys are bare metal names and values are the items registered as prefix plus metal, so
     * "iron" maps to "crushed_iron".
     */
    public static final Map<String, DeferredItem<Item>> CRUSHED = items("crushed_");
    public static final Map<String, DeferredItem<Item>> WASHED = items("washed_");
    public static final DeferredItem<Item> COKE = ITEMS.registerSimpleItem("coke",
            p -> p.cookingFuel(ContextIntProviders.COOKING_TIME_COAL));

    public OreContent(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        MENUS.register(bus);
        RECIPE_TYPES.register(bus);
        RECIPE_SERIALIZERS.register(bus);
        bus.addListener(OreContent::capabilities);
        bus.addListener(OreContent::creative);
        // Registered on the game event bus, not the mod bus; on each datapack sync it sends
        // recipes of the three machine types to clients.
        NeoForge.EVENT_BUS.addListener((OnDatapackSyncEvent event) -> event.sendRecipes(
                HAMMER_MILL_RECIPE.get(), CRUSHER_RECIPE.get(), ORE_WASHER_RECIPE.get()));
        OreGameTests.install(bus);
    }

    /**
     * Registers one block and item per tier, from the machine's first tier up to T10. The
     * identifier uses the machine id, each block receives its machine and tier, and properties
     * builds fresh block properties for each one.
     */
    private static TierFamily<OreMachineTier, OreMachineBlock> build(OreMachine machine) {
        return TierFamily.builder(
                        Identifier.fromNamespaceAndPath("melnevex_tech", machine.id()), machine.table())
                .register(BLOCKS, ITEMS, machine.first(), Tier.T10,
                        (tier, p) -> new OreMachineBlock(machine, tier, p), OreContent::properties)
                .build();
    }

    /**
     * A switch expression over the enum must be exhaustive, so adding an OreMachine constant will
     * not compile until it is mapped to a family here.
     */
    public static TierFamily<OreMachineTier, OreMachineBlock> family(OreMachine machine) {
        return switch (machine) {
            case HAMMER_MILL -> HAMMER_MILLS;
            case CRUSHER -> CRUSHERS;
            case ORE_WASHER -> ORE_WASHERS;
        };
    }

    /**
     * Resolving the holder only works after the serializer registry has fired.
     */
    public static RecipeSerializer<OreRecipe> serializer(OreMachine machine) {
        return SERIALIZERS.get(machine).get();
    }

    private static DeferredHolder<RecipeType<?>, RecipeType<OreRecipe>> recipeType(OreMachine machine) {
        return RECIPE_TYPES.register(machine.id(),
                () -> RecipeType.simple(Identifier.fromNamespaceAndPath("melnevex_tech", machine.id())));
    }

    private static Map<String, DeferredItem<Item>> items(String prefix) {
        Map<String, DeferredItem<Item>> out = new LinkedHashMap<>();
        for (String metal : METALS) {
            out.put(metal, ITEMS.registerSimpleItem(prefix + metal));
        }
        // The registry returns an unmodifiable view, and the LinkedHashMap behind it keeps METALS
        // order for iteration.
        return Collections.unmodifiableMap(out);
    }

    /**
     * Light is 4 while the state's LIT value is true and 0 otherwise. The blocks' state definition
     * must include LIT, because getValue throws for a property that is absent.
     */
    private static BlockBehaviour.Properties properties() {
        return BlockBehaviour.Properties.of()
                .strength(3.5F)
                .requiresCorrectToolForDrops()
                .sound(SoundType.METAL)
                .lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 4 : 0);
    }

    /**
     * All three capabilities are bound to the single shared block entity type, so every tier of
     * every machine exposes them. Items and power are looked up per side, and the device
     * capability is the block entity itself.
     */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.Item.BLOCK, MACHINE_ENTITY.get(),
                (be, side) -> be.items(side));
        event.registerBlockEntity(ElectricityCapabilities.NODE, MACHINE_ENTITY.get(),
                (be, side) -> be.powerTerminal(side));
        event.registerBlockEntity(DeviceCapabilities.DEVICE, MACHINE_ENTITY.get(),
                (be, side) -> be);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // For each metal the crushed item comes first, then the washed one, so iron gives
        // crushed_iron then washed_iron, and coke is added last.
        if (event.getTabKey() == CoreCreativeTabs.MATERIALS.getKey()) {
            for (String metal : METALS) {
                event.accept(CRUSHED.get(metal).get());
                event.accept(WASHED.get(metal).get());
            }
            event.accept(COKE.get());
        }
        // Only the materials and machines tabs receive content; any other tab stops here.
        if (event.getTabKey() != CoreCreativeTabs.MACHINES.getKey()) {
            return;
        }
        for (OreMachine machine : OreMachine.values()) {
            TierFamily<OreMachineTier, OreMachineBlock> family = family(machine);
            for (Tier tier : family.tiers()) {
                // Tiers that TierContent marks as unavailable are left out of the tab. orElseThrow
                // fails if a family lists a tier that has no registered item.
                if (TierContent.available(tier)) {
                    event.accept(family.item(tier).orElseThrow().get());
                }
            }
        }
    }
}
