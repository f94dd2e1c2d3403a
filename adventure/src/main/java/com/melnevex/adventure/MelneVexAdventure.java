/*
 * Mod entry point, whose constructor receives the mod container and the mod event bus. It first
 * registers the common config, then each content, data and status registry on the mod bus. After
 * that it installs the game tests, the optional cross-mod bridges, the network listener, the
 * game-bus event handlers and three command registrars on NeoForge.EVENT_BUS. It also hooks a
 * blackout callback that may spawn a Smiler near the affected player, and logs the mod version
 * last.
 */
package com.melnevex.adventure;

import com.melnevex.adventure.backrooms.BackroomsContent;
import com.melnevex.adventure.backrooms.BackroomsEvents;
import com.melnevex.adventure.command.AdventureCommands;
import com.melnevex.adventure.command.BackroomsCommands;
import com.melnevex.adventure.command.SpeciesCommands;
import com.melnevex.adventure.creature.CreatureBehaviourTests;
import com.melnevex.adventure.creature.CreatureGameTests;
import com.melnevex.adventure.creature.Creatures;
import com.melnevex.adventure.creature.mob.Smiler;
import com.melnevex.adventure.dim.AdventureChunkGenerators;
import com.melnevex.adventure.gear.GearContent;
import com.melnevex.adventure.integration.magic.MagicBridge;
import com.melnevex.adventure.item.AdventureItems;
import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.pack.Pack;
import com.melnevex.adventure.pack.PackData;
import com.melnevex.adventure.pack.PackGameTests;
import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.progression.AdventureProgression;
import com.melnevex.adventure.rpg.AdventureAttributes;
import com.melnevex.adventure.rpg.BlinkGameTests;
import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.rpg.RpgEvents;
import com.melnevex.adventure.rpg.SightBridge;
import com.melnevex.adventure.rpg.SightPayGameTests;
import com.melnevex.adventure.species.AdventureStatuses;
import com.melnevex.adventure.species.SpeciesEvents;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * Wires the Backrooms and the character layer together.
 */
@Mod(MelneVexAdventure.MOD_ID)
public final class MelneVexAdventure {
    /**
     * Namespace for this mod's registries; BackroomsContent keeps its own copy of this string, and
     * the two must stay equal.
     */
    public static final String MOD_ID = "melnevex_adventure";
    public static final Logger LOGGER = LogUtils.getLogger();

    public MelneVexAdventure(ModContainer container, IEventBus modBus) {
        AdventureConfig.register(container);
        BackroomsContent.register(modBus);
        AdventureChunkGenerators.register(modBus);
        AdventureData.register(modBus);
        AdventureItems.register(modBus);
        AdventureAttributes.register(modBus);
        RpgData.register(modBus);
        SpeciesEvents.registerMod(modBus);
        GearContent.register(modBus);
        // --- Creatures, status effects, and a chance of a Smiler on each blackout ---
        PackData.register(modBus);
        Creatures.register(modBus);
        AdventureStatuses.init(modBus);
        // The callback gets the level, the player and a random source; nextBoolean makes the
        // Smiler spawn on roughly one blackout in two.
        BackroomsEvents.onBlackout((sl, player, r) -> {
            if (r.nextBoolean())
                Smiler.spawnNear(sl, player, r);
        });

        // Game tests.
        CreatureGameTests.install(modBus);
        CreatureBehaviourTests.install(modBus);
        BlinkGameTests.install(modBus);
        SightPayGameTests.install(modBus);
        PackGameTests.install(modBus);

        // Optional cross-mod bridges.
        MagicBridge.install();
        SightBridge.install();

        // Added as a mod-bus listener, so network payloads are registered when that event fires
        // rather than during this constructor.
        modBus.addListener(AdventureNetwork::register);
        AdventureProgression.registerEvents();
        RpgEvents.register();
        SpeciesEvents.registerGame();
        Pack.registerEvents();

        // Command registrars listen on the game bus (NeoForge.EVENT_BUS), not on the mod bus used
        // above.
        NeoForge.EVENT_BUS.addListener(BackroomsCommands::register);
        NeoForge.EVENT_BUS.addListener(AdventureCommands::register);
        NeoForge.EVENT_BUS.addListener(SpeciesCommands::register);

        // Logged last, so this line appears only if every registration call above returned without
        // throwing.
        LOGGER.info("MelneVex_Adventure {} initialized (Backrooms, character progression)", container.getModInfo().getVersion());
    }

}
