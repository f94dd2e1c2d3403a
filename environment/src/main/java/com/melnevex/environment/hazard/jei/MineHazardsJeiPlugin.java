package com.melnevex.environment.hazard.jei;

import com.melnevex.environment.hazard.MineHazards;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * JEI plugin for the underground hazards: registers descriptive information for every hazard item.
 *
 * Class user: JEI (auto-discovered via {@code @JeiPlugin}).
 */
@JeiPlugin
public final class MineHazardsJeiPlugin implements IModPlugin {
    /**
     * Fixed plugin id; JEI keys this plugin's stored state by it, so it must stay stable.
     */
    private static final Identifier UID = Identifier.fromNamespaceAndPath("melnevex_environment", "mine_hazards");

    @Override
    public Identifier getPluginUid() {
        return UID;
    }
    @Override
    public void registerRecipes(final IRecipeRegistration registration) {
        // Each hazard item's registry path picks its info key, so an item named "x" needs the lang
        // entry "jei.melnevex_environment.x_info" or JEI shows the raw key.
        for (final DeferredItem<? extends Item> item : MineHazards.items()) {
            final String path = BuiltInRegistries.ITEM.getKey(item.get()).getPath();
            registration.addIngredientInfo(item.get(), Component.translatable("jei.melnevex_environment." + path + "_info"));
        }
    }
}
