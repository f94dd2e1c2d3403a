package com.melnevex.adventure.integration.jei;

import com.melnevex.adventure.client.PackPanel;
import com.melnevex.adventure.gear.GearContent;
import com.melnevex.adventure.gear.GearItem;
import com.melnevex.core.client.ui.window.ScreenWindows;

import java.util.ArrayList;
import java.util.Collection;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.handlers.IGlobalGuiHandler;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * JEI integration for melnevex-adventure: screen exclusion areas, recipe
 * transfer into the pack's crafting grid, info pages and inlay anvil recipes.
 */
@JeiPlugin
public final class AdventureJeiPlugin implements IModPlugin {

    /**
     * Identifies this plugin to JEI. It sits under the melnevex_adventure namespace, so it cannot
     * clash with other mods' plugins.
     */
    private static final Identifier UID =
            Identifier.fromNamespaceAndPath("melnevex_adventure", "jei");

    @Override
    public Identifier getPluginUid() {
        return UID;
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        // A global handler applies to every screen, not only the pack's own menus.
        registration.addGlobalGuiHandler(new IGlobalGuiHandler() {
            @Override
            public Collection<Rect2i> getGuiExtraAreas() {
                // keep JEI's overlays clear of the pack panel and the
                // windows currently open on screen
                ArrayList<Rect2i> out = new ArrayList<>(PackPanel.areas());
                // Panel areas go into a new list first, so adding the window areas never changes
                // the collection PackPanel returned.
                out.addAll(ScreenWindows.exclusionAreas());
                return out;
            }
        });
    }

    @Override
    public void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
        // the pack is craftable from its own menu
        registration.addRecipeTransferHandler(
                new PackTransferHandler(registration.getTransferHelper()), RecipeTypes.CRAFTING);
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        for (DeferredItem<? extends GearItem> item : GearContent.all()) {
            GearItem gear = item.get();
            // Locale.ROOT keeps the key independent of the user's locale. For example, kind
            // BACKPACK always gives "jei.melnevex_adventure.backpack_info".
            String kind = gear.kind().name().toLowerCase(java.util.Locale.ROOT);
            // legendary gear shares one generic info line
            registration.addIngredientInfo(gear, Component.translatable(gear.legendary()
                    ? "jei.melnevex_adventure.legendary_info"
                    : "jei.melnevex_adventure." + kind + "_info"));
            // Each addIngredientInfo call adds another info page, so one item can get up to three.
            if (gear.kind() != GearItem.Kind.BACKPACK) {
                registration.addIngredientInfo(gear, Component.translatable("jei.melnevex_adventure.inlay_info"));
            }
            // Tier 0 gear gets no ring line page.
            if (gear.tier() > 0) {
                registration.addIngredientInfo(gear, Component.translatable("jei.melnevex_adventure.ring_lines_info"));
            }
        }

        // one anvil page per inlay kind for the plain copper ring
        var factory = registration.getVanillaRecipeFactory();
        java.util.List<mezz.jei.api.recipe.vanilla.IJeiAnvilRecipe> anvil = new java.util.ArrayList<>();
        // The same default ring is the left input on every page and the base for every output.
        var ring = GearContent.COPPER_RING.get().getDefaultInstance();
        for (com.melnevex.adventure.gear.Inlays.Kind k : com.melnevex.adventure.gear.Inlays.kinds()) {
            java.util.List<net.minecraft.world.item.ItemStack> right = new java.util.ArrayList<>();
            java.util.List<net.minecraft.world.item.ItemStack> out = new java.util.ArrayList<>();
            // sample material amounts shown on each page
            for (int n : new int[]{1, 8, 64}) {
                right.add(new net.minecraft.world.item.ItemStack(k.material().get(), n));
                out.add(com.melnevex.adventure.gear.Inlays.withGrains(ring, k, n));
            }
            // The recipe id "melnevex_adventure:inlay/<id>" must be unique, so each kind's id may
            // appear only once.
            anvil.add(factory.createAnvilRecipe(java.util.List.of(ring), right, out,
                    Identifier.fromNamespaceAndPath("melnevex_adventure", "inlay/" + k.id())));
        }
        registration.addRecipes(RecipeTypes.ANVIL, anvil);

        // an info page for each creature's egg
        for (com.melnevex.adventure.creature.Creature<?> c :
                com.melnevex.adventure.creature.Creatures.all()) {
            // Unlike creature items, eggs get a page whether or not the key is translated.
            registration.addIngredientInfo(c.egg(),
                    Component.translatable("creature.melnevex_adventure." + c.id() + ".info"));
        }
        // creature items get an info page only where a translation exists
        for (DeferredItem<? extends Item> ci :
                com.melnevex.adventure.creature.CreatureItems.all()) {
            String key = "creature.melnevex_adventure.item."
                    + ci.getId().getPath() + ".info";
            // The check uses the language that is loaded when recipes are registered.
            if (Language.getInstance().has(key)) {
                registration.addIngredientInfo(ci.get(), Component.translatable(key));
            }
        }
    }
}
