package com.melnevex.environment.integration.jei;

import com.melnevex.environment.EnvironmentContent;
import com.melnevex.environment.InstrumentItem;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.registries.DeferredItem;

/** JEI: long descriptions for each instrument. */
@JeiPlugin
public final class EnvironmentJeiPlugin implements IModPlugin {
    private static final Identifier UID =
            Identifier.fromNamespaceAndPath("melnevex_environment", "jei");

    @Override
    public Identifier getPluginUid() {
        return UID;
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // Each instrument gets its own info page, keyed "jei.melnevex_environment.<instrument
        // id>_info", so every instrument id needs a matching translation entry.
        for (DeferredItem<InstrumentItem> item : EnvironmentContent.instruments()) {
            // The cast picks the ItemLike overload of addIngredientInfo.
            registration.addIngredientInfo((ItemLike) item.get(), Component.translatable(
                    "jei.melnevex_environment." + item.get().instrument().id() + "_info"));
        }
    }
}
