package com.melnevex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.melnevex.portals.dim.planet.PlanetChunkGenerator;
import com.melnevex.portals.dim.planet.PlanetWorlds;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.PresetEditorManager;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Portals' client parts joined at a client start: its keys, and a handler for each payload on the side it goes to. */
class PortalsClientJobsTest {
    private static final List<String> LOG = new ArrayList<>();
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start(Dist.CLIENT, LOG::add);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void theMapKeysAreBoundAndSeamlessCrossingIsHandledOnBothSides() {
        assertTrue(LOG.stream().anyMatch(l -> l.startsWith("melnevex_portals: RegisterKeyMappingsEvent.mappings registered ")), LOG.toString());
        var portals = PayloadRegistrar.CHANNELS.entrySet().stream().filter(e -> e.getKey().getNamespace().equals("melnevex_portals")).toList();
        for (var channel : portals) {
            var c = channel.getValue();
            assertTrue((!c.toClient || c.clientHandler != null) && (!c.toServer || c.serverHandler != null), channel.getKey().toString());
        }
        assertTrue(PayloadRegistrar.CHANNELS.get(Identifier.fromNamespaceAndPath("melnevex_portals", "seamless_handoff")).clientHandler != null);
        assertTrue(PayloadRegistrar.CHANNELS.get(Identifier.fromNamespaceAndPath("melnevex_portals", "seamless_cross")).serverHandler != null);
    }

    /** The planet world types load, each with a planet generator; its Customize screen opens on that planet, and Done keeps it. */
    @Test
    void eachPlanetWorldTypeOpensItsCustomizeScreenOnItsPlanet() {
        for (var type : List.of(PlanetWorlds.WORLD_TYPE, PlanetWorlds.TALL_WORLD_TYPE, PlanetWorlds.COMPACT_WORLD_TYPE,
                PlanetWorlds.DEEP_WORLD_TYPE)) {
            WorldDimensions dimensions = RegistryAccess.GLOBAL.get(type).orElseThrow(() -> new AssertionError(type + " did not load"))
                    .value().createWorldDimensions();
            PlanetChunkGenerator planet = assertInstanceOf(PlanetChunkGenerator.class, dimensions.overworld(), type.toString());
            CreateWorldScreen parent = new CreateWorldScreen(new WorldCreationContext(new WorldOptions(1L, true, false),
                    dimensions, RegistryAccess.GLOBAL));
            Screen customize = PresetEditorManager.get(type).createEditScreen(parent, parent.getUiState().getSettings());
            customize.init(480, 320);
            AbstractWidget done = customize.children().stream().filter(c -> c instanceof AbstractWidget w
                    && w.getMessage().equals(CommonComponents.GUI_DONE)).map(AbstractWidget.class::cast).findFirst().orElseThrow();
            customize.mouseClicked(new MouseButtonEvent(done.getX() + 1, done.getY() + 1, new MouseButtonInfo(0, 0)), false);
            PlanetChunkGenerator kept = assertInstanceOf(PlanetChunkGenerator.class,
                    parent.getUiState().getSettings().selectedDimensions().overworld(), type.toString());
            assertEquals(planet.settings().current(), kept.settings(), type.toString());
        }
    }
}
