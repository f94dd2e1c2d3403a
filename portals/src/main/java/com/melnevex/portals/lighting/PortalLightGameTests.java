package com.melnevex.portals.lighting;

import com.melnevex.core.light.LightAccess;
import com.melnevex.core.world.WorldMaker;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.command.PortalCommands;
import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.dim.GeneratorSpec;
import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.dim.RuntimeDimensionManager;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.gametest.PlanetBench;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalRegistry;
import com.melnevex.portals.portal.Vec3d;
import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** GAMETESTS: portal light through {@link LightAccess} — between two void worlds and on the planet.
 *
 * <p>Between two linked portals, glowstone behind the source frame lights the blocks in front of the
 * destination frame, and the light goes out again when the glowstone is removed.</p>
 *
 * <p>On the planet, glowstone at the tile's edge lights the blocks across the seam. None of it
 * teleports, so the tests teleport nothing.</p> */
@EventBusSubscriber(modid = "melnevex_portals")
public final class PortalLightGameTests {
    private static final String NAMESPACE = "melnevex_portals_light";

    private static final Identifier ENVIRONMENT = Identifier.fromNamespaceAndPath(NAMESPACE, "server");
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");

    private record Case(Consumer<GameTestHelper> function, int maxTicks) {
    }

    private static final Map<String, Case> CASES = new LinkedHashMap<>();

    static {
        // LinkedHashMap keeps the tests in the order they are put here. The planet case gets twice
        // the ticks because it also has to generate terrain.
        CASES.put("portal_light_through_light_access", new Case(PortalLightGameTests::portalLight, 600));
        CASES.put("planet_light_crosses_the_seam", new Case(PortalLightGameTests::planetSeam, 1200));
    }

    private PortalLightGameTests() {
    }

    @SubscribeEvent
    public static void registerFunctions(final RegisterEvent event) {
        // These tests are not registered while the planet bench runs.
        if (PlanetBench.enabled()) return;

        event.register(Registries.TEST_FUNCTION, helper ->
                CASES.forEach((name, test) -> helper.register(functionId(name), test.function()))
        );
    }

    @SubscribeEvent
    public static void registerTests(final RegisterGameTestsEvent event) {
        if (PlanetBench.enabled()) return;

        // AllOf with no entries is an empty environment, so the tests set nothing up beyond what
        // they build themselves.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                ENVIRONMENT,
                new TestEnvironmentDefinition.AllOf()
        );
        CASES.forEach((name, test) -> event.registerTest(
                Identifier.fromNamespaceAndPath(NAMESPACE, name),
                new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, functionId(name)),
                        new TestData(
                                environment,
                                EMPTY_STRUCTURE,
                                test.maxTicks(),
                                0,
                                true,
                                Rotation.NONE
                        )
                )
        ));
    }

    private static void portalLight(final GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        RuntimeDimensionManager dimensions = new RuntimeDimensionManager();
        List<Identifier> worlds = new ArrayList<>();

        ServerLevel source = voidWorld(helper, dimensions, "light_source", worlds);
        ServerLevel destination = voidWorld(helper, dimensions, "light_destination", worlds);
        // Keep the chunks holding the frames and the blocks in front of them loaded.
        source.setChunkForced(0, 0, true);
        destination.setChunkForced(0, 0, true);
        // The mouths at z 9 to 11 lie in chunk (0, 0), but chunk (0, 1) starts at z 16 and still
        // falls under the floor, so it is forced too.
        destination.setChunkForced(0, 1, true);

        // Two 2x3 frames at the same spot in each world, spanning x and y.
        PortalFrame sourceFrame = PortalFrame.of(Vec3d.of(8.0, 80.0, 8.0),
                Vec3d.of(1.0, 0.0, 0.0), Vec3d.of(0.0, 1.0, 0.0), 2.0, 3.0);
        // Both frames are identical, so a point on the source face maps to the same x and y at the
        // destination.
        PortalFrame destinationFrame = PortalFrame.of(Vec3d.of(8.0, 80.0, 8.0),
                Vec3d.of(1.0, 0.0, 0.0), Vec3d.of(0.0, 1.0, 0.0), 2.0, 3.0);

        // A hollow stone box in the source world, with the glowstone in the air inside it.
        for (int x = 6; x <= 11; x++) {
            for (int y = 78; y <= 84; y++) {
                for (int z = 7; z <= 14; z++) {
                    boolean wall = x == 6 || x == 11 || y == 78 || y == 84 || z == 7 || z == 14;
                    source.setBlockAndUpdate(new BlockPos(x, y, z),
                            wall ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState());
                }
            }
        }
        // The glowstone sits in the air inside the box, three blocks behind the frame plane at z
        // 8; the stone walls keep its light from spreading into the rest of the void world.
        BlockPos glowstone = new BlockPos(8, 81, 11);
        source.setBlockAndUpdate(glowstone, Blocks.GLOWSTONE.defaultBlockState());

        // A stone floor under the destination frame.
        for (int x = 4; x <= 13; x++) {
            for (int z = 6; z <= 16; z++) {
                destination.setBlockAndUpdate(new BlockPos(x, 79, z), Blocks.STONE.defaultBlockState());
            }
        }

        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        PortalRegistry portals = data.portals();
        Identifier sourceId = portalId("source");
        Identifier destinationId = portalId("destination");
        // Each endpoint names the other as its target, so the link runs both ways; touch then
        // marks the saved data dirty so the change is written out.
        portals.put(new PortalEndpoint(sourceId, source.dimension(), sourceFrame, Optional.of(destinationId), true));
        portals.put(new PortalEndpoint(destinationId, destination.dimension(), destinationFrame, Optional.of(sourceId), true));
        data.touch();

        LightAccess light = LightAccess.of(destination);
        // The destination blocks just in front of the frame's face.
        List<BlockPos> mouths = new ArrayList<>();
        for (int x = 8; x <= 9; x++) {
            for (int y = 80; y <= 82; y++) {
                // z 9 is the block just south of the frame plane at z 8, and x 8 to 9 with y 80 to
                // 82 covers the whole 2 by 3 face.
                mouths.add(new BlockPos(x, y, 9));
            }
        }

        helper.startSequence()
                .thenWaitUntil(() -> {
                    int lit = 0;
                    for (BlockPos mouth : mouths) {
                        // Only the external source put in by the portal counts here, not the block
                        // light around it; a mouth counts as lit as soon as that source is above
                        // zero.
                        if (light.externalSource(mouth.asLong()) > 0) lit++;
                    }
                    helper.assertTrue(lit == mouths.size(),
                            "the glowstone's light reached " + lit + " of " + mouths.size()
                                    + " destination mouths (bridge: " + PortalLightBridge.serverLinks()
                                    + ", table for the destination "
                                    + PortalLightBridge.serverTable().get(destination.dimension()) + ")");
                    // Each block in front of a mouth has exactly the light the mouths give it, less the
                    // distance to there.
                    for (BlockPos mouth : mouths) {
                        for (int ahead = 0; ahead <= 2; ahead++) {
                            BlockPos at = mouth.offset(0, 0, ahead);
                            // The expected value takes the brightest mouth, less the Manhattan
                            // distance, floored at zero; a mouth with source 14 gives 14 on
                            // itself, 13 one block south and 12 two blocks south.
                            int expected = throughAir(light, mouths, at);
                            int actual = light.blockLight(at);
                            helper.assertTrue(actual == expected,
                                    "block light at " + at.toShortString() + " is " + actual
                                            + ", the portal gives " + expected);
                        }
                    }
                })
                .thenExecute(() -> source.setBlockAndUpdate(glowstone, Blocks.AIR.defaultBlockState()))
                .thenWaitUntil(() -> {
                    // Off: the mouth goes out with the glowstone, face and the air in front of it both.
                    for (BlockPos mouth : mouths) {
                        helper.assertTrue(light.externalSource(mouth.asLong()) == 0,
                                "portal light stayed at " + mouth.toShortString());
                        helper.assertTrue(light.blockLight(mouth) == 0 && light.blockLight(mouth.south()) == 0,
                                "block light stayed at " + mouth.toShortString() + " after the glowstone went");
                    }
                })
                .thenExecute(() -> {
                    // Cleanup runs only after both waits have passed, so the portals and forced
                    // chunks stay in place while the light is being checked.
                    portals.remove(sourceId);
                    portals.remove(destinationId);
                    data.touch();
                    source.setChunkForced(0, 0, false);
                    destination.setChunkForced(0, 0, false);
                    destination.setChunkForced(0, 1, false);
                    for (Identifier id : worlds) {
                        // Every world made by voidWorld is deleted, and the test fails if any
                        // deletion reports a problem.
                        Optional<String> problem = dimensions.delete(server, id, true);
                        helper.assertTrue(problem.isEmpty(),
                                "light test world cleanup failed: " + problem.orElse(""));
                    }
                })
                .thenSucceed();
    }

    /**
     * The block light the mouths must give the block: the brightest mouth's external source, less one
     * for every block of Manhattan distance to there, and never below zero.
     */
    private static int throughAir(LightAccess light, List<BlockPos> sources, BlockPos at) {
        int best = 0;
        for (BlockPos source : sources) {
            // This can go negative for far mouths; best starts at 0, so the result never drops
            // below zero.
            int level = light.externalSource(source.asLong()) - source.distManhattan(at);
            best = Math.max(best, level);
        }
        return best;
    }

    private static ServerLevel voidWorld(
            GameTestHelper helper, RuntimeDimensionManager dimensions,
            String purpose, List<Identifier> made
    ) {
        MinecraftServer server = helper.getLevel().getServer();
        Identifier id = Identifier.fromNamespaceAndPath("melnevex_portals",
                "gametest_" + purpose + "_" + UUID.randomUUID().toString().replace("-", ""));
        DimensionDefinition definition = new DimensionDefinition(
                id, PortalCommands.DEFAULT_TYPE, GeneratorSpec.voidWorld(id.hashCode()), 0
        );
        ServerLevel level = dimensions.createAndRecord(server, definition).orElseThrow(() ->
                new IllegalStateException("light test world " + purpose + " was not created"));
        // The id is recorded only once creation has succeeded; a failure throws before this, and
        // the test fails.
        made.add(id);
        return level;
    }

    private static Identifier portalId(String purpose) {
        return Identifier.fromNamespaceAndPath("melnevex_portals",
                "gametest_portal_light_" + purpose + "_" + UUID.randomUUID().toString().replace("-", ""));
    }

    /**
     * On a planet four chunks wide, glowstone at the west edge of the tile lights the blocks across the
     * seam at the east edge. Skipped, not failed, when the mod's own light is off.
     */
    private static void planetSeam(final GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        WorldMaker.Result<WorldMaker.World> result = new PlanetWorlds().create(server,
                new WorldMaker.Request("gametest_light_seam", 4, "hills", "planet", 30, 11L));
        helper.assertTrue(result.ok(), "the planet was not made: " + result.problem());
        Identifier id = result.value().orElseThrow().id();
        ServerLevel planet = server.getLevel(RuntimeDimensionManager.levelKey(id));
        helper.assertTrue(planet != null, "the planet has no level");

        WrapTile tile = Wrapped.of(planet);
        // The seam checks below assume a tile exactly four chunks wide, so anything else fails
        // here before any block is set.
        helper.assertTrue(tile != null && tile.chunksX() == 4, "the planet's tile is " + tile);
        LightAccess light = LightAccess.of(planet);
        // Skipping passes the test instead of failing it, but the planet is still deleted first.
        if (!light.melneVexLight()) {
            // Our light is off, so there is nothing of ours to test: remove the planet and pass.
            PortalCommandHooks.manager().delete(server, id, true);
            helper.succeed();
            return;
        }

        // Keep the tile's row of chunks loaded for the whole test.
        for (int x = 0; x < 4; x++) {
            planet.setChunkForced(x, 0, true);
        }

        // Glowstone in the open sky at the west edge, and the blocks at the east edge across the seam.
        int y = planet.getMaxY() - 20;
        BlockPos glowstone = new BlockPos(0, y, 8);
        // With the tile wrapping east to west, blocksX minus 1 is the neighbour of x 0 across the
        // seam, one step from the glowstone.
        BlockPos across = new BlockPos(tile.blocksX() - 1, y, 8);
        BlockPos twoAcross = new BlockPos(tile.blocksX() - 2, y, 8);
        helper.assertTrue(planet.getBlockState(glowstone).isAir() && planet.getBlockState(across).isAir(),
                "the sky at the seam is not air");
        planet.setBlockAndUpdate(glowstone, Blocks.GLOWSTONE.defaultBlockState());

        helper.startSequence()
                .thenWaitUntil(() -> {
                    // Glowstone gives 15, so a neighbour one step away reads 14.
                    helper.assertTrue(planet.getBrightness(LightLayer.BLOCK, glowstone.east()) == 14,
                            "the glowstone does not light its own side");
                    // Across the seam the block is one step from the glowstone: 14, and 13 one further.
                    helper.assertTrue(planet.getBrightness(LightLayer.BLOCK, across) == 14,
                            "block light across the seam is "
                                    + planet.getBrightness(LightLayer.BLOCK, across) + ", not 14");
                    helper.assertTrue(planet.getBrightness(LightLayer.BLOCK, twoAcross) == 13,
                            "two blocks across the seam is not 13");
                    // Reading west of the edge reads the tile.
                    helper.assertTrue(planet.getBrightness(LightLayer.BLOCK, glowstone.west()) == 14,
                            "reading past the edge does not read the tile");
                })
                .thenExecute(() -> planet.setBlockAndUpdate(glowstone, Blocks.AIR.defaultBlockState()))
                .thenWaitUntil(() -> helper.assertTrue(
                        planet.getBrightness(LightLayer.BLOCK, across) == 0,
                        "light across the seam stayed after the glowstone went"))
                .thenExecute(() -> {
                    for (int x = 0; x < 4; x++) {
                        planet.setChunkForced(x, 0, false);
                    }
                    Optional<String> problem = PortalCommandHooks.manager().delete(server, id, true);
                    helper.assertTrue(problem.isEmpty(), "planet cleanup failed: " + problem.orElse(""));
                })
                .thenSucceed();
    }

    /**
     * Both registration methods go through this helper, so a function key and the test that refers
     * to it always match.
     */
    private static Identifier functionId(final String name) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, name);
    }

}
