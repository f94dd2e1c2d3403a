package com.melnevex.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.melnevex.example.launch.InGameLoader;
import com.melnevex.tech.travel.bell.BellContent;
import com.melnevex.tech.travel.waterlift.BalanceContent;
import com.melnevex.tech.travel.zipline.ZipContent;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Tech's travel entities get their renderers at a client start. */
@ExtendWith(InGameLoader.class)
class TechMachineClientJobsTest {
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start(Dist.CLIENT, line -> { });
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void theTrolleyBalanceCarAndDivingBellHaveRenderers() {
        EntityRenderersEvent.RegisterRenderers event = new EntityRenderersEvent.RegisterRenderers();
        host.mods().get("melnevex_tech").getEventBus().post(event);
        for (var type : List.of(ZipContent.TROLLEY.get(), BalanceContent.BALANCE_CAR.get(), BellContent.DIVING_BELL.get())) {
            assertTrue(event.renderers().containsKey(type), type + " in " + event.renderers().keySet());
        }
    }
}
