/*
 * Connects the mod's content to JEI in the order JEI calls it. Categories are created first with
 * item icons. Recipes and info pages are registered next, and then the blocks that run each recipe
 * type are marked as catalysts. Once the runtime exists, items of unavailable tiers are hidden.
 * The four RecipeType constants are the shared keys that tie each category to its recipes and
 * catalysts. TierContent.available(tier) gates furnace info pages, furnace catalysts and the
 * hiding pass alike, and two GUI handlers tell JEI which screen regions to keep clear.
 */
package com.melnevex.tech.integration.jei;

import com.melnevex.core.CoreItems;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.nature.CoreNature;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.MelneVexTech;
import com.melnevex.tech.computer.ComputerContent;
import com.melnevex.tech.computer.client.TerminalScreen;
import com.melnevex.tech.computer.net.NetContent;
import com.melnevex.tech.computer.parts.PartsContent;
import com.melnevex.tech.computer.rack.RackContent;
import com.melnevex.tech.electricity.ElectricityContent;
import com.melnevex.tech.electronics.ElectronicsContent;
import com.melnevex.tech.electronics.MicrocontrollerItem;
import com.melnevex.tech.logistics.LogisticsContent;
import com.melnevex.tech.machine.FormingRecipe;
import com.melnevex.tech.machine.furnace.FactoryContent;
import com.melnevex.tech.machine.furnace.FurnaceTier;
import com.melnevex.tech.reality.RealityContent;
import com.melnevex.tech.reality.WorldCoreItem;
import com.melnevex.tech.research.ResearchContent;
import com.melnevex.tech.steam.SteamContent;
import com.melnevex.tech.tier.TierContent;
import com.melnevex.tech.tier.TierFamily;
import com.melnevex.tech.tier.TierStat;
import com.melnevex.tech.travel.lift.LiftCarItem;
import com.melnevex.tech.travel.lift.LiftContent;
import com.melnevex.tech.travel.rope.RopeContent;
import com.melnevex.tech.workshop.MachineWorkshopRecipe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.common.Internal;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * MelneVex's own JEI plugin: the Coal Metal Former's forming recipes, the machine
 * workshop's recipes, the electronics lab and tier upgrades, plus info pages.
 */
@JeiPlugin
public final class MelneVexJeiPlugin implements IModPlugin {

    /**
     * Key that joins FormerRecipeCategory, the FormingRecipe values registered in registerRecipes
     * and the former's catalyst; all three must use this same instance or the recipes will not
     * appear under the category.
     */
    public static final RecipeType<FormingRecipe> FORMING =
            RecipeType.create("melnevex_tech", "forming", FormingRecipe.class);

    /**
     * Workshop recipes come straight from the client-synced recipe list.
     */
    public static final RecipeType<RecipeHolder<MachineWorkshopRecipe>> WORKSHOP =
            RecipeType.createRecipeHolderType(
                    Identifier.fromNamespaceAndPath("melnevex_tech", "machine_workshop"));

    /**
     * Same role for the electronics lab: the category, ElectronicsLabJeiRecipe.all() and the lab
     * catalyst all refer to this key.
     */
    public static final RecipeType<ElectronicsLabJeiRecipe> ELECTRONICS_LAB =
            RecipeType.create("melnevex_tech", "electronics_lab", ElectronicsLabJeiRecipe.class);

    /**
     * Key shared by TierUpgradeCategory.getRecipeType, the TierUpgradeJeiRecipe.all() registration
     * and every kit catalyst.
     */
    public static final RecipeType<TierUpgradeJeiRecipe> TIER_UPGRADE =
            RecipeType.create("melnevex_tech", "tier_upgrade", TierUpgradeJeiRecipe.class);

    /**
     * Identifies this plugin to JEI; it uses the same melnevex_tech namespace as the recipe types,
     * with the path jei.
     */
    private static final Identifier UID = Identifier.fromNamespaceAndPath("melnevex_tech", "jei");
    /**
     * Set in onRuntimeAvailable and reset to null in onRuntimeUnavailable, so it is non-null only
     * between those two callbacks.
     */
    private IJeiRuntime runtime;

    @Override
    public Identifier getPluginUid() {
        return UID;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        // The GUI helper turns item-likes into icons, and each category gets the block or item
        // that performs its recipes as its icon.
        IGuiHelper gui = registration.getJeiHelpers().getGuiHelper();
        // The tier-upgrade icon is the kit of TierContent.HIGHEST_AVAILABLE, and orElseThrow makes
        // category registration fail if that tier has no kit. The plus sign and arrow are JEI's
        // stock drawables, passed in because the category draws them itself.
        registration.addRecipeCategories(
                new FormerRecipeCategory(gui.createDrawableItemLike(MelneVexTech.COAL_METAL_FORMER.get())),
                new WorkshopRecipeCategory(gui.createDrawableItemLike(MelneVexTech.MACHINE_WORKSHOP.get())),
                new ElectronicsLabRecipeCategory(gui.createDrawableItemLike(ElectronicsContent.SMALL_ELECTRONICS_LAB.get())),
                new TierUpgradeCategory(
                        gui.createDrawableItemLike(TierContent.kit(TierContent.HIGHEST_AVAILABLE).orElseThrow().get()),
                        gui.getRecipePlusSign(), gui.getRecipeArrow()));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // Every FormingRecipe value is registered, with no availability filter.
        registration.addRecipes(FORMING, Arrays.asList(FormingRecipe.values()));
        // Workshop recipes are read from the recipe set the client received and filtered to the
        // workshop recipe type. The list therefore holds whatever that set contained when JEI
        // asked for recipes.
        List<RecipeHolder<MachineWorkshopRecipe>> recipes = Internal.getClientSyncedRecipes()
                .byType(MelneVexTech.WORKSHOP_RECIPE_TYPE.get()).stream().toList();
        registration.addRecipes(WORKSHOP, recipes);
        // Both lists are built in code rather than read from recipe data;
        // TierUpgradeJeiRecipe.all() already drops steps whose target tier is unavailable or has
        // no kit.
        registration.addRecipes(ELECTRONICS_LAB, ElectronicsLabJeiRecipe.all());
        registration.addRecipes(TIER_UPGRADE, TierUpgradeJeiRecipe.all());

        registration.addIngredientInfo(MelneVexTech.MACHINE_WORKSHOP.get(),
                Component.translatable("jei.melnevex_tech.workshop_info"));
        // only furnace tiers that are available get an info page
        for (Tier tier : FactoryContent.FURNACES.tiers()) {
            if (!TierContent.available(tier)) continue;
            // The info text takes five arguments in this order: tier label, lane count, seconds
            // per item, joules per item and watts per lane.
            FurnaceTier spec = FactoryContent.FURNACES.spec(tier);
            // Ticks convert at 20 per second and milliwatts divide by 1000, so a spec with 100
            // ticks per item and 2500 mW per lane passes 5.0 and 2.5 through TierStat.number.
            // Joules are rounded to a whole number, and orElseThrow requires every available
            // furnace tier to have a block.
            registration.addIngredientInfo(FactoryContent.FURNACES.block(tier).orElseThrow().get(),
                    Component.translatable("jei.melnevex_tech.electric_furnace_info", tier.label(),
                            spec.lanes(), TierStat.number(spec.ticksPerItem() / 20.0),
                            Math.round(spec.joulesPerItem()),
                            TierStat.number(spec.milliwattsPerLane() / 1000.0)));
        }
        // This loop walks every Tier, not just the furnace tiers, so any tier that has a kit gets
        // a page.
        for (Tier tier : Tier.values()) {
            // The page names the tier the kit upgrades from and the tier it upgrades to. A tier
            // numbered 3 whose previous tier is 2 passes (2, 3), while a tier T with no previous
            // tier passes (T, T) rather than failing.
            TierContent.kit(tier).ifPresent(kit -> registration.addIngredientInfo(kit.get(),
                    Component.translatable("jei.melnevex_tech.tier_kit_info",
                            tier.previous().orElse(tier).number(), tier.number())));
        }
        // Each entry below pairs one item with a fixed translation key, and some keys are shared:
        // memory_info serves both core memory sizes.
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
        // all three share one info page
        for (MicrocontrollerItem chip : List.of(ElectronicsContent.MICROCONTROLLER_256B.get(),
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
        // Reuses memory_info, the same page as CORE_MEMORY_32K.
        registration.addIngredientInfo(PartsContent.CORE_MEMORY_128K.get(),
                Component.translatable("jei.melnevex_tech.memory_info"));
        registration.addIngredientInfo(NetContent.ROUTER.get(),
                Component.translatable("jei.melnevex_tech.router_info"));
        registration.addIngredientInfo(NetContent.EXCHANGE.get(),
                Component.translatable("jei.melnevex_tech.exchange_info"));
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
        // The translation key is built from each item's registry path, so an item whose id path is
        // p reads jei.melnevex_tech.p_info. Renaming an item's id also changes the key its
        // language entry must use.
        for (DeferredItem<BlockItem> lift : List.of(LiftContent.PULLEY_ITEM, LiftContent.CRANK_ITEM, LiftContent.BRAKE_ITEM,
                LiftContent.COUNTERWEIGHT_ITEM, LiftContent.HEADFRAME_ITEM,
                LiftContent.ELECTRIC_WINCH_ITEM, LiftContent.STEAM_WINDER_ITEM,
                LiftContent.LANDING_ITEM)) {
            registration.addIngredientInfo(lift.get(), Component.translatable(
                    "jei.melnevex_tech." + lift.getId().getPath() + "_info"));
        }
        // Lift cars follow the same id-derived key rule as the lift blocks above.
        for (DeferredItem<LiftCarItem> car : List.of(LiftContent.PLATFORM_ITEM, LiftContent.CAGE_ITEM, LiftContent.SKIP_ITEM)) {
            registration.addIngredientInfo(car.get(), Component.translatable(
                    "jei.melnevex_tech." + car.getId().getPath() + "_info"));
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
        // one shared page for every world core
        for (DeferredItem<WorldCoreItem> core : RealityContent.WORLD_CORES) {
            registration.addIngredientInfo(core.get(),
                    Component.translatable("jei.melnevex_tech.world_core_info"));
        }
        registration.addIngredientInfo(ComputerContent.NETWORK_PROBE.get(),
                Component.translatable("jei.melnevex_tech.network_probe_info"));
        registration.addIngredientInfo(ComputerContent.DATA_CABLE_1.get(),
                Component.translatable("jei.melnevex_tech.data_cable_info"));
        // Items from the core module's CoreItems and CoreNature also get their pages here, under
        // melnevex_tech keys.
        registration.addIngredientInfo(CoreItems.COPPER_WIRE.get(),
                Component.translatable("jei.melnevex_tech.copper_wire_info"));
        registration.addIngredientInfo(CoreNature.RAW_LATEX.get(),
                Component.translatable("jei.melnevex_tech.raw_latex_info"));
        registration.addIngredientInfo(CoreNature.RUBBER.get(),
                Component.translatable("jei.melnevex_tech.rubber_info"));
        registration.addIngredientInfo(ElectronicsContent.ETCHED_CIRCUIT_BOARD.get(),
                Component.translatable("jei.melnevex_tech.gate_library_info"));
        registration.addIngredientInfo(RopeContent.ROPE_ITEM.get(),
                Component.translatable("jei.melnevex_tech.rope_info"));
        registration.addIngredientInfo(RopeContent.ROPE_LADDER_ITEM.get(),
                Component.translatable("jei.melnevex_tech.rope_ladder_info"));
        registration.addIngredientInfo(RopeContent.ROPE_COIL.get(),
                Component.translatable("jei.melnevex_tech.rope_coil_info"));
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        // the terminal fills the whole screen: report all of it as an extra area
        registration.addGuiContainerHandler(TerminalScreen.class, new IGuiContainerHandler<>() {
            @Override
            public List<Rect2i> getGuiExtraAreas(TerminalScreen screen) {
                // The rectangle starts at the screen origin and spans its full width and height,
                // so JEI treats the whole terminal as occupied and keeps its overlay off it.
                return List.of(new Rect2i(0, 0, screen.width, screen.height));
            }
        });
        // every UI-engine screen reports its own extra areas
        registration.addGenericGuiContainerHandler(UiContainerScreen.class,
                new IGuiContainerHandler<UiContainerScreen<?>>() {
            @Override
            public List<Rect2i> getGuiExtraAreas(UiContainerScreen<?> screen) {
                return screen.extraAreas();
            }
        });
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // Each catalyst pairs a block or item with a RecipeType, and JEI lists it alongside that
        // type's recipes.
        registration.addRecipeCatalyst(MelneVexTech.COAL_METAL_FORMER.get(), FORMING);
        registration.addRecipeCatalyst(MelneVexTech.MACHINE_WORKSHOP.get(), WORKSHOP);
        registration.addRecipeCatalyst(ElectronicsContent.SMALL_ELECTRONICS_LAB.get(), ELECTRONICS_LAB);
        // Electric furnaces become catalysts for the vanilla smelting category, but only for
        // available tiers, which matches the info-page filter in registerRecipes. Here too,
        // orElseThrow needs a block for each available tier.
        for (Tier tier : FactoryContent.FURNACES.tiers()) {
            if (TierContent.available(tier)) {
                registration.addRecipeCatalyst(FactoryContent.FURNACES.block(tier).orElseThrow().get(),
                        RecipeTypes.SMELTING);
            }
        }
        // Every kit that exists becomes a catalyst, because only the kit's presence is checked
        // here and not whether its tier is available.
        for (Tier tier : Tier.values()) {
            TierContent.kit(tier).ifPresent(
                    kit -> registration.addRecipeCatalyst(kit.get(), TIER_UPGRADE));
        }
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime runtime) {
        this.runtime = runtime;
        // hide the items of tiers that are not available
        List<ItemStack> hidden = new ArrayList<>();
        // Collects one stack for each family item whose tier is unavailable; orElseThrow requires
        // every tier a family lists to have an item.
        for (TierFamily<?, ?> family : TierFamily.all()) {
            for (Tier tier : family.tiers()) {
                if (!TierContent.available(tier)) {
                    hidden.add(new ItemStack(family.item(tier).orElseThrow().get()));
                }
            }
        }
        // only remove what JEI actually has registered
        Set<Item> present = runtime.getIngredientManager().getAllItemStacks()
                .stream().map(ItemStack::getItem).collect(Collectors.toSet());
        // Matching is by Item, so a stack stays in the list if any registered stack has the same
        // item, whatever its count or components. Stacks whose item JEI never registered are
        // dropped before removal.
        hidden.removeIf(stack -> !present.contains(stack.getItem()));
        // Skips the removal call when nothing is left to hide.
        if (!hidden.isEmpty()) {
            runtime.getIngredientManager().removeIngredientsAtRuntime(
                    VanillaTypes.ITEM_STACK, hidden);
        }
    }

    @Override
    public void onRuntimeUnavailable() {
        // Dropping the reference means the plugin no longer holds the runtime after JEI is done
        // with it.
        runtime = null;
    }
}
