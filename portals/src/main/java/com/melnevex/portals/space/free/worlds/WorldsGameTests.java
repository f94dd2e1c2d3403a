package com.melnevex.portals.space.free.worlds;

import com.melnevex.core.perf.Bench;
import com.melnevex.core.space.system.Body;
import com.melnevex.core.space.system.HomeSpec;
import com.melnevex.core.space.system.StarSystem;
import com.melnevex.core.space.system.SystemGenerator;
import com.melnevex.core.time.LocalTime;
import com.melnevex.core.time.Planet;
import com.melnevex.portals.MelneVexPortals;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.dim.planet.PlanetChunkGenerator;
import com.melnevex.portals.dim.planet.PlanetModel;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetTime;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.gametest.PlanetBench;
import com.melnevex.portals.space.PlanetFrame;
import com.melnevex.portals.space.free.SpaceWorlds;
import com.melnevex.portals.space.system.CelestialEngine;
import com.melnevex.portals.space.system.SystemWorld;
import com.melnevex.portals.space.system.SystemWorldData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.jspecify.annotations.Nullable;

/**
 * Game tests for system worlds: bodies whose levels are made only when asked for, each one the
 * body it stands for. The tests are registered under the {@value #NAMESPACE} namespace and are
 * left out while benchmarking.
 */
public final class WorldsGameTests {

    /** Namespace of these tests' ids. */
    private static final String NAMESPACE = "melnevex_portals_worlds";

    /**
     * Both tests use this structure and take no blocks from it; the checks run against the server.
     */
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");

    private static final String ONCE = "level_made_once";
    private static final String TIME = "creation_time";

    private WorldsGameTests() {}

    static void registerFunctions(RegisterEvent event) {
        // Skipping the functions here and the tests in registerTests together keeps both
        // registries empty while benchmarking.
        if (PlanetBench.enabled() || Bench.ON) return;   // not registered while benchmarking
        event.register(Registries.TEST_FUNCTION, helper -> {
            helper.register(id(ONCE), (Consumer<GameTestHelper>) WorldsGameTests::levelMadeOnce);
            helper.register(id(TIME), (Consumer<GameTestHelper>) WorldsGameTests::creationTime);
        });
    }

    static void registerTests(RegisterGameTestsEvent event) {
        if (PlanetBench.enabled() || Bench.ON) return;
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(id("worlds"),
                new TestEnvironmentDefinition.SetDifficulty(Difficulty.PEACEFUL));
        for (String name : new String[]{ONCE, TIME}) {
            event.registerTest(id(name), new FunctionGameTestInstance(
                    ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                    new TestData(environment, EMPTY_STRUCTURE, 4800, 0, true, Rotation.NONE)));
        }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, path);
    }

    /**
     * A body's level is made once when asked for, is the body's, keeps its record through a save,
     * and is made alike again after it is removed.
     */
    private static void levelMadeOnce(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        var home = anchored(helper);
        if (home == null) return;
        SpaceWorlds.Provider provider = SpaceWorlds.get();
        // the worlds provider is the installed one
        helper.assertTrue(provider == BodyWorlds.get(), "the worlds provider is not installed");

        StarSystem system = home.system();
        // The smallest body besides home, by landing area, keeps the level this test makes cheap.
        // The product is taken in long so it cannot overflow int.
        Body body = system.landable().stream()
                .filter(b -> !b.id().equals(system.homeId()))
                .min(Comparator.comparingLong((Body b) -> (long) b.landing().blocksX() * b.landing().blocksZ()))
                .orElse(null);
        if (body == null) { helper.fail("the home system " + system.name() + " has no landable body besides home"); return; }
        String bodyId = body.id();
        Identifier expectedId = BodyPlanets.dimensionId(system.index(), bodyId);

        // what is not a saved body has no level
        helper.assertTrue(provider.levelFor(server, "no-such-body") == null,
                "a body that is not there got a level");

        // a body without ground has no world
        for (Body b : system.bodies()) {
            if (b.landable()) continue;
            helper.assertTrue(provider.levelFor(server, b.id()) == null && provider.frameOf(server, b.id()) == null,
                    b.id() + " cannot be landed on, yet has a world");
            // Checking the first body that cannot be landed on is enough; a system with no such
            // body skips the check.
            break;
        }

        // nothing exists before the first arrival; the frame is known without making the level
        helper.assertTrue(!BodyWorlds.exists(server, home, bodyId), bodyId + " already has a level");
        // The frame and the meridian are asked for before the level exists, and are then checked
        // against the level, so both must come from the body alone.
        PlanetFrame before = provider.frameOf(server, bodyId);
        helper.assertTrue(before != null, "no frame before the level exists");
        // the meridian is known before any level exists
        int meridianBefore = provider.referenceX(server, bodyId);
        // The level must still not exist after these questions: asking for the frame or the
        // meridian must not create it.
        helper.assertTrue(!BodyWorlds.exists(server, home, bodyId),
                "asking for the frame and meridian made the level");

        // arrival: the level is made and timed; it is removed again below
        long start = System.nanoTime();
        ServerLevel level = provider.levelFor(server, bodyId);
        // The time logged here is the wall time of making the level on the server thread.
        long millis = (System.nanoTime() - start) / 1_000_000L;
        if (level == null) { helper.fail("no level was made for " + bodyId); return; }
        // The finally block removes the level whatever happens, so a failed assertion does not
        // leave a body level behind for the next run.
        try {

            // it is the body: the settings the body resolves to, same dimension id and same reference meridian
            PlanetChunkGenerator generator = PlanetWorlds.generator(level).orElse(null);
            helper.assertTrue(generator != null, "the level is no planet");
            PlanetSettings settings = generator.settings();
            MelneVexPortals.LOGGER.info("[space-worlds] made {} for {} of {}: {}x{} chunks, generation {}, in {} ms",
                    level.dimension().identifier(), bodyId, system.name(),
                    settings.sizeX(), settings.sizeZ(), settings.generation(), millis);
            helper.assertTrue(level.dimension().identifier().equals(expectedId),
                    "the level is " + level.dimension().identifier());
            helper.assertTrue(provider.levelFor(server, bodyId) == level, "asking again gave another level");
            helper.assertTrue(bodyId.equals(provider.bodyOf(level)),
                    "the level maps back to " + provider.bodyOf(level));
            // The expected settings are worked out again from the body through BodyPlanets and
            // compared after BodyWorlds.actual, the same step the level's own settings go through.
            PlanetSettings mapped = BodyPlanets.settings(system, body,
                    BodyPlanets.tallHome(home.anchor().spec()),
                    CelestialEngine.definition(server, system.index(), body.id()));
            helper.assertTrue(settings.equals(BodyWorlds.actual(server, mapped)),
                    "the level's settings are not the body's");

            // the frame is the one given before, and asking now gives the same
            PlanetFrame live = BodyWorlds.frame(level);
            helper.assertTrue(before.equals(live),
                    "frameOf said " + before + " before; the level has " + live);
            helper.assertTrue(live.equals(provider.frameOf(server, bodyId)), "frameOf changed once the level exists");
            // Compared with a tolerance of 1e-9, since the radius is a double.
            helper.assertTrue(Math.abs(live.radius() - body.radiusBlocks()) < 1e-9,
                    "the ball is not the body's size");

            // local time, PlanetTime and the earlier answer agree on the meridian
            Planet planet = LocalTime.planet(level);
            helper.assertTrue(planet != null, "the level keeps no local time");
            int meridian = planet.referenceX();
            helper.assertTrue(meridian == PlanetTime.describe(generator).referenceX(),
                    "local time and PlanetTime disagree");
            helper.assertTrue(meridianBefore == meridian,
                    "referenceX said " + meridianBefore + " before; the level keeps " + meridian);
            helper.assertTrue(provider.referenceX(server, bodyId) == meridian, "referenceX changed once the level exists");

            // the record names the level and the meridian, and a save and load keeps it unchanged
            SystemWorldData data = SystemWorld.data(server);
            SystemWorldData.BodyLevel record = new SystemWorldData.BodyLevel(expectedId, meridian);
            helper.assertTrue(record.equals(data.bodyLevel(bodyId)),
                    "the record is " + data.bodyLevel(bodyId));
            // Encoding, decoding and encoding again must give the same tag; if it did not, each
            // load would change the saved form.
            Tag once = SystemWorldData.CODEC.encodeStart(NbtOps.INSTANCE, data).getOrThrow();
            SystemWorldData loaded = SystemWorldData.CODEC.parse(NbtOps.INSTANCE, once).getOrThrow();
            Tag twice = SystemWorldData.CODEC.encodeStart(NbtOps.INSTANCE, loaded).getOrThrow();
            helper.assertTrue(record.equals(loaded.bodyLevel(bodyId)), "the record does not survive a save");
            helper.assertTrue(home.equals(loaded.stored()), "the home does not survive a save");
            helper.assertTrue(once.equals(twice), "the saved form changed between loads");

            // home's level maps to the home body
            ResourceKey<Level> homeKey = BodyWorlds.homeKey(home);
            ServerLevel homeLevel = homeKey == null ? null : server.getLevel(homeKey);
            if (homeLevel != null)
                helper.assertTrue(system.homeId().equals(provider.bodyOf(homeLevel)), "home's level is no body");
            // the test level is no body, unless it is home's
            helper.assertTrue(provider.bodyOf(helper.getLevel()) == null
                            || helper.getLevel() == homeLevel,
                    "the test level is a body");

            // the table lists the body with its level, frame and meridian
            var table = BodyWorlds.table(server);
            BodiesPayload.Entry entry = table.bodies().stream()
                    .filter(e -> e.bodyId().equals(bodyId)).findFirst().orElse(null);
            helper.assertTrue(entry != null, "the table leaves the body out");
            helper.assertTrue(entry.level().equals(Optional.of(expectedId))
                            && live.equals(entry.frame()) && entry.referenceX() == meridian,
                    "the table says " + entry);

            // departure removes; arriving again finds nothing and makes the same world
            remove(helper, level);
            helper.assertTrue(!BodyWorlds.exists(server, home, bodyId), "the level was not removed");
            ServerLevel again = provider.levelFor(server, bodyId);
            helper.assertTrue(again != null && again != level, "no new level was made");
            helper.assertTrue(again.dimension().identifier().equals(expectedId),
                    "the new level is " + again.dimension().identifier());
            helper.assertTrue(PlanetWorlds.generator(again).orElseThrow().settings().equals(settings),
                    "the new level was re-rolled");
            helper.assertTrue(BodyWorlds.meridian(again) == meridian, "the new level keeps another clock");
            // level now points at the new level, so the finally block removes it and not the old
            // one, which is already gone.
            level = again;   // and this one leaves too, below
        } finally {
            remove(helper, level);
        }
        helper.succeed();
    }

    /**
     * Logs, for each case, how long building its model takes, how long its arrival takes, and how
     * long making its level takes on the server thread. The cases are the largest body besides
     * home of a Tall and of a Planet home system, and the smallest and largest Tall bodies found.
     */
    private static void creationTime(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        var home = anchored(helper);
        if (home == null) return;
        long seed = SystemWorld.worldSeed(server);

        // First: the largest body besides home, of a Tall home system and of a Planet home system.
        List<PlanetSettings> cases = new ArrayList<>();
        List<String> names = new ArrayList<>();

        for (HomeSpec spec : new HomeSpec[]{ HomeSpec.TALL, HomeSpec.PLANET }) {
            StarSystem system = SystemGenerator.home(seed, spec);
            system.landable().stream()
                    .filter(b -> !b.id().equals(system.homeId()))
                    .max(Comparator.comparingLong((Body b) -> (long) b.landing().blocksX() * b.landing().blocksZ()))
                    .ifPresent(largest -> {
                        // The settings for these cases come straight from BodyPlanets, without a
                        // server definition, so the timings stand for any world seed.
                        cases.add(BodyPlanets.settings(system, largest, BodyPlanets.tallHome(spec)));
                        names.add((BodyPlanets.tallHome(spec) ? "Tall" : "Planet")
                                + " home's largest, " + largest.id());
                    });
        }

        // 2) The smallest and largest Tall bodies besides home, across forty Tall home systems.
        PlanetSettings smallestTall = null, largestTall = null;
        // Forty seeds in a row after the world seed give enough Tall bodies to find the extremes
        // of sizeX.
        for (long k = 0; k < 40; k++) {
            StarSystem system = SystemGenerator.home(seed + k, HomeSpec.TALL);
            for (Body b : system.landable()) {
                if (b.id().equals(system.homeId())) continue;
                PlanetSettings s = BodyPlanets.settings(system, b, true);
                if (!s.isTall()) continue;
                if (smallestTall == null || s.sizeX() < smallestTall.sizeX()) smallestTall = s;
                if (largestTall == null || s.sizeX() > largestTall.sizeX()) largestTall = s;
            }
        }
        if (smallestTall != null) { cases.add(smallestTall); names.add("smallest Tall body"); }
        // When only one Tall body is found it is both the smallest and the largest, and it is
        // timed only once.
        if (largestTall != null && largestTall != smallestTall) {
            cases.add(largestTall);
            names.add("largest Tall body");
        }

        for (int i = 0; i < cases.size(); i++) {
            PlanetSettings settings = cases.get(i);
            // The model is built from the settings after BodyWorlds.actual, while the level is
            // made from the settings as asked for.
            PlanetSettings actual = BodyWorlds.actual(server, settings);

            long start = System.nanoTime();
            PlanetModel model = new PlanetModel(actual);
            long built = System.nanoTime();
            model.arrival();
            long arrived = System.nanoTime();

            // the level is made on the server thread, timed, and removed right after
            Identifier id = Identifier.fromNamespaceAndPath("melnevex_portals",
                    "worlds_timing_" + i);
            long made = System.nanoTime();
            var level = PlanetWorlds.createWithId(server, id, settings);
            long done = System.nanoTime();
            if (level.isEmpty()) { helper.fail("the timing level " + id + " was not made"); return; }
            MelneVexPortals.LOGGER.info(
                    "[space-worlds] timing: {} ({}x{} chunks, generation {}): model alone {} ms, arrival {} ms; "
                    + "making the level {} ms on the server thread",
                    names.get(i), settings.sizeX(), settings.sizeZ(), settings.generation(),
                    (built - start) / 1_000_000L, (arrived - built) / 1_000_000L, (done - made) / 1_000_000L);
            remove(helper, level.get());
        }
        helper.succeed();
    }

    /**
     * The saved home system; when nothing is saved and nothing is quarantined, a small planet is
     * made first so a home gets anchored. Fails the test when no home is saved.
     */
    private static SystemWorldData.@Nullable Stored anchored(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        SystemWorldData data = SystemWorld.data(server);
        // An anchor is made only when nothing is saved or quarantined. The fixed seed and size of
        // 128 make that planet the same on every run.
        if (data.stored() == null && !data.quarantined()) {
            PlanetSettings small = PlanetSettings.square(20260927L, 128,
                    PlanetSettings.Terrain.HILLS, PlanetSettings.Climate.PLANET, 55);
            if (PlanetWorlds.create(server, "worlds_anchor", small).isEmpty()) {
                helper.fail("no planet could be made to anchor the home system");
                return null;
            }
        }
        var home = BodyWorlds.saved(server);
        if (home == null) helper.fail("no home system is saved");
        return home;
    }

    /**
     * Deletes the level through the portal manager if it is still loaded, failing the test when
     * the manager reports a problem.
     */
    private static void remove(GameTestHelper helper, ServerLevel level) {
        MinecraftServer server = helper.getLevel().getServer();
        // A level that is already unloaded is left alone, so calling this twice does nothing the
        // second time.
        if (server.getLevel(level.dimension()) == null) return;
        var problem = PortalCommandHooks.manager()
                .delete(server, level.dimension().identifier(), true);
        if (problem.isPresent())
            helper.fail("the level " + level.dimension().identifier() + " was not removed: " + problem.get());
    }
}
