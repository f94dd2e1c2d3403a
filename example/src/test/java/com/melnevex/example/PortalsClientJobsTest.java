package com.melnevex.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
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
}
