package com.melnevex.portals.space.system;

import com.melnevex.core.perf.Bench;
import com.melnevex.core.space.system.Body;
import com.melnevex.core.space.system.ClimateHint;
import com.melnevex.core.space.system.HomeSpec;
import com.melnevex.core.space.system.StarSystem;
import com.melnevex.core.space.system.SystemGenerator;
import com.melnevex.portals.MelneVexPortals;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.gametest.PlanetBench;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Game tests for the home star system: asking twice gives the same home, the home survives save
 * round trips, its payload fits the custom payload limit, and a looping planet anchors it.
 */
public final class SystemWorldGameTests {

    private static final String NAMESPACE = "melnevex_portals_system";
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");

    private static final String STABLE = "home_is_stable";
    private static final String ANCHOR = "planet_anchor";

    private SystemWorldGameTests() {}

    static void registerFunctions(RegisterEvent event) {
        // Benchmark runs register no test functions, so these game tests never compete with a
        // measured run.
        if (PlanetBench.enabled() || Bench.ON) {
            return;
        }
        event.register(Registries.TEST_FUNCTION, helper -> {
            helper.register(id(STABLE), SystemWorldGameTests::homeIsStable);
            helper.register(id(ANCHOR), SystemWorldGameTests::planetAnchor);
        });
    }

    static void registerTests(RegisterGameTestsEvent event) {
        // The same benchmark guard as for the functions; a test registered without its function
        // would point at a missing key.
        if (PlanetBench.enabled() || Bench.ON) {
            return;
        }
        // The environment only sets peaceful difficulty, so no hostile mob spawns into the test
        // area and disturbs the checks.
        var empty = event.registerEnvironment(id("system"),
                new TestEnvironmentDefinition.SetDifficulty(Difficulty.PEACEFUL));
        for (String name : new String[] {STABLE, ANCHOR}) {
            // Every test gets a 2400-tick limit, no setup ticks, and is required, in the empty
            // structure with no rotation.
            event.registerTest(id(name), new FunctionGameTestInstance(
                    ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                    new TestData(
                            empty, EMPTY_STRUCTURE, 2400, 0, true, Rotation.NONE)));
        }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, path);
    }

    /**
     * The home is decided once and kept. The decided home is written out and read back twice, and
     * the homes and their saved forms must all be the same.
     */
    private static void homeIsStable(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        // The first call may decide the home; the second must return the stored one, never decide
        // it anew.
        SystemWorldData.Stored home = SystemWorld.home(server);
        SystemWorldData.Stored again = SystemWorld.home(server);
        helper.assertTrue(home.equals(again), "asking twice gave two homes");

        // Re-deriving it from the seed gives the stored system with either calibration.
        long seed = SystemWorld.worldSeed(server);
        // The stored home may have been made with either generator, so both are tried and either
        // match passes.
        StarSystem legacy = SystemGenerator.home(seed, home.anchor().spec());
        StarSystem numerical = SystemGenerator.homeNumerical(seed, home.anchor().spec());
        helper.assertTrue(legacy.equals(home.system()) || numerical.equals(home.system()),
                "the same seed, facts and original calibration made another system");

        // Write the home out, read it back, and write it out again: neither trip may change it.
        SystemWorldData once = new SystemWorldData(home, null);
        Tag saved = SystemWorldData.CODEC.encodeStart(NbtOps.INSTANCE, once).getOrThrow();
        SystemWorldData back = SystemWorldData.CODEC.parse(NbtOps.INSTANCE, saved).getOrThrow();
        // Encoding the decoded data again and comparing tags shows the codec has reached a fixed
        // point, not just an equal object.
        Tag resaved = SystemWorldData.CODEC.encodeStart(NbtOps.INSTANCE, back).getOrThrow();
        SystemWorldData backTwice = SystemWorldData.CODEC.parse(NbtOps.INSTANCE, resaved).getOrThrow();

        helper.assertTrue(home.equals(back.stored()), "the first load changed the home");
        helper.assertTrue(home.equals(backTwice.stored()), "the second load changed the home");
        // Equal objects can still save differently; comparing tags catches a field that saves in a
        // varying form.
        helper.assertTrue(saved.equals(resaved), "the saved form changed between loads");

        // The running world's own data, saved and read back, still holds its home. (Only once it has decided one.)
        SystemWorldData.Stored live = SystemWorld.data(server).stored();
        // A world that has not decided a home yet has a null stored home, and there is nothing to
        // compare.
        if (live != null) {
            Tag liveSaved = SystemWorldData.CODEC.encodeStart(
                            NbtOps.INSTANCE, SystemWorld.data(server))
                    .getOrThrow();
            SystemWorldData liveBack =
                    SystemWorldData.CODEC.parse(NbtOps.INSTANCE, liveSaved).getOrThrow();
            helper.assertTrue(live.equals(liveBack.stored()), "the world's saved home does not read back");
        }

        // What the payload sends, sized against the payload limit. The limit is a megabyte.
        ByteBuf buffer = Unpooled.buffer();
        try {
            SystemPayload.STREAM_CODEC.encode(buffer, new SystemPayload(home.system()));
            // The size is read before decoding, because decoding moves the reader index and would
            // leave fewer readable bytes.
            int size = buffer.readableBytes();
            SystemPayload read = SystemPayload.STREAM_CODEC.decode(buffer);
            helper.assertTrue(read.system().equals(home.system()), "the payload changed the system");
            // 1 << 20 is 1,048,576 bytes; the check fails if the payload reaches or passes that
            // size.
            helper.assertTrue(size < 1 << 20, "the payload is " + size + " bytes, over the custom payload limit");
            MelneVexPortals.LOGGER.info(
                    "[space-system] home {} ({} bodies) anchored on {}: payload {} bytes",
                    home.system().name(), home.system().bodies().size(),
                    home.anchor().source(), size);
        } finally {
            buffer.release();
        }
        helper.succeed();
    }

    /**
     * Makes a real planet, checks the home anchor read from it, and removes the planet again.
     */
    private static void planetAnchor(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        // A 128-chunk square tile is 128 * 16 = 2048 blocks on each side, which the spec check
        // below expects.
        PlanetSettings settings = PlanetSettings.square(
                20260927L, 128, PlanetSettings.Terrain.FLAT, PlanetSettings.Climate.TEMPERATE, 0);

        Optional<ServerLevel> planet = PlanetWorlds.create(server, "system_anchor", settings);
        if (planet.isEmpty()) {
            // Without a planet there is nothing to clean up, so the test fails and returns before
            // the try block.
            helper.fail("the planet was not made");
            return;
        }
        ServerLevel level = planet.get();
        try {
            HomeAnchor.Anchor home = HomeAnchor.of(level);
            helper.assertTrue(home != null, "a looping planet is no home");
            HomeSpec spec = home.spec();

            helper.assertTrue(spec.blocksX() == 128 * 16 && spec.blocksZ() == 128 * 16,
                    "the tile is " + spec.blocksX() + " by " + spec.blocksZ());
            helper.assertTrue(spec.seaLevel() == level.getSeaLevel(),
                    "the sea level is " + spec.seaLevel());
            // The world top is one above the highest buildable y, the first height that holds no
            // blocks.
            helper.assertTrue(spec.worldTop() == level.getMaxY() + 1,
                    "the world top is " + spec.worldTop());
            helper.assertTrue(spec.climate() == ClimateHint.TEMPERATE,
                    "the climate is " + spec.climate());
            helper.assertTrue(spec.yearDays() == settings.orbit().yearDays(),
                    "the year is " + spec.yearDays() + " days");
            helper.assertTrue(home.source().equals(level.dimension().identifier().toString()),
                    "the source is " + home.source());

            // The same seed and spec make the same system, with home at the planet's size.
            long seed = SystemWorld.worldSeed(server);
            // Generating twice from the same inputs shows the generator keeps no hidden state
            // between calls.
            StarSystem a = SystemGenerator.home(seed, spec);
            StarSystem b = SystemGenerator.home(seed, spec);
            helper.assertTrue(a.equals(b), "the same seed made two systems");
            helper.assertTrue(a.home().orElseThrow().radiusBlocks() == spec.radiusBlocks(),
                    "home is not the planet's size");

            // The save holds a home, or is quarantined.
            SystemWorldData data = SystemWorld.data(server);
            // Loading a planet must either save a home or quarantine the save; leaving neither set
            // fails.
            helper.assertTrue(data.stored() != null || data.quarantined(),
                    "a planet loaded, but no home was saved");
        } finally {
            // The planet is deleted even when an assertion throws, so later tests do not inherit
            // the dimension.
            remove(helper, level);
        }
        helper.succeed();
    }

    /**
     * Deletes a planet so the next test does not inherit it; does nothing if its dimension is
     * already gone.
     */
    private static void remove(GameTestHelper helper, ServerLevel level) {
        // A dimension that has already been removed is skipped, so deleting it twice cannot fail
        // the test.
        if (helper.getLevel().getServer().getLevel(level.dimension()) == null) {
            return;
        }
        Optional<String> error = PortalCommandHooks.manager()
                .delete(helper.getLevel().getServer(), level.dimension().identifier(), true);
        if (error.isPresent()) {
            helper.fail("the planet was not removed: " + error.get());
        }
    }
}
