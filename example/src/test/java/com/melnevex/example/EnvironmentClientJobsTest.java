package com.melnevex.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.melnevex.core.client.help.Documentation;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Environment's client parts joined at a client start: the plumb HUD, the F3 entry, the weather's client side and the help pages. */
class EnvironmentClientJobsTest {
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
    void bothClientModsAreConstructedAndTheirRegistrationsLand() {
        for (String type : List.of("client.EnvironmentClient", "hazard.client.HazardClient")) {
            assertTrue(LOG.contains("Constructed com.melnevex.environment." + type), LOG.toString());
        }
        assertTrue(LOG.contains("melnevex_environment: RegisterGuiLayersEvent.layers registered 1"), LOG.toString());
        assertTrue(LOG.stream().anyMatch(l -> l.startsWith("melnevex_environment: RegisterDebugEntriesEvent.")), LOG.toString());
        assertTrue(LOG.stream().anyMatch(l -> l.startsWith("melnevex_environment: RegisterRenderPipelinesEvent.")), LOG.toString());
        assertTrue(Documentation.topics().contains(new Documentation.Topic("melnevex_environment", "environment")));
        assertTrue(Documentation.topics().contains(new Documentation.Topic("melnevex_environment", "mine")));
    }

    @Test
    void everyWeatherAndDivePayloadHasItsHandlerOnTheSideItGoesTo() {
        var environment = PayloadRegistrar.CHANNELS.entrySet().stream()
                .filter(e -> e.getKey().getNamespace().equals("melnevex_environment")).toList();
        assertTrue(environment.size() >= 3, environment.toString());
        for (var channel : environment) {
            var c = channel.getValue();
            assertTrue((!c.toClient || c.clientHandler != null) && (!c.toServer || c.serverHandler != null), channel.getKey().toString());
        }
    }
}
