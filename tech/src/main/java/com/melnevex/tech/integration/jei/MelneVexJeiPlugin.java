/*
 * Connects the mod's content to JEI through the IModPlugin callbacks, which JEI calls during
 * startup, registering categories before the recipes that fill them and handing over its runtime
 * once registration ends. The public recipe-type constants tie these stages together, since each
 * category, recipe list and catalyst must name the same type. Most of registerRecipes attaches
 * translated info pages to single items, and TierContent.available decides which furnace, kit and
 * gas-machine entries appear. When the runtime arrives, JEI is told to drop the listed items of
 * unavailable tiers.
 */
package com.melnevex.tech.integration.jei;

import com.melnevex.core.CoreItems;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.material.DowsingGoggles;
import com.melnevex.core.nature.CoreNature;
import com.melnevex.tech.MelneVexTech;
import com.melnevex.tech.computer.ComputerContent;
import com.melnevex.tech.computer.client.TerminalScreen;
import com.melnevex.tech.computer.net.NetContent;
import com.melnevex.tech.computer.parts.PartsContent;
import com.melnevex.tech.computer.rack.RackContent;
import com.melnevex.tech.electricity.ElectricityContent;
import com.melnevex.tech.electronics.ElectronicsContent;
import com.melnevex.tech.implant.ImplantContent;
import com.melnevex.tech.logistics.LogisticsContent;
import com.melnevex.tech.machine.FormingRecipe;
import com.melnevex.tech.machine.furnace.FactoryContent;
import com.melnevex.tech.outernet.OuternetContent;
import com.melnevex.tech.pressure.GasMachine;
import com.melnevex.tech.pressure.PressureContent;
import com.melnevex.tech.pressure.PressureJei;
import com.melnevex.tech.reality.RealityContent;
import com.melnevex.tech.research.ResearchContent;
import com.melnevex.tech.steam.SteamContent;
import com.melnevex.tech.tier.TierContent;
import com.melnevex.tech.tier.TierFamily;
import com.melnevex.tech.tier.TierStat;
import com.melnevex.tech.tool.DrillContent;
import com.melnevex.tech.tool.ToolContent;
import com.melnevex.tech.travel.TravelJei;
import com.melnevex.tech.travel.lift.LiftContent;
import com.melnevex.tech.travel.rope.RopeContent;
import com.melnevex.tech.water.WaterControlJei;
import com.melnevex.tech.workshop.MachineWorkshopRecipe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.common.Internal;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * The annotation lets JEI find and instantiate this class, which it does through the implicit
 * public no-argument constructor.
 */
@JeiPlugin
public final class MelneVexJeiPlugin implements IModPlugin {
    /**
     * Built for FormingRecipe objects themselves, filled from FormingRecipe.values(), so the
     * forming category gets the recipes directly rather than holders.
     */
    public static final RecipeType<FormingRecipe> FORMING = RecipeType.create(
        "melnevex_tech", "forming", FormingRecipe.class);

    /**
     * Unlike FORMING, this type carries RecipeHolder wrappers, matching the synced recipes that
     * registerRecipes pulls from the client's recipe data.
     */
    public static final RecipeType<RecipeHolder<MachineWorkshopRecipe>> WORKSHOP =
        RecipeType.createRecipeHolderType(Identifier.fromNamespaceAndPath("melnevex_tech", "machine_workshop"));

    public static final RecipeType<ElectronicsLabJeiRecipe> ELECTRONICS_LAB = RecipeType.create(
        "melnevex_tech", "electronics_lab", ElectronicsLabJeiRecipe.class);

    public static final RecipeType<TierUpgradeJeiRecipe> TIER_UPGRADE = RecipeType.create(
        "melnevex_tech", "tier_upgrade", TierUpgradeJeiRecipe.class);

    /**
     * POWER and GAS_PLANT carry the same MachineProcess payload and differ only by identifier;
     * each gets its own MachineProcessCategory instance in registerCategories.
     */
    public static final IRecipeType<MachineProcess> POWER = IRecipeType.create(
        "melnevex_tech", "power", MachineProcess.class);

    public static final IRecipeType<MachineProcess> GAS_PLANT = IRecipeType.create(
        "melnevex_tech", "gas_plant", MachineProcess.class);

    /**
     * The plugin's identifier, returned by getPluginUid; it shares the melnevex_tech namespace
     * with the recipe types above.
     */
    private static final Identifier UID = Identifier.fromNamespaceAndPath("melnevex_tech", "jei");

    /**
     * Set when JEI hands over its runtime and cleared when it withdraws it, so it is null before
     * the first callback and after onRuntimeUnavailable.
     */
    private IJeiRuntime runtime;

    @Override
    public Identifier getPluginUid() {
        return UID;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        IGuiHelper gui = registration.getJeiHelpers().getGuiHelper();
        // Each category draws its icon from an item, and every type filled in registerRecipes
        // needs its category registered here. The tier-upgrade icon is the kit of
        // TierContent.HIGHEST_AVAILABLE, and orElseThrow makes registration fail with an exception
        // if that tier has no kit.
        registration.addRecipeCategories(
            new FormerRecipeCategory(
                gui.createDrawableItemLike(MelneVexTech.COAL_METAL_FORMER.get()), gui.getRecipeArrow()),
            new WorkshopRecipeCategory(
                    gui.createDrawableItemLike(MelneVexTech.MACHINE_WORKSHOP.get())),
            new ElectronicsLabRecipeCategory(
                gui.createDrawableItemLike(ElectronicsContent.SMALL_ELECTRONICS_LAB.get())),
            new TierUpgradeCategory(
                gui.createDrawableItemLike(TierContent.kit(TierContent.HIGHEST_AVAILABLE)
                    .orElseThrow().get()),
                gui.getRecipePlusSign(), gui.getRecipeArrow()),
            new MachineProcessCategory(POWER, Component.translatable("jei.melnevex_tech.power"),
                gui.createDrawableItemLike(SteamContent.STEAM_TURBINE_1_ITEM.get()),
                gui.getRecipeArrow()),
            new MachineProcessCategory(GAS_PLANT, Component.translatable("jei.melnevex_tech.gas_plant"),
                gui.createDrawableItemLike(PressureContent.GAS_CYLINDER.get()),
                gui.getRecipeArrow())
        );
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // Arrays.asList wraps the array from FormingRecipe.values() as a fixed-size list for JEI.
        registration.addRecipes(FORMING, Arrays.asList(FormingRecipe.values()));
        // Workshop recipes come from the recipe data JEI's internals hold as synced to the client,
        // filtered by the workshop recipe type, so this list holds only what reached the client;
        // the other categories are filled from lists built in code.
        List<RecipeHolder<MachineWorkshopRecipe>> recipes = Internal.getClientSyncedRecipes()
            .byType(MelneVexTech.WORKSHOP_RECIPE_TYPE.get()).stream().toList();
        registration.addRecipes(WORKSHOP, recipes);
        registration.addRecipes(ELECTRONICS_LAB, ElectronicsLabJeiRecipe.all());
        registration.addRecipes(TIER_UPGRADE, TierUpgradeJeiRecipe.all());
        registration.addRecipes(POWER, PowerJeiRecipes.all());
        // PressureJei supplies the gas-plant recipes here and also registers its own entries at
        // the end of this method.
        registration.addRecipes(GAS_PLANT, PressureJei.recipes());
        // Info pages whose translation key is derived from the registry path.
        for (var entry : List.of(
                ImplantContent.IMPLANT_BENCH_ITEM, ImplantContent.LUNG_FILTER,
                ImplantContent.NIGHT_LENS, ImplantContent.NEURAL_LINK)) {
            // For example, an entry registered under the path night_lens reads
            // jei.melnevex_tech.night_lens_info, so adding an item to this list needs a matching
            // translation key.
            registration.addIngredientInfo(entry.get(),
                Component.translatable("jei.melnevex_tech." + entry.getId().getPath() + "_info"));
        }
        registration.addIngredientInfo(ToolContent.FORGE_HAMMER.get(),
                Component.translatable("jei.melnevex_tech.forge_hammer_info"));
        registration.addIngredientInfo(DrillContent.DRILL.get(),
                Component.translatable("jei.melnevex_tech.drill_info"));
        // The drill part key uses the lower-cased kind name with Locale.ROOT, so a part of kind
        // TIP would read jei.melnevex_tech.drill_tip_info whatever the system locale.
        for (var part : DrillContent.parts()) {
            registration.addIngredientInfo(part.get(),
                    Component.translatable("jei.melnevex_tech.drill_"
                            + part.get().kind().name().toLowerCase(java.util.Locale.ROOT) + "_info"));
        }
        registration.addIngredientInfo(MelneVexTech.MACHINE_WORKSHOP.get(),
                Component.translatable("jei.melnevex_tech.workshop_info"));
        // Tiers that TierContent.available rejects get no info page, matching the furnace catalyst
        // loop in registerRecipeCatalysts.
        for (var tier : FactoryContent.FURNACES.tiers()) {
            if (!TierContent.available(tier)) continue;
            var spec = FactoryContent.FURNACES.spec(tier);
            // The five format arguments are the tier label, the lane count, ticksPerItem turned
            // into seconds at Minecraft's 20 ticks per second (200 ticks gives 10), joulesPerItem
            // rounded to a whole number, and milliwattsPerLane divided by 1000 (1500 gives 1.5);
            // the seconds and the divided value go through TierStat.number. orElseThrow fails
            // registration if an available tier has no furnace block.
            registration.addIngredientInfo(FactoryContent.FURNACES.block(tier).orElseThrow().get(),
                    Component.translatable("jei.melnevex_tech.electric_furnace_info",
                            tier.label(), spec.lanes(), TierStat.number(spec.ticksPerItem() / 20.0),
                            Math.round(spec.joulesPerItem()),
                            TierStat.number(spec.milliwattsPerLane() / 1000.0)));
        }
        // Every Tier is visited, but ifPresent skips those without a kit. The page gets the
        // previous tier's number and this tier's number: a tier numbered 3 that follows tier 2
        // gives 2 and 3, while a tier with no previous one passes its own number twice.
        for (var tier : com.melnevex.core.tier.Tier.values()) {
            TierContent.kit(tier).ifPresent(kit -> registration.addIngredientInfo(kit.get(),
                    Component.translatable("jei.melnevex_tech.tier_kit_info",
                            tier.previous().orElse(tier).number(), tier.number())));
        }
        registration.addIngredientInfo(LogisticsContent.ITEM_PIPE_1.get(),
                Component.translatable("jei.melnevex_tech.item_pipe_info"));
        registration.addIngredientInfo(LogisticsContent.ITEM_TANK_1.get(),
                Component.translatable("jei.melnevex_tech.item_tank_info"));
        registration.addIngredientInfo(LogisticsContent.ITEM_CONTROLLER_1.get(),
                Component.translatable("jei.melnevex_tech.item_controller_info"));
        registration.addIngredientInfo(LogisticsContent.FLUID_TANK_1_ITEM.get(),
                Component.translatable("jei.melnevex_tech.fluid_tank_info"));
        registration.addIngredientInfo(LogisticsContent.FLUID_CONTROLLER_1_ITEM.get(),
                Component.translatable("jei.melnevex_tech.fluid_controller_info"));
        registration.addIngredientInfo(LogisticsContent.ASSEMBLER_1.get(),
                Component.translatable("jei.melnevex_tech.assembler_info"));
        registration.addIngredientInfo(RackContent.SERVER_RACK.get(),
                Component.translatable("jei.melnevex_tech.server_rack_info"));
        registration.addIngredientInfo(RackContent.VALVE_CHASSIS.get(),
                Component.translatable("jei.melnevex_tech.valve_chassis_info"));
        registration.addIngredientInfo(PartsContent.TRANSISTOR_CHASSIS.get(),
                Component.translatable("jei.melnevex_tech.transistor_chassis_info"));
        registration.addIngredientInfo(PartsContent.TRANSISTOR_CPU.get(),
                Component.translatable("jei.melnevex_tech.cpu_info"));
        registration.addIngredientInfo(PartsContent.CORE_MEMORY_32K.get(),
                Component.translatable("jei.melnevex_tech.memory_info"));
        // All three microcontroller sizes share one info key, so they show the same text.
        for (var chip : List.of(ElectronicsContent.MICROCONTROLLER_256B.get(),
                ElectronicsContent.MICROCONTROLLER_1K.get(), ElectronicsContent.MICROCONTROLLER_4K.get())) {
            registration.addIngredientInfo(chip,
                Component.translatable("jei.melnevex_tech.microcontroller_info"));
        }
        registration.addIngredientInfo(ElectronicsContent.LOGIC_BOARD.get(),
                Component.translatable("jei.melnevex_tech.logic_board_info"));
        registration.addIngredientInfo(ResearchContent.RESEARCH_LAB.get(),
                Component.translatable("jei.melnevex_tech.research_lab_info"));
        registration.addIngredientInfo(PartsContent.CHIPSET_CPU.get(),
                Component.translatable("jei.melnevex_tech.chipset_cpu_info"));
        registration.addIngredientInfo(PartsContent.MEMORY_MODULE_256K.get(),
                Component.translatable("jei.melnevex_tech.memory_module_256k_info"));
        registration.addIngredientInfo(PartsContent.NETWORK_CARD.get(),
                Component.translatable("jei.melnevex_tech.network_card_info"));
        // Shares the memory_info key used for CORE_MEMORY_32K above, so both core memories show
        // one text.
        registration.addIngredientInfo(PartsContent.CORE_MEMORY_128K.get(),
                Component.translatable("jei.melnevex_tech.memory_info"));
        registration.addIngredientInfo(NetContent.ROUTER.get(),
                Component.translatable("jei.melnevex_tech.router_info"));
        registration.addIngredientInfo(NetContent.EXCHANGE.get(),
                Component.translatable("jei.melnevex_tech.exchange_info"));
        registration.addIngredientInfo(OuternetContent.INTERNET_DISH.get(),
                Component.translatable("jei.melnevex_tech.internet_dish_info"));
        registration.addIngredientInfo(RackContent.CONSOLE.get(),
                Component.translatable("jei.melnevex_tech.console_info"));
        registration.addIngredientInfo(RackContent.VACUUM_TUBE.get(),
                Component.translatable("jei.melnevex_tech.vacuum_tube_info"));
        registration.addIngredientInfo(SteamContent.FLUID_PIPE_1.get(),
                Component.translatable("jei.melnevex_tech.fluid_pipe_info"));
        registration.addIngredientInfo(SteamContent.WATER_PUMP_1.get(),
                Component.translatable("jei.melnevex_tech.water_pump_info"));
        registration.addIngredientInfo(SteamContent.BOILER_1.get(),
                Component.translatable("jei.melnevex_tech.boiler_info"));
        registration.addIngredientInfo(SteamContent.STEAM_TURBINE_1.get(),
                Component.translatable("jei.melnevex_tech.steam_turbine_info"));
        // Both lift loops build their keys from the registry path as the implant loop does, so
        // each item added to either list needs a translation key of the form
        // jei.melnevex_tech.<path>_info.
        for (var lift : List.of(LiftContent.PULLEY_ITEM, LiftContent.CRANK_ITEM, LiftContent.BRAKE_ITEM,
                LiftContent.COUNTERWEIGHT_ITEM, LiftContent.HEADFRAME_ITEM,
                LiftContent.ELECTRIC_WINCH_ITEM, LiftContent.STEAM_WINDER_ITEM,
                LiftContent.LANDING_ITEM)) {
            registration.addIngredientInfo(lift.get(),
                Component.translatable("jei.melnevex_tech." + lift.getId().getPath() + "_info"));
        }
        for (var car : List.of(LiftContent.PLATFORM_ITEM, LiftContent.CAGE_ITEM,
                LiftContent.SKIP_ITEM)) {
            registration.addIngredientInfo(car.get(),
                Component.translatable("jei.melnevex_tech." + car.getId().getPath() + "_info"));
        }
        registration.addIngredientInfo(ElectricityContent.BATTERY_BANK_1_ITEM.get(),
                Component.translatable("jei.melnevex_tech.battery_bank_info"));
        registration.addIngredientInfo(RealityContent.MATTER_PRINTER_ITEM.get(),
                Component.translatable("jei.melnevex_tech.matter_printer_info"));
        registration.addIngredientInfo(RealityContent.ZONE_PROJECTOR_ITEM.get(),
                Component.translatable("jei.melnevex_tech.zone_projector_info"));
        registration.addIngredientInfo(RealityContent.DIMENSION_CREATOR_ITEM.get(),
                Component.translatable("jei.melnevex_tech.dimension_creator_info"));
        registration.addIngredientInfo(RealityContent.GATEWAY_ITEM.get(),
                Component.translatable("jei.melnevex_tech.gateway_info"));
        // Every world core shares the single world_core_info key.
        for (var core : RealityContent.WORLD_CORES) {
            registration.addIngredientInfo(core.get(),
                    Component.translatable("jei.melnevex_tech.world_core_info"));
        }
        registration.addIngredientInfo(ComputerContent.NETWORK_PROBE.get(),
                Component.translatable("jei.melnevex_tech.network_probe_info"));
        registration.addIngredientInfo(ComputerContent.DATA_CABLE_1.get(),
                Component.translatable("jei.melnevex_tech.data_cable_info"));
        registration.addIngredientInfo(CoreItems.COPPER_WIRE.get(),
                Component.translatable("jei.melnevex_tech.copper_wire_info"));
        // This key sits under the melnevex_core namespace, unlike every other info key registered
        // here.
        registration.addIngredientInfo(DowsingGoggles.GOGGLES.get(),
                Component.translatable("jei.melnevex_core.dowsing_goggles_info"));
        registration.addIngredientInfo(CoreNature.RAW_LATEX.get(),
                Component.translatable("jei.melnevex_tech.raw_latex_info"));
        registration.addIngredientInfo(CoreNature.RUBBER.get(),
                Component.translatable("jei.melnevex_tech.rubber_info"));
        // The etched circuit board shows the gate_library_info text, a key that does not follow
        // the item's name, so renaming either side means keeping the pair in step.
        registration.addIngredientInfo(ElectronicsContent.ETCHED_CIRCUIT_BOARD.get(),
                Component.translatable("jei.melnevex_tech.gate_library_info"));
        registration.addIngredientInfo(RopeContent.ROPE_ITEM.get(),
                Component.translatable("jei.melnevex_tech.rope_info"));
        registration.addIngredientInfo(RopeContent.ROPE_LADDER_ITEM.get(),
                Component.translatable("jei.melnevex_tech.rope_ladder_info"));
        registration.addIngredientInfo(RopeContent.ROPE_COIL.get(),
                Component.translatable("jei.melnevex_tech.rope_coil_info"));
        // The travel, pressure and water-control modules add their own recipes and info pages
        // through the same registration, after everything above.
        TravelJei.register(registration);
        PressureJei.register(registration);
        WaterControlJei.register(registration);
    }

    @Override
    public void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
        // Transfer handlers let JEI's move-items button fill the workshop and electronics-lab
        // menus from the player's inventory; this plugin registers them for these two categories
        // alone.
        registration.addRecipeTransferHandler(new WorkshopTransferInfo());
        registration.addRecipeTransferHandler(new ElectronicsLabTransferInfo());
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        // The rectangle is computed on each call from the screen's width and height, so it follows
        // the screen's current size.
        registration.addGuiContainerHandler(TerminalScreen.class, new IGuiContainerHandler<TerminalScreen>() {
            @Override
            public List<net.minecraft.client.renderer.Rect2i> getGuiExtraAreas(TerminalScreen screen) {
                // Declare the terminal's entire screen as an extra area so JEI's overlay stays off it.
                return List.of(new net.minecraft.client.renderer.Rect2i(0, 0, screen.width, screen.height));
            }
        });
        // The generic registration also applies the handler to UiContainerScreen subclasses, and
        // each screen reports its own areas through extraAreas() rather than a fixed rectangle.
        registration.addGenericGuiContainerHandler(UiContainerScreen.class,
                new IGuiContainerHandler<UiContainerScreen<?>>() {
            @Override
            public List<net.minecraft.client.renderer.Rect2i> getGuiExtraAreas(UiContainerScreen<?> screen) {
                return screen.extraAreas();
            }
        });
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // A catalyst marks its item as the machine for that category, so looking up the item's
        // uses opens the category.
        registration.addRecipeCatalyst(MelneVexTech.COAL_METAL_FORMER.get(), FORMING);
        registration.addRecipeCatalyst(MelneVexTech.MACHINE_WORKSHOP.get(), WORKSHOP);
        registration.addRecipeCatalyst(ElectronicsContent.SMALL_ELECTRONICS_LAB.get(), ELECTRONICS_LAB);
        // Only furnaces of available tiers act as smelting catalysts.
        for (var tier : FactoryContent.FURNACES.tiers()) {
            if (TierContent.available(tier)) {
                registration.addRecipeCatalyst(FactoryContent.FURNACES.block(tier).orElseThrow().get(),
                        RecipeTypes.SMELTING);
            }
        }
        // Each existing kit becomes a catalyst for TIER_UPGRADE; tiers without a kit add nothing.
        for (var tier : com.melnevex.core.tier.Tier.values()) {
            TierContent.kit(tier).ifPresent(kit -> registration.addRecipeCatalyst(kit.get(), TIER_UPGRADE));
        }
        // ASSEMBLER_1 is shown as a station for vanilla crafting recipes.
        registration.addRecipeCatalyst(LogisticsContent.ASSEMBLER_1.get(), RecipeTypes.CRAFTING);
        // POWER and GAS_PLANT, typed as IRecipeType, take their stations through
        // addCraftingStation; the four items of the generator, pump, boiler and turbine chain are
        // listed for POWER in one call.
        registration.addCraftingStation(POWER, ElectricityContent.COAL_GENERATOR_ITEM.get(),
            SteamContent.WATER_PUMP_1_ITEM.get(), SteamContent.BOILER_1_ITEM.get(),
            SteamContent.STEAM_TURBINE_1_ITEM.get());
        // For each gas machine kind, each available tier of its family adds one station item;
        // orElseThrow fails if the family lists a tier that has no item.
        for (GasMachine kind : GasMachine.values()) {
            var family = PressureContent.family(kind);
            for (var tier : family.tiers()) {
                if (TierContent.available(tier)) {
                    registration.addCraftingStation(GAS_PLANT, family.item(tier).orElseThrow().get());
                }
            }
        }
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime runtime) {
        // Stored first, so the field is set whatever happens during the hiding below.
        this.runtime = runtime;
        // Hide the items of tiers that are not available, if JEI lists them.
        List<ItemStack> hidden = new ArrayList<>();
        // Collects one stack per unavailable tier across every tier family; orElseThrow fails if a
        // family names a tier without an item.
        for (var family : TierFamily.all()) {
            for (var tier : family.tiers()) {
                if (!TierContent.available(tier)) hidden.add(new ItemStack(family.item(tier).orElseThrow().get()));
            }
        }
        // The set holds the Item of every stack JEI currently lists, so the check below ignores
        // counts and components.
        var present = runtime.getIngredientManager().getAllItemStacks().stream()
            .map(ItemStack::getItem).collect(Collectors.toSet());
        // Stacks whose item JEI does not list are dropped, so the removal only targets ingredients
        // JEI actually holds.
        hidden.removeIf(stack -> !present.contains(stack.getItem()));
        // The removal call is skipped when nothing is left to hide.
        if (!hidden.isEmpty()) {
            runtime.getIngredientManager().removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK, hidden);
        }
    }

    @Override
    public void onRuntimeUnavailable() {
        // Clearing the reference keeps no runtime after JEI withdraws it.
        runtime = null;
    }
}
