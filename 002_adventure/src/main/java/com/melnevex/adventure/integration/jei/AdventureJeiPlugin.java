/*
 * Registers JEI information cards for the pack's gear, four magic items, creature eggs and
 * creature items when JEI calls registerRecipes. Each card is a translatable component, so its
 * text is looked up by key whenever it is shown. Gear keys come from each item's kind, except that
 * every legendary item shares one key. Egg keys come from the creature id, and creature-item keys
 * come from the item's registry path.
 */
package com.melnevex.adventure.integration.jei;

import com.melnevex.adventure.creature.Creature;
import com.melnevex.adventure.creature.CreatureItems;
import com.melnevex.adventure.creature.Creatures;
import com.melnevex.adventure.gear.GearContent;
import com.melnevex.adventure.gear.GearItem;
import com.melnevex.adventure.magic.MagicContent;

import java.util.Locale;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Gives JEI an info card for the pack's gear, magic items, creature eggs and creature items.
 *
 * <p>Strings live under {@code jei.melnevex_adventure.*} and {@code creature.melnevex_adventure.*}.
 */
@JeiPlugin
public final class AdventureJeiPlugin implements IModPlugin {

    /**
     * JEI tells plugins apart by this id, which getPluginUid returns.
     */
    private static final Identifier UID = Identifier.fromNamespaceAndPath("melnevex_adventure", "jei");

    @Override
    public Identifier getPluginUid() { return UID; }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // Gear: one info card per kind; legendary items all share one.
        for (DeferredItem<GearItem> entry : GearContent.all()) {
            var gear = entry.get();
            // Locale.ROOT keeps the key the same whatever the default locale is; for example, a
            // kind named AXE gives jei.melnevex_adventure.axe_info.
            var kind = gear.kind().name().toLowerCase(Locale.ROOT);
            // The legendary test comes first, so a legendary item's kind never picks its key.
            var key = gear.legendary()
                    ? "jei.melnevex_adventure.legendary_info"
                    : "jei.melnevex_adventure." + kind + "_info";
            registration.addIngredientInfo(gear, Component.translatable(key));
        }

        // Magic items.
        registration.addIngredientInfo(MagicContent.RUNE_DESK_ITEM.get(),
                Component.translatable("jei.melnevex_adventure.rune_desk_info"));
        registration.addIngredientInfo(MagicContent.TUFT_SHARD.get(),
                Component.translatable("jei.melnevex_adventure.tuft_shard_info"));
        registration.addIngredientInfo(MagicContent.TUFT_WAND.get(),
                Component.translatable("jei.melnevex_adventure.tuft_wand_info"));
        registration.addIngredientInfo(MagicContent.SPELL_SCROLL.get(),
                Component.translatable("jei.melnevex_adventure.spell_scroll_info"));
        // Creature eggs.
        for (Creature<?> creature : Creatures.all()) {
            // Unlike creature items below, eggs get a card without checking that the string
            // exists.
            registration.addIngredientInfo(creature.egg(),
                    Component.translatable("creature.melnevex_adventure." + creature.id() + ".info"));
        }
        for (DeferredItem<? extends Item> item : CreatureItems.all()) {
            // For example, an item whose registry path is foo gives
            // creature.melnevex_adventure.item.foo.info.
            var key = "creature.melnevex_adventure.item." + item.getId().getPath() + ".info";
            // Only items that have a description string get a card, so no raw key is shown.
            if (Language.getInstance().has(key)) {
                registration.addIngredientInfo(item.get(), Component.translatable(key));
            }
        }
    }
}
