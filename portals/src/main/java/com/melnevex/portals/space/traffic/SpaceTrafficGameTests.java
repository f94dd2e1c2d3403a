package com.melnevex.portals.space.traffic;

import com.melnevex.core.perf.Bench;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.gametest.PlanetBench;
import com.melnevex.portals.mixin.spacetraffic.SpaceTrafficServerEntityAccess;
import com.melnevex.portals.mixin.stream.StreamChunkMapAccess;
import com.melnevex.portals.mixin.stream.StreamTrackedEntityAccess;
import com.melnevex.portals.space.SpaceBands;
import com.melnevex.portals.space.view.SpaceView;
import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ChunkTrackingView;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Game tests for player traffic above a wrapped planet: flyers in space see each other beyond
 * vanilla's view range, lose sight when far apart, keep sending over unloaded ground, and see each
 * other across the wrap seam, while ground players keep vanilla's view cap.
 */
@EventBusSubscriber(modid = "melnevex_portals")
public final class SpaceTrafficGameTests {

    private record Case(Consumer<GameTestHelper> function, int maxTicks) {}

    private static final String NAMESPACE = "melnevex_portals_spacetraffic";

    /** The tests by name, with their tick limits. */
    private static final Map<String, Case> CASES = new LinkedHashMap<>();

    static {
        // The map is linked, so tests register in the order they are put here.
        CASES.put("flyers_see_each_other", new Case(SpaceTrafficGameTests::flyersSeeEachOther, 1200));
    }

    /** The tests need no structure. */
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");

    private static final Identifier ENVIRONMENT = Identifier.fromNamespaceAndPath(NAMESPACE, "server");

    /** The planet's width in chunks. */
    private static final int PLANET_CHUNKS = 128;

    /** Distance between the two flyers, and between the two ground players. */
    private static final double APART = 100.0;

    /** Distance the second flyer is moved to, out of sight. */
    private static final double FAR = 1000.0;

    /** Distance between the flyers across the wrap seam. */
    private static final double ACROSS = 60.0;

    /** Ticks over which the far flyer's sends are counted. */
    private static final int WATCH = 20;

    private SpaceTrafficGameTests() {}

    @SubscribeEvent
    public static void registerFunctions(RegisterEvent event) {
        if (PlanetBench.enabled() || Bench.ON) {
            return;
        }
        event.register(Registries.TEST_FUNCTION, helper ->
                CASES.forEach((name, test) -> helper.register(functionId(name), test.function())));
    }

    @SubscribeEvent
    public static void registerTests(RegisterGameTestsEvent event) {
        if (PlanetBench.enabled() || Bench.ON) {
            return;
        }
        var server = event.registerEnvironment(ENVIRONMENT,
                new TestEnvironmentDefinition.AllOf(new TestEnvironmentDefinition<?>[0]));
        CASES.forEach((name, test) -> event.registerTest(Identifier.fromNamespaceAndPath(NAMESPACE, name),
                new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, functionId(name)),
                        new TestData(server, EMPTY_STRUCTURE, test.maxTicks(), 0, true, Rotation.NONE))));
    }

    private static Identifier functionId(String name) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, name);
    }

    /**
     * Two flyers in space and two players on the ground below them, checked through each step of
     * tracking: near, far, over unloaded ground, and across the seam.
     */
    private static void flyersSeeEachOther(GameTestHelper helper) {
        List<Identifier> made = new ArrayList<>();
        List<ServerPlayer> players = new ArrayList<>();
        ServerLevel planet = planet(helper, made);
        SpaceBands bands = SpaceView.bands(planet);
        WrapTile tile = Wrapped.of(planet);
        helper.assertTrue(bands != null && tile != null, "the planet does not loop");
        int top = planet.getMaxY() + 1;
        // The flyers ride 20 blocks above where chunks go off; the ground players stand just below the world top.
        double high = Math.ceil(bands.chunksOff()) + 20.0;
        double low = top - 4;
        // 512 is the raised player range; the ground player must be within it to see the flyer
        // overhead.
        helper.assertTrue(high - low < 512.0, String.format(Locale.ROOT,
                "the ground player (y %.0f) is too far below the flyers (y %.0f) for this test", low, high));
        double x = 40.5;
        double z = 40.5;

        ServerPlayer a = join(helper, planet, x, high, z, players);
        // The 100 here and below matches APART; the messages quote that constant.
        ServerPlayer b = join(helper, planet, x + 100.0, high, z, players);
        ServerPlayer ground = join(helper, planet, x, low, z, players);
        ServerPlayer neighbour = join(helper, planet, x + 100.0, low, z, players);
        ChunkMap map = planet.getChunkSource().chunkMap;
        // The count lives in a one-element array so the sequence lambdas can change it.
        int[] sent = {0};

        helper.startSequence()
                .thenWaitUntil(() -> {
                    // Later steps only make sense once the client view has been turned off for
                    // both flyers.
                    helper.assertTrue(SpaceView.chunksOff(a) && SpaceView.chunksOff(b),
                            "chunks still on at y " + high);
                    // With chunks off, the flyers' chunk views shrink to nothing.
                    helper.assertTrue(viewRadius(a) == 0 && viewRadius(b) == 0, "the flyers' views still reach "
                            + viewRadius(a) + " and " + viewRadius(b) + " chunks");
                })
                .thenWaitUntil(() -> {
                    // The flyers see each other, and the ground player sees a flyer above.
                    helper.assertTrue(sees(map, a, b), "a flyer does not see the other " + APART + " blocks away");
                    helper.assertTrue(sees(map, b, a), "the other flyer does not see the first");
                    helper.assertTrue(sees(map, ground, a), "the ground player does not see the flyer "
                            + (high - low) + " blocks above");
                })
                .thenExecute(() -> {
                    // Two ground players the same distance apart must not see each other.
                    helper.assertTrue(!sees(map, ground, neighbour) && !sees(map, neighbour, ground),
                            "two ground players " + APART + " blocks apart see each other: vanilla's view cap was lost");
                    // 1000 blocks is beyond the raised 512 range.
                    b.teleportTo(x + FAR, high, z);
                })
                .thenWaitUntil(() -> {
                    // Far apart, neither flyer sees the other.
                    helper.assertTrue(!sees(map, a, b), "a flyer still sees the other " + FAR + " blocks away");
                    helper.assertTrue(!sees(map, b, a), "the far flyer still sees the first");
                })
                .thenExecute(() -> {
                    // The far flyer's ground must not be entity-ticking before its sends are counted.
                    long chunk = b.chunkPosition().pack();
                    // If that chunk were entity-ticking, vanilla would send anyway and the check
                    // below would prove nothing.
                    helper.assertTrue(!map.getDistanceManager().inEntityTickingRange(chunk),
                            "the far flyer's ground is entity-ticking: the check below needs it unloaded");
                    sent[0] = sendCount(map, b);
                })
                .thenIdle(WATCH)
                .thenExecute(() -> {
                    // Over unloaded ground the flyer must still send its changes nearly every tick.
                    int calls = sendCount(map, b) - sent[0];
                    // At least 15 sends in 20 ticks shows the flyer keeps sending even though its
                    // ground is not ticking.
                    helper.assertTrue(calls >= 15, "the flyer over unloaded ground sent its changes "
                            + calls + " times in " + WATCH + " ticks");
                    // b stands at x - 60 + the tile width; across the seam that is 60 blocks from
                    // a, where the raw distance is nearly the tile width.
                    b.teleportTo(x - ACROSS + tile.blocksX(), high, z);
                })
                .thenWaitUntil(() -> {
                    // Near again, but across the seam.
                    helper.assertTrue(sees(map, a, b), "a flyer does not see the other " + ACROSS + " blocks away across the seam");
                    helper.assertTrue(sees(map, b, a), "the other flyer does not see the first across the seam");
                })
                .thenExecute(() -> cleanUp(helper, players, made))
                .thenSucceed();
    }

    /** A flat wrapped planet, recorded in {@code made} for cleanup. */
    private static ServerLevel planet(GameTestHelper helper, List<Identifier> made) {
        PlanetSettings settings = PlanetSettings.square(
                20_260_927L, PLANET_CHUNKS, PlanetSettings.Terrain.FLAT,
                PlanetSettings.Climate.TEMPERATE, 0);
        Optional<ServerLevel> level = PlanetWorlds.create(
                helper.getLevel().getServer(), "gametest_spacetraffic", settings);
        helper.assertTrue(level.isPresent(), "the planet was not made");
        made.add(level.get().dimension().identifier());
        return level.get();
    }

    /** A mock player moved to the given spot on the planet. */
    private static ServerPlayer join(GameTestHelper helper, ServerLevel planet, double x, double y, double z,
                                     List<ServerPlayer> players) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        players.add(player);
        player.teleport(new TeleportTransition(
                planet, new Vec3(x, y, z), Vec3.ZERO, 0.0F, 0.0F, TeleportTransition.DO_NOTHING));
        helper.assertTrue(player.level() == planet, "a player did not reach the planet");
        return player;
    }

    /** Whether the viewer is currently watching the seen player. */
    private static boolean sees(ChunkMap map, ServerPlayer viewer, ServerPlayer seen) {
        return map.getPlayersWatching(seen).contains(viewer);
    }

    /** How many times the player's tracked entity has sent its changes. */
    private static int sendCount(ChunkMap map, ServerPlayer player) {
        Object tracked = ((StreamChunkMapAccess) map).melnevex$entityMap().get(player.getId());
        if (tracked instanceof StreamTrackedEntityAccess access) {
            // The tracked entity is reached through mixin accessors, since vanilla keeps it
            // private.
            return ((SpaceTrafficServerEntityAccess) access.melnevex$serverEntity()).melnevex$sendCount();
        }
        // A player the chunk map does not track has no counter to read.
        throw new IllegalStateException("the player is not tracked");
    }

    private static int viewRadius(ServerPlayer player) {
        return player.getChunkTrackingView() instanceof ChunkTrackingView.Positioned positioned
                ? positioned.viewDistance() : -1;
    }

    /**
     * Moves the players back to the test level and removes them, then deletes the planets.
     */
    private static void cleanUp(GameTestHelper helper, List<ServerPlayer> players, List<Identifier> made) {
        MinecraftServer server = helper.getLevel().getServer();
        for (ServerPlayer player : players) {
            // Players are moved back to the test level before removal, so deleting the planet
            // finds none of them still on it.
            player.teleport(new TeleportTransition(helper.getLevel(),
                    Vec3.atCenterOf(helper.absolutePos(BlockPos.ZERO)), Vec3.ZERO, 0.0F, 0.0F,
                    TeleportTransition.DO_NOTHING));
            server.getPlayerList().remove(player);
        }
        players.clear();
        for (Identifier id : made) {
            Optional<String> removal = PortalCommandHooks.manager().delete(server, id);
            // On failure the error text follows the message; an empty result means the planet was
            // deleted.
            helper.assertTrue(removal.isEmpty(), "planet cleanup failed: " + removal.orElse(""));
        }
        made.clear();
    }
}
