/*
 * Sets up the mod when the loader constructs it. Content registries, chunk generators, data,
 * items, attributes, gear, magic and creatures each get the mod event bus, and so do three
 * game-test installers. Network registration is attached as a mod-bus listener, while progression
 * and RPG event hooks register themselves without a bus argument. Command registration listens on
 * the global NeoForge bus rather than the mod bus. The loaded mod version is logged last, after
 * every registration call has returned.
 */
package com.melnevex.adventure;

import com.melnevex.adventure.backrooms.BackroomsContent;
import com.melnevex.adventure.command.AdventureCommands;
import com.melnevex.adventure.command.BackroomsCommands;
import com.melnevex.adventure.creature.CreatureBehaviourTests;
import com.melnevex.adventure.creature.CreatureGameTests;
import com.melnevex.adventure.creature.Creatures;
import com.melnevex.adventure.dim.AdventureChunkGenerators;
import com.melnevex.adventure.gear.GearContent;
import com.melnevex.adventure.item.AdventureItems;
import com.melnevex.adventure.magic.BlinkGameTests;
import com.melnevex.adventure.magic.MagicContent;
import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.progression.AdventureProgression;
import com.melnevex.adventure.rpg.AdventureAttributes;
import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.rpg.RpgEvents;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(MelneVexAdventure.MOD_ID)
public final class MelneVexAdventure {
    public static final String MOD_ID = "melnevex_adventure";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The loader supplies the container and this mod's own event bus; nothing here keeps either
     * beyond the constructor.
     */
    public MelneVexAdventure(ModContainer container, IEventBus modBus) {
        BackroomsContent.register(modBus);
        AdventureChunkGenerators.register(modBus);
        AdventureData.register(modBus);
        AdventureItems.register(modBus);
        AdventureAttributes.register(modBus);
        RpgData.register(modBus);
        GearContent.register(modBus);
        MagicContent.register(modBus);
        Creatures.register(modBus);

        CreatureGameTests.install(modBus);
        CreatureBehaviourTests.install(modBus);
        BlinkGameTests.install(modBus);

        // Only a method reference is added here, so network setup runs later, when the mod bus
        // fires the matching event.
        modBus.addListener(AdventureNetwork::register);

        AdventureProgression.registerEvents();
        RpgEvents.register();

        // Commands go on the game-wide bus, not modBus, because their registration event is posted
        // there.
        NeoForge.EVENT_BUS.addListener(BackroomsCommands::register);
        NeoForge.EVENT_BUS.addListener(AdventureCommands::register);

        // The version text comes from the container's mod metadata, so it follows the packaged mod
        // info.
        LOGGER.info(
                "MelneVex_Adventure {} initialized (Backrooms, character progression)",
                container.getModInfo().getVersion());
    }
}
