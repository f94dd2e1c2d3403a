/*
 * Registers one game test per SurfaceLayout value, and each test builds an airless regolith planet
 * world with that layout and checks it. The RegisterEvent handler registers a test function under
 * a per-layout id. The RegisterGameTestsEvent handler registers a test whose function key is built
 * from the same id, so the two are paired by name. check then asserts the vertical bounds, scans
 * one chunk for Earth blocks, forces weather, and reads the air at several heights. It also checks
 * native mob spawns and a codec round trip of the settings, and succeeds only if every assertion
 * passes.
 */
package com.melnevex.portals.dim.planet;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.perf.Bench;
import com.melnevex.core.planet.PlanetState;
import com.melnevex.core.space.celestial.SurfaceLayout;
import com.melnevex.core.space.celestial.SurfaceProfile;
import com.melnevex.portals.gametest.PlanetBench;
import com.mojang.serialization.JsonOps;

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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "melnevex_portals")
public final class AirlessGameTests {
    /**
     * Both handlers build ids through this one namespace, so a layout's test function key and its
     * test id are always the same identifier.
     */
    private static Identifier id(String name) {
        return Identifier.fromNamespaceAndPath("melnevex_portals_airless", name);
    }

    @SubscribeEvent
    static void functions(RegisterEvent event) {
        // Both handlers use the same guard, so in bench mode neither the functions nor the tests
        // that point at them get registered.
        if (PlanetBench.enabled() || Bench.ON) return;
        event.register(Registries.TEST_FUNCTION, registry -> {
            for (SurfaceLayout layout : SurfaceLayout.values())
                registry.register(id(layout.id()), (Consumer<GameTestHelper>) helper -> check(helper, layout));
        });
    }

    @SubscribeEvent
    static void tests(RegisterGameTestsEvent event) {
        if (PlanetBench.enabled() || Bench.ON) return;
        // A single environment is registered once and shared by every layout's test.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(id("server"),
                new TestEnvironmentDefinition.AllOf());
        for (SurfaceLayout layout : SurfaceLayout.values()) {
            // The function key rebuilt here must match the name registered at 46, or the test has
            // no function to run.
            event.registerTest(id(layout.id()), new FunctionGameTestInstance(
                    ResourceKey.create(Registries.TEST_FUNCTION, id(layout.id())),
                    new TestData(environment, Identifier.withDefaultNamespace("empty"), 6_000, 0, true, Rotation.NONE)));
        }
    }

    private static void check(GameTestHelper helper, SurfaceLayout layout) {
        // Frozen climate with structures enabled gives the chunk scan below snow, ice and tree
        // blocks to catch if the airless profile let them through.
        PlanetSettings settings = PlanetSettings.tall(20_260_929L, 128, PlanetSettings.Terrain.FLAT,
                PlanetSettings.Climate.FROZEN, 95).withLayout(layout)
                .withProfile(SurfaceProfile.AIRLESS_REGOLITH).withStructures(true);
        // orElseThrow fails the test if no world is created. The world name carries the layout id,
        // so each layout gets its own world.
        ServerLevel level = (ServerLevel) PlanetWorlds.create(helper.getLevel().getServer(), "gametest_airless_" + layout.id(), settings).orElseThrow();
        helper.assertTrue(level.getMinY() == layout.minY() && level.getMaxY() == layout.maxY(), "actual vertical bounds");
        // Chunk (-1, 0) covers x -16..-1 and z 0..15, which matches the loop bounds below and
        // contains the probe column (-8, 8) used later.
        LevelChunk chunk = level.getChunk(-1, 0);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int gravel = 0, stone = 0;
        // The y range includes maxY, so the whole layout height is scanned.
        for (int x = -16; x < 0; x++) for (int z = 0; z < 16; z++) for (int y = layout.minY(); y <= layout.maxY(); y++) {
            cursor.set(x, y, z);
            BlockState block = chunk.getBlockState(cursor);
            helper.assertTrue(!block.is(Blocks.WATER) && !block.is(Blocks.ICE) && !block.is(Blocks.PACKED_ICE)
                    && !block.is(Blocks.BLUE_ICE) && !block.is(Blocks.SNOW) && !block.is(Blocks.SNOW_BLOCK)
                    && !block.is(Blocks.GRASS_BLOCK) && !block.is(Blocks.DIRT) && !block.is(Blocks.MUD)
                    && !block.is(Blocks.MOSS_BLOCK) && !block.is(Blocks.COAL_ORE) && !block.is(Blocks.DEEPSLATE_COAL_ORE)
                    && !block.is(net.minecraft.tags.BlockTags.LOGS) && !block.is(net.minecraft.tags.BlockTags.LEAVES)
                    && !block.is(net.minecraft.tags.BlockTags.FLOWERS),
                    "completed chunk contains an Earth feature at " + cursor + ": " + block);
            // Both counts must be at least one, so a chunk emptied of everything would still fail.
            if (block.is(Blocks.GRAVEL)) gravel++;
            if (block.is(Blocks.STONE)) stone++;
        }
        helper.assertTrue(gravel > 0 && stone > 0, "dry geological surface remains present");

        // Stored rain and thunder are forced to full. The assertion then passes only if the level
        // reports no weather and zero levels anyway.
        level.setRainLevel(1f);
        level.setThunderLevel(1f);
        helper.assertTrue(!level.canHaveWeather()
                && level.getRainLevel(1f) == 0f
                && level.getThunderLevel(1f) == 0f,
                "forced stale vanilla storms cannot supply vacuum weather");

        // The heights range from 8 above the floor, through fixed depths and the top, to
        // 1_000_000, which is far beyond any level bound. Vacuum must hold at every one of them.
        for (int y : new int[]{layout.minY() + 8, -100, 70, layout.maxY(), 1_000_000}) {
            BlockPos position = new BlockPos(-8, y, 8);
            Reading reading = Environment.read(level, position);
            helper.assertTrue(reading.pressureAtm() == 0.0 && reading.airDensityKgM3() == 0.0,
                    "vacuum without optional weather at " + position);
            // The shared planet state must exist at the same point, and every one of its air
            // fields must read zero.
            PlanetState.Air air = PlanetState.of(level, -8.0, y, 8.0);
            helper.assertTrue(air != null && air.pressureAtm() == 0.0 && air.horizontalSpeed() == 0.0
                    && air.precipitation() == 0.0 && air.cloud() == 0.0, "shared air fields remain zero");
        }
        helper.assertTrue(PlanetFacts.environmentOf(level).vacuum(), "authoritative saved environment");
        PlanetChunkGenerator generator = (PlanetChunkGenerator) PlanetWorlds.generator(level).orElseThrow();
        // Spawn lists are queried at (-8, 70, 8) for every mob category, and each must be empty.
        for (MobCategory category : MobCategory.values())
            helper.assertTrue(generator.getMobsAt(level, level.structureManager(), category, new BlockPos(-8, 70, 8)).isEmpty(),
                    "no native mobs after modifiers");
        JsonOps saved = JsonOps.INSTANCE;
        // The settings are encoded to JSON and parsed back, and the result must equal the
        // original, so the profile and layout survive saving.
        helper.assertTrue(settings.equals(PlanetSettings.CODEC.parse(saved,
                PlanetSettings.CODEC.encodeStart(saved, settings).getOrThrow()).getOrThrow()), "profile/settings survive persistence");
        helper.succeed();
    }
}
