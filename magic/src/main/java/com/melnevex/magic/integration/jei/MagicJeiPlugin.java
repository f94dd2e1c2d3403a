/*
 * Adds JEI ingredient info pages for a fixed set of Magic's items. JEI picks up the class through
 * its annotation, reads the plugin id from getPluginUid, then calls registerRecipes. Each item is
 * paired with a short key, and the private info helper turns that key into a translatable text and
 * attaches it to the item. The four bound tools are fed through a loop so they all share one page
 * text. No state is kept apart from the constant plugin id.
 */
package com.melnevex.magic.integration.jei;

import com.melnevex.core.magic.CoreMagic;
import com.melnevex.magic.MagicContent;
import com.melnevex.magic.school.ElementsContent;
import com.melnevex.magic.school.eldritch.EldritchContent;
import com.melnevex.magic.school.electric.ElectricContent;
import com.melnevex.magic.school.mind.MindContent;
import com.melnevex.magic.school.necromancy.NecroContent;
import com.melnevex.magic.school.oneiromancy.OneiroContent;
import com.melnevex.magic.school.pestilence.PestilenceContent;
import com.melnevex.magic.school.space.SpaceContent;
import com.melnevex.magic.school.time.TimeContent;
import com.melnevex.magic.school.voids.VoidContent;
import com.melnevex.magic.school.xenomancy.BoundToolItem;
import com.melnevex.magic.school.xenomancy.XenoContent;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Magic's JEI hook: ingredient info pages for Magic's items.
 */
@JeiPlugin
public final class MagicJeiPlugin implements IModPlugin {
    /**
     * JEI tells plugins apart by this id. Changing the namespace or the "jei" path gives the
     * plugin a new identity.
     */
    private static final Identifier UID = Identifier.fromNamespaceAndPath("melnevex_magic", "jei");

    /**
     * Always returns the same constant, so the id stays stable across calls and game sessions.
     */
    @Override
    public Identifier getPluginUid() {
        return UID;
    }

    /**
     * Every entry calls get() on a deferred registration, so this only works once those items have
     * been registered. Each entry is a separate addIngredientInfo call, and the order here only
     * decides the order of registration.
     */
    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // Each key must have a matching "jei.melnevex_magic.<key>_info" entry in the language
        // files, or the page shows the raw key.
        info(registration, MagicContent.RUNE_DESK_ITEM.get(), "rune_desk");
        // This shard comes from the core module's CoreMagic rather than Magic's own content, but
        // its text key still sits under this mod's "jei.melnevex_magic." prefix.
        info(registration, CoreMagic.TUFT_SHARD.get(), "tuft_shard");
        info(registration, MagicContent.TUFT_WAND.get(), "tuft_wand");
        info(registration, MagicContent.SPELL_SCROLL.get(), "spell_scroll");
        info(registration, ElementsContent.HEARTH_ITEM.get(), "hearth");
        info(registration, ElementsContent.STANDING_STONE_ITEM.get(), "standing_stone");
        info(registration, ElementsContent.RAIN_BASIN_ITEM.get(), "rain_basin");
        info(registration, ElementsContent.WEATHERVANE_ITEM.get(), "weathervane");
        info(registration, ElementsContent.EMBER.get(), "ember");
        info(registration, ElementsContent.DEEP_GRIT.get(), "deep_grit");
        info(registration, ElementsContent.SPRING_SALT.get(), "spring_salt");
        info(registration, ElementsContent.STILL_FEATHER.get(), "still_feather");
        info(registration, SpaceContent.ANCHOR_STONE_ITEM.get(), "anchor_stone");
        info(registration, TimeContent.HOURGLASS_ITEM.get(), "hourglass");
        info(registration, VoidContent.VOID_WELL_ITEM.get(), "void_well");
        info(registration, ElectricContent.STORM_JAR_ITEM.get(), "storm_jar");
        info(registration, SpaceContent.ANCHOR_CHIP.get(), "anchor_chip");
        info(registration, TimeContent.HOURGLASS_SAND.get(), "hourglass_sand");
        info(registration, VoidContent.NULL_ASH.get(), "null_ash");
        info(registration, ElectricContent.CHARGED_JAR.get(), "charged_jar");
        info(registration, PestilenceContent.CULTURE_JAR_ITEM.get(), "culture_jar");
        info(registration, PestilenceContent.CULTURE.get(), "culture");
        info(registration, PestilenceContent.MOULD_CULTURE.get(), "mould_culture");
        info(registration, PestilenceContent.MOULD_ANTIBIOTIC.get(), "mould_antibiotic");
        info(registration, PestilenceContent.STRAIN_VIAL.get(), "strain_vial");
        info(registration, OneiroContent.SLEEP_LOOM_ITEM.get(), "sleep_loom");
        info(registration, OneiroContent.DREAM_THREAD.get(), "dream_thread");
        info(registration, NecroContent.OSSUARY_ITEM.get(), "ossuary");
        info(registration, NecroContent.GRAVE_DUST.get(), "grave_dust");
        info(registration, XenoContent.BINDING_CIRCLE_ITEM.get(), "binding_circle");
        info(registration, XenoContent.BINDING_CHALK.get(), "binding_chalk");
        info(registration, XenoContent.WRIT.get(), "writ");
        info(registration, XenoContent.PACT_SEAL.get(), "pact_seal");
        info(registration, XenoContent.EMBERKIN_SEAL.get(), "emberkin_seal");
        info(registration, XenoContent.BRIMWARDEN_SEAL.get(), "brimwarden_seal");
        info(registration, XenoContent.LAMPWISP_SEAL.get(), "lampwisp_seal");
        info(registration, XenoContent.TALLYMITE_SEAL.get(), "tallymite_seal");
        // All four tools map to the single key "fold_tool", so they show the same info text. A new
        // bound tool needs to be added to this list to get a page.
        for (DeferredItem<BoundToolItem> tool : List.of(
                XenoContent.FOLD_PICK, XenoContent.FOLD_AXE,
                XenoContent.FOLD_SPADE, XenoContent.FOLD_BLADE)) {
            info(registration, tool.get(), "fold_tool");
        }
        info(registration, MindContent.HEARTSTRING.get(), "heartstring");
        info(registration, EldritchContent.LISTENING_STONE_ITEM.get(), "listening_stone");
        info(registration, EldritchContent.INSIGHT_SHARD.get(), "insight_shard");
        info(registration, EldritchContent.FIGMENT_DUST.get(), "figment_dust");
    }

    /**
     * Builds the key by plain concatenation. For example, key "writ" becomes
     * "jei.melnevex_magic.writ_info". asItem() lets both item and block-backed entries be passed,
     * since JEI attaches the info to the Item.
     */
    private static void info(IRecipeRegistration registration, ItemLike item, String key) {
        registration.addIngredientInfo(item.asItem(),
                Component.translatable("jei.melnevex_magic." + key + "_info"));
    }
}
