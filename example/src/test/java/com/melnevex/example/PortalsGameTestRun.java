package com.melnevex.example;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Runs the portals mod's registered game tests on the running server, as a game test server does; loaded
 * through the game loader (so the mixins apply), with only Java types crossing back.
 */
public final class PortalsGameTestRun {
    private PortalsGameTestRun() {
    }

    /** The ones of {@code ids} that did not pass, each with why. */
    public static List<String> failures(List<String> ids) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        RegisterGameTestsEvent tests = new RegisterGameTestsEvent();
        ModList.get().getModContainerById("melnevex_portals").orElseThrow().getEventBus().post(tests);
        List<String> out = new ArrayList<>();
        int pen = 0;
        for (String id : ids) {
            GameTestInstance test = tests.tests().get(Identifier.parse(id));
            if (test == null) {
                out.add(id + " is not registered");
                continue;
            }
            GameTestHelper helper = new GameTestHelper(server.overworld(), new BlockPos(4000 + 100 * pen++, 64, 4000));
            test.run(helper);
            for (int t = 0; t <= test.info().maxTicks() && !helper.succeeded() && helper.failure() == null; t++) {
                NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
                server.tickServer();
                NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
                helper.tick();
            }
            helper.finish();
            if (helper.failure() != null) out.add(id + ": " + helper.failure().getMessage());
            else if (!helper.succeeded()) out.add(id + " did not finish");
        }
        return out;
    }
}
