/*
 * Builds the addon when the mod loader constructs it: the constructor hands the mod event bus to
 * each content, school, progression and game-test module so they can attach their registers and
 * listeners. It also attaches game-bus listeners that clean up spell cooldowns and hooks the bend
 * tick. All of this runs once, in the order written, during construction.
 */
package com.melnevex.magic;

import com.melnevex.magic.bend.Bends;
import com.melnevex.magic.bend.Wards;
import com.melnevex.magic.cast.SpellCooldowns;
import com.melnevex.magic.cast.SpellTriggers;
import com.melnevex.magic.cast.TuftHabit;
import com.melnevex.magic.gametest.FabricGameTests;
import com.melnevex.magic.gametest.MagicGameTests;
import com.melnevex.magic.gametest.MagicStatusGameTests;
import com.melnevex.magic.gametest.WandGameTests;
import com.melnevex.magic.gametest.WiringGameTests;
import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.glyph.Glyphs;
import com.melnevex.magic.lore.Lore;
import com.melnevex.magic.net.MagicNetwork;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.MagicRules;
import com.melnevex.magic.school.ElementConditions;
import com.melnevex.magic.school.ElementsContent;
import com.melnevex.magic.school.SchoolGlyphs;
import com.melnevex.magic.school.divine.Divine;
import com.melnevex.magic.school.eldritch.Eldritch;
import com.melnevex.magic.school.electric.ElectricContent;
import com.melnevex.magic.school.mind.Mind;
import com.melnevex.magic.school.necromancy.Necromancy;
import com.melnevex.magic.school.oneiromancy.Oneiromancy;
import com.melnevex.magic.school.pestilence.Pestilence;
import com.melnevex.magic.school.space.SpaceContent;
import com.melnevex.magic.school.time.TimeContent;
import com.melnevex.magic.school.voids.VoidContent;
import com.melnevex.magic.school.witchery.Witchery;
import com.melnevex.magic.school.xenomancy.Xenomancy;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.slf4j.Logger;

/**
 * Entry point for the MelneVex_Magic addon.
 */
@Mod(MelneVexMagic.MOD_ID)
public final class MelneVexMagic {

    /**
     * Namespace shared by this addon's deferred registers and the id of its saved bend data.
     */
    public static final String MOD_ID = "melnevex_magic";
    /**
     * Shared logger; other classes, such as the lenient list codec, write their warnings through
     * it.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    public MelneVexMagic(ModContainer container, IEventBus modBus) {
        Glyphs.register(modBus);
        CommonGlyphs.register(modBus);
        SchoolGlyphs.register(modBus);

        MagicContent.register(modBus);

        ElementsContent.register(modBus);

        ElementConditions.register(modBus);

        SpaceContent.register(modBus);

        TimeContent.register(modBus);

        VoidContent.register(modBus);

        ElectricContent.register(modBus);

        Oneiromancy.register(modBus);

        Necromancy.register(modBus);

        Xenomancy.register(modBus);

        Witchery.register(modBus);

        Divine.register(modBus);

        Pestilence.register(modBus);

        TuftHabit.init(modBus);

        Mind.register(modBus);

        Eldritch.register(modBus);

        Grimoire.register(modBus);

        Lore.register(modBus);

        MagicRules.register(modBus);

        Wards.register(modBus);

        // Network payloads are registered from a mod-bus event, so only the listener is attached
        // here.
        modBus.addListener(MagicNetwork::register);
        SpellTriggers.register();
        // Drops a player's cooldowns by UUID when they log out, so entries do not pile up for
        // players who have left.
        NeoForge.EVENT_BUS.addListener(
                (PlayerEvent.PlayerLoggedOutEvent e) ->
                        SpellCooldowns.forget(e.getEntity().getUUID()));
        // Clears every cooldown once the server stops, so none carry into a world opened later in
        // the same game session.
        NeoForge.EVENT_BUS.addListener(
                (ServerStoppedEvent e) -> SpellCooldowns.reset());

        WandGameTests.install(modBus);
        MagicStatusGameTests.install(modBus);
        // Hooks the bend tick on the game bus, which settles due earth bends every five game ticks
        // in each server level.
        Bends.register();
        MagicGameTests.install(modBus);
        FabricGameTests.install(modBus);
        WiringGameTests.install(modBus);

        // The reported version is read from the mod's metadata.
        LOGGER.info("MelneVex_Magic {} initialized", container.getModInfo().getVersion());
    }
}
