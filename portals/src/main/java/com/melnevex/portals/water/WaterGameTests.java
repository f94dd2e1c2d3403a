package com.melnevex.portals.water;

import com.melnevex.core.environment.WaterCell;
import com.melnevex.core.perf.Bench;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BucketPickup;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * GameTests of the finite water model: channels settle level, supports give way,
 * and withdrawal cannot manufacture water.
 */
public final class WaterGameTests {
    private static final String NAMESPACE = "melnevex_water";
    private static final int FULL = 1000;

    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, NAMESPACE);
    private static final String[] TESTS = {
            "finite_channel", "finite_withdrawal", "rain_basin", "wave_pressure", "current_strength",
            "bucket_falls", "removed_support", "groundwater_reserve", "basin_sleeps",
            "bucket_scoop", "bucket_pour", "player_scoop", "dispenser_buckets",
            "placed_block_displaces", "bridge_over_pond", "water_cell", "pressure_well", "river_export",
            "ocean_wave_blocks", "ocean_wave_shore", "ocean_wave_wall",
            "ocean_wave_edits", "ocean_wave_support", "ocean_wave_command",
            "regions_conserve", "seam_conserves", "near_lane", "puddle_soaks",
            "sponge_absorbs", "clear_command"
    };

    // How far above the first channel the second one in regionsConserve is built.
    private static final int ABOVE = 150;

    /** A note block used as a gate: powered, it holds no water; unpowered, its note is its eighths. */
    private static final WaterCell TEST_GATE = new WaterCell() {
        // Powered, the gate holds no water, which is the test's closed state.
        @Override public int waterCapacity(BlockState state) {
            return state.getValue(NoteBlock.POWERED) ? 0 : 8;
        }
        @Override public int water(BlockState state) {
            // The gate's water comes from the note value, capped at eight; a note above eight
            // still counts as a full cell.
            return state.getValue(NoteBlock.POWERED) ? 0 : Math.min(8, state.getValue(NoteBlock.NOTE));
        }
        @Override public BlockState withWater(BlockState state, int eighths) {
            // Amounts are clamped to 0..8 before being written, so no deposit or withdrawal can
            // set a note outside the gate's range.
            return state.setValue(NoteBlock.NOTE, Math.clamp(eighths, 0, 8));
        }
    };

    static {
        FUNCTIONS.register("finite_channel", () -> WaterGameTests::finiteChannel);
        FUNCTIONS.register("regions_conserve", () -> WaterGameTests::regionsConserve);
        FUNCTIONS.register("finite_withdrawal", () -> WaterGameTests::finiteWithdrawal);
        FUNCTIONS.register("rain_basin", () -> WaterGameTests::rainBasin);
        FUNCTIONS.register("wave_pressure", () -> WaterGameTests::wavePressure);
        FUNCTIONS.register("current_strength", () -> WaterGameTests::currentStrength);
        FUNCTIONS.register("bucket_falls", () -> WaterGameTests::bucketFalls);
        FUNCTIONS.register("removed_support", () -> WaterGameTests::removedSupport);
        FUNCTIONS.register("groundwater_reserve", () -> WaterGameTests::groundwaterReserve);
        FUNCTIONS.register("basin_sleeps", () -> WaterGameTests::basinSleeps);
        FUNCTIONS.register("bucket_scoop", () -> WaterGameTests::bucketScoop);
        FUNCTIONS.register("bucket_pour", () -> WaterGameTests::bucketPour);
        FUNCTIONS.register("player_scoop", () -> WaterGameTests::playerScoop);
        FUNCTIONS.register("dispenser_buckets", () -> WaterGameTests::dispenserBuckets);
        FUNCTIONS.register("placed_block_displaces", () -> WaterGameTests::placedBlockDisplaces);
        FUNCTIONS.register("bridge_over_pond", () -> WaterGameTests::bridgeOverPond);
        FUNCTIONS.register("water_cell", () -> WaterGameTests::waterCell);
        FUNCTIONS.register("pressure_well", () -> WaterGameTests::pressureWell);
        FUNCTIONS.register("river_export", () -> WaterGameTests::riverExport);
        FUNCTIONS.register("ocean_wave_blocks", () -> WaterGameTests::oceanWaveBlocks);
        FUNCTIONS.register("ocean_wave_shore", () -> WaterGameTests::oceanWaveShore);
        FUNCTIONS.register("ocean_wave_wall", () -> WaterGameTests::oceanWaveWall);
        FUNCTIONS.register("ocean_wave_edits", () -> WaterGameTests::oceanWaveEdits);
        FUNCTIONS.register("ocean_wave_support", () -> WaterGameTests::oceanWaveSupport);
        FUNCTIONS.register("ocean_wave_command", () -> WaterGameTests::oceanWaveCommand);
        FUNCTIONS.register("seam_conserves", () -> WaterGameTests::seamConserves);
        FUNCTIONS.register("near_lane", () -> WaterGameTests::nearLane);
        FUNCTIONS.register("puddle_soaks", () -> WaterGameTests::puddleSoaks);
        FUNCTIONS.register("sponge_absorbs", () -> WaterGameTests::spongeAbsorbs);
        FUNCTIONS.register("clear_command", () -> WaterGameTests::clearCommand);
        if (WaterBench.enabled()) {
            FUNCTIONS.register("bench", () -> WaterBench::run);
        }
    }

    private WaterGameTests() {
    }

    public static void install(IEventBus bus) {
        FUNCTIONS.register(bus);
        bus.addListener(WaterGameTests::register);
    }

    private static Identifier id(String name) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, name);
    }

    private static void register(RegisterGameTestsEvent e) {
        if (WaterBench.enabled()) {
            // Only the bench is registered when it is enabled.
            Holder<TestEnvironmentDefinition<?>> bench =
                    e.registerEnvironment(id("bench"), new TestEnvironmentDefinition.AllOf());
            e.registerTest(id("bench"), new FunctionGameTestInstance(
                    ResourceKey.create(Registries.TEST_FUNCTION, id("bench")),
                    new TestData<>(bench, Identifier.withDefaultNamespace("empty"), 24000, 0, true,
                            Rotation.NONE)));
            return;
        }
        boolean diagnostic = Bench.ON;
        // With diagnostic benching on, no tests are registered at all.
        if (diagnostic) return;
        Holder<TestEnvironmentDefinition<?>> environment =
                e.registerEnvironment(id("water"), new TestEnvironmentDefinition.AllOf());
        for (String name : TESTS) {
            // Rain, groundwater and ocean tests need the sky.
            boolean sky = name.equals("rain_basin") || name.equals("groundwater_reserve")
                    || name.startsWith("ocean_wave_");
            // Every test gets 1600 ticks, in the overworld, built on the shared water_test
            // structure.
            TestData<Holder<TestEnvironmentDefinition<?>>> data = new TestData<>(environment, Level.OVERWORLD,
                    Identifier.fromNamespaceAndPath("melnevex_portals", "water_test"),
                    1600, 0, true, Rotation.NONE, false, 1, 1, sky, 0);
            e.registerTest(id(name), new FunctionGameTestInstance(
                    ResourceKey.create(Registries.TEST_FUNCTION, id(name)), data));
        }
    }

    // --- a planet: water across the seam ------------------------------------------------

    /**
     * A channel that crosses the planet's edge is one channel: it holds its water and settles
     * level across the seam.
     */
    private static void seamConserves(GameTestHelper h) {
        var server = h.getLevel().getServer();
        // The name carries the nanosecond time in hex so that each run makes a new dimension.
        Optional<ServerLevel> made = PlanetWorlds.create(server,
                "water_seam_" + Long.toHexString(System.nanoTime()),
                PlanetSettings.square(20260930L, 4, PlanetSettings.Terrain.FLAT,
                        PlanetSettings.Climate.PLANET, 0));
        if (made.isEmpty()) {
            h.fail("the planet was not made");
            return;
        }
        ServerLevel planet = made.get();
        WrapTile tile = Wrapped.of(planet);
        // A four-chunk square planet should be four chunks wide.
        h.assertTrue(tile != null && tile.chunksX() == 4, "the planet's tile is " + tile);
        int width = tile.blocksX();
        // The tube sits 60 blocks below the build limit, above the flat terrain.
        int y = planet.getMaxY() - 60;
        int z = 4;
        int length = 10;
        for (int cx = 0; cx < tile.chunksX(); cx++) {
            planet.setChunkForced(cx, 0, true);
        }
        // A stone tube with the edge at its middle, so the settled water has to divide across the seam.
        for (int x = -length / 2 - 1; x <= length / 2; x++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = -1; dy <= 2; dy++) {
                    boolean inside = dz == 0 && dy == 0 && x > -length / 2 - 1 && x < length / 2;
                    planet.setBlock(new BlockPos(x, y + dy, z + dz),
                            inside ? Blocks.AIR.defaultBlockState() : Blocks.STONE.defaultBlockState(), 2);
                }
            }
        }
        int buckets = 4;
        int expected = buckets * FULL;
        int poured = 0;
        for (int i = 0; i < buckets; i++) {
            // Every bucket must be taken whole.
            poured += WaterSimulation.deposit(planet, new BlockPos(-1, y, z), FULL);
        }
        h.assertTrue(poured == expected, "the buckets did not all go in: " + poured);
        // The total is checked on every tick: it must stay exactly 4000 mB through the whole
        // settle.
        h.onEachTick(() -> {
            int total = 0;
            for (int x = -length / 2; x < length / 2; x++) {
                total += WaterSimulation.stored(planet, new BlockPos(x, y, z));
            }
            if (total != expected) {
                h.fail("the channel holds " + total + " mB, not " + expected);
            }
        });
        h.succeedWhen(() -> {
            int lo = Integer.MAX_VALUE;
            int hi = 0;
            int wet = 0;
            for (int x = -length / 2; x < length / 2; x++) {
                int mb = WaterSimulation.stored(planet, new BlockPos(x, y, z));
                lo = Math.min(lo, mb);
                hi = Math.max(hi, mb);
                if (mb > 0) {
                    wet++;
                }
            }
            // Every cell is wet and the channel is level; the cell past the edge matches the one before it.
            h.assertTrue(wet == length, "water reached " + wet + " of " + length + " cells");
            // 4000 mB over ten cells is 400 each; a spread of one mB is allowed for rounding.
            h.assertTrue(hi - lo <= 1, "the channel is not level: " + lo + " to " + hi + " mB");
            // Across a wrapped seam, x = width - 1 and x = -1 address the same cell, so their
            // stored amounts have to match.
            h.assertTrue(WaterSimulation.stored(planet, new BlockPos(width - 1, y, z))
                            == WaterSimulation.stored(planet, new BlockPos(-1, y, z)),
                    "the cell past the edge and the cell before it disagree");
            h.assertTrue(WaterSimulation.awakeCount(planet) == 0,
                    "the water is still awake: " + WaterSimulation.awakeCount(planet));
            for (int cx = 0; cx < tile.chunksX(); cx++) {
                planet.setChunkForced(cx, 0, false);
            }
            // Remove the planet again.
            Optional<String> problem = PortalCommandHooks.manager()
                    .delete(server, planet.dimension().identifier(), true);
            h.assertTrue(problem.isEmpty(), "planet cleanup failed: " + problem.orElse(""));
        });
    }

    // --- puddles -------------------------------------------------------------------------

    /**
     * A bucket on dry ground spreads to a small puddle that keeps its volume until it soaks
     * away; a thin film is kept too, and soaks with it.
     */
    private static void puddleSoaks(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // Flat stone ground with no rim.
        for (int x = 2; x <= 12; x++) {
            for (int z = 0; z <= 7; z++) {
                h.setBlock(x, 1, z, Blocks.STONE);
                for (int y = 2; y <= 4; y++) {
                    h.setBlock(x, y, z, Blocks.AIR);
                }
            }
        }
        // A bucket in the middle and a thin film near the edge.
        BlockPos centre = h.absolutePos(new BlockPos(7, 2, 3));
        BlockPos film = h.absolutePos(new BlockPos(3, 2, 6));
        h.runAtTickTime(2L, () -> {
            h.assertTrue(WaterSimulation.deposit(level, centre, FULL) == FULL, "the bucket was refused");
            h.assertTrue(WaterSimulation.deposit(level, film, 50) == 50, "the film was refused");
        });
        h.runAtTickTime(300L, () -> {
            // Before it soaks: the puddle keeps its volume and every wet cell waits to soak.
            int wet = 0;
            int sum = 0;
            for (int x = 3; x <= 12; x++) {
                for (int z = 0; z <= 7; z++) {
                    if (x == 3 && z == 6) {
                        continue; // the film, checked on its own below
                    }
                    int mb = mb(h, x, 2, z);
                    sum += mb;
                    if (mb != 0) {
                        wet++;
                        h.assertTrue(WaterSimulation.soaking(level, h.absolutePos(new BlockPos(x, 2, z))),
                                "a puddle cell is not waiting to soak at " + x + "," + z);
                    }
                }
            }
            h.assertTrue(sum == FULL, "the puddle changed volume before its time: " + sum);
            // A bucket on flat stone may spread over two to six cells, no more and no less.
            h.assertTrue(wet >= 2 && wet <= 6, "a bucket on flat ground wetted " + wet + " cells");
            // The film stays stored without showing a block, waiting to soak.
            h.assertTrue(h.getBlockState(new BlockPos(3, 2, 6)).isAir()
                            && WaterSimulation.stored(level, film) == 50
                            && WaterSimulation.soaking(level, film),
                    "a 50 mB film on dry ground was drawn, lost or not waiting to soak: "
                            + h.getBlockState(new BlockPos(3, 2, 6)) + ", "
                            + WaterSimulation.stored(level, film) + " mB");
            // Soaking takes all of it, film included.
            long soaked = 0;
            BlockPos from = h.absolutePos(new BlockPos(2, 2, 0));
            BlockPos to = h.absolutePos(new BlockPos(12, 2, 7));
            // Up to six soak passes are tried, stopping once the full 1050 mB is gone.
            for (int i = 0; i < 6 && soaked < FULL + 50; i++) {
                soaked += WaterSimulation.soakNow(level, from, to);
            }
            int left = 0;
            for (int x = 2; x <= 12; x++) {
                for (int z = 0; z <= 7; z++) {
                    left += mb(h, x, 2, z);
                }
            }
            h.assertTrue(soaked == FULL + 50 && left == 0,
                    "the puddle did not soak away exactly: soaked " + soaked + ", left " + left);
            h.succeed();
        });
    }

    // --- sponges -------------------------------------------------------------------------

    /** A sponge placed in water, or reached by flowing water, absorbs it and turns wet. */
    private static void spongeAbsorbs(GameTestHelper h) {
        channel(h, 5, true);
        for (int x = 1; x <= 5; x++) {
            h.setBlock(x, 2, 1, Blocks.WATER);
            h.setBlock(x, 3, 1, Blocks.WATER);
        }
        h.runAtTickTime(3L, () -> {
            h.setBlock(3, 4, 1, Blocks.SPONGE);
            // The sponge takes all the water in the channel.
            h.assertTrue(volume(h, 5) == 0, "the sponge left water within its reach: " + volume(h, 5));
            h.assertTrue(h.getBlockState(new BlockPos(3, 4, 1)).is(Blocks.WET_SPONGE),
                    "the sponge did not turn wet");
            // A dry sponge at one end of the channel, and water poured at the other end.
            h.setBlock(3, 4, 1, Blocks.AIR);
            h.setBlock(5, 2, 1, Blocks.SPONGE);
            h.assertTrue(WaterSimulation.deposit(h.getLevel(), h.absolutePos(new BlockPos(1, 2, 1)),
                    2 * FULL) == 2 * FULL, "the pour was refused");
        });
        // The water has to reach the sponge before it is absorbed.
        h.succeedWhen(() -> {
            h.assertTrue(h.getBlockState(new BlockPos(5, 2, 1)).is(Blocks.WET_SPONGE),
                    "water reached the sponge but it stayed dry");
            h.assertTrue(volume(h, 5) == 0,
                    "the sponge left water within its reach: " + volume(h, 5));
        });
    }

    // --- /water clear --------------------------------------------------------------------

    /** /water clear removes the water around a point, but not sea water. */
    private static void clearCommand(GameTestHelper h) {
        channel(h, 3, true);
        // A full bottom row and three eighths above it.
        for (int x = 1; x <= 3; x++) {
            h.setBlock(x, 2, 1, Blocks.WATER);
            // Three eighths over full cells: each column is 1375 mB, 4125 in all.
            h.setBlock(x, 3, 1, WaterVolume.water(3, false));
        }
        ServerLevel level = h.getLevel();
        h.runAtTickTime(2L, () -> {
            BlockPos centre = h.absolutePos(new BlockPos(2, 3, 1));
            // Sea water is not cleared.
            boolean sea = OceanWaves.isOcean(level, centre.getX(), centre.getZ())
                    && centre.getY() <= level.getSeaLevel();
            int before = volume(h, 3);
            long[] cleared = WaterSimulation.clear(level, centre, 2);
            if (sea) {
                h.assertTrue(cleared[0] == 0 && volume(h, 3) == before,
                        "/water clear removed sea water");
            } else {
                h.assertTrue(cleared[0] == before && volume(h, 3) == 0,
                        "/water clear removed " + cleared[0] + " of " + before + " mB, left "
                                + volume(h, 3));
            }
            h.succeed();
        });
    }

    // --- the near lane -------------------------------------------------------------------

    /** Water beside a player is stepped in the near lane, water far from any player in the far lane. */
    private static void nearLane(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos near = h.absolutePos(new BlockPos(2, 2, 2));
        // 240 blocks east is far outside any distance that counts as near the mock player.
        BlockPos far = near.offset(240, 0, 0); // far from the player
        // Keep the far chunk loaded: no player is near it.
        level.setChunkForced(far.getX() >> 4, far.getZ() >> 4, true);
        for (int x = 0; x <= 4; x++) {
            for (int z = 0; z <= 4; z++) {
                h.setBlock(x, 1, z, Blocks.STONE);
                level.setBlock(far.offset(x - 2, -1, z - 2), Blocks.STONE.defaultBlockState(), 2);
            }
        }
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        player.setPos(near.getX() + 0.5, near.getY(), near.getZ() + 0.5);
        // Pour into both spots for the first forty ticks.
        h.onEachTick(() -> {
            if (h.getTick() >= 40) {
                return;
            }
            WaterSimulation.deposit(level, near, 400);
            WaterSimulation.deposit(level, far, 400);
        });
        h.succeedWhen(() -> {
            h.assertTrue(WaterSimulation.nearAwakeCount(level) > 0,
                    "no water beside the player was in the near lane");
            // Water awake outside the near lane can only be the far pour, so the total awake count
            // must be higher than the near count.
            h.assertTrue(WaterSimulation.awakeCount(level) > WaterSimulation.nearAwakeCount(level),
                    "the far water was not in the far lane");
            level.setChunkForced(far.getX() >> 4, far.getZ() >> 4, false);
        });
    }

    // --- harness -------------------------------------------------------------------------

    /** Stone channel. z = 1; x in [1, length] interior; roof optional. */
    private static void channel(GameTestHelper h, int length, boolean roof) {
        for (int x = 0; x <= length + 1; x++) {
            for (int z = 0; z < 3; z++) {
                h.setBlock(x, 1, z, Blocks.STONE);
                // The walls are x = 0, x = length + 1, z = 0 and z = 2; with the floor at y = 1
                // the interior is y = 2..4, and the roof at y = 5 closes it.
                for (int y = 2; y < 5; y++) {
                    h.setBlock(x, y, z, x == 0 || x == length + 1 || z == 0 || z == 2 ? Blocks.STONE : Blocks.AIR);
                }
                if (roof) h.setBlock(x, 5, z, Blocks.STONE);
            }
        }
    }

    /** Millibuckets the model holds at a relative block position. */
    private static int mb(GameTestHelper h, int x, int y, int z) {
        return WaterSimulation.stored(h.getLevel(), h.absolutePos(new BlockPos(x, y, z)));
    }

    /** Water stored in the channel's interior: x in [1, length], y in [2, 4], z = 1. */
    private static int volume(GameTestHelper h, int length) {
        int sum = 0;
        for (int x = 1; x <= length; x++) {
            for (int y = 2; y < 5; y++) {
                sum += mb(h, x, y, 1);
            }
        }
        return sum;
    }

    private static int eighths(GameTestHelper h, int x, int y, int z) {
        return WaterVolume.shown(h.getBlockState(new BlockPos(x, y, z)));
    }

    /** Fill x=1..length at z=1: full water at y=2, and seven eighths (875 mB) at y=3. */
    private static void sevenEighthsPool(GameTestHelper h, int length) {
        for (int x = 1; x <= length; x++) {
            h.setBlock(x, 2, 1, Blocks.WATER);     // full
            // Vanilla level one is seven eighths; this model stores it as 875 mB.
            h.setBlock(x, 3, 1, Blocks.WATER.defaultBlockState()
                    .setValue(LiquidBlock.LEVEL, 1)); // vanilla level one: 875 mB
        }
    }

    // --- conservation --------------------------------------------------------------------

    /** Finite dry floor: six buckets settle to one equal half-block level, without gain or loss. */
    private static void finiteChannel(GameTestHelper h) {
        channel(h, 12, true);
        for (int x = 1; x <= 6; x++) {
            h.setBlock(x, 2, 1, Blocks.WATER); // a six-source puddle on one floor
        }
        // Wake the puddle the way a neighbour would.
        for (int x = 1; x <= 6; x++) {
            // The fluid tick runs straight away, as a neighbour update would trigger it; the
            // volume has to still be whole right after.
            BlockPos p = h.absolutePos(new BlockPos(x, 2, 1));
            h.getLevel().getFluidState(p).tick(h.getLevel(), p, h.getLevel().getBlockState(p));
        }
        h.assertTrue(volume(h, 12) == 6 * FULL, "water tick created or lost volume");
        h.runAtTickTime(1000L, () -> {
            h.assertTrue(volume(h, 12) == 6 * FULL,
                    "channel did not conserve six buckets exactly: " + volume(h, 12));
            // Every cell settles to four eighths.
            for (int x = 1; x <= 12; x++) {
                // Six buckets over twelve cells is 500 mB each, four eighths.
                h.assertTrue(eighths(h, x, 2, 1) == 4,
                        "six buckets over twelve cells did not settle to one flat half-block level at x="
                                + x + ": " + mb(h, x, 2, 1) + " mB");
            }
            h.succeed();
        });
    }

    /**
     * Stepped in regions, two channels, one ABOVE blocks over the other, each conserve their
     * six buckets and settle flat.
     */
    private static void regionsConserve(GameTestHelper h) {
        // The region thresholds are shared static settings; they are lowered so that these small
        // channels step in regions, and put back in the finally block.
        int minCells = WaterSimulation.regionMinCells;
        int maxShare = WaterSimulation.regionMaxShare;
        WaterSimulation.regionMinCells = 1;
        WaterSimulation.regionMaxShare = 100;
        long before = WaterSimulation.regionSteps(h.getLevel());
        // The second channel is ABOVE blocks higher, so that the two form separate regions.
        for (int dy : new int[] {0, ABOVE}) {
            for (int x = 0; x <= 13; x++) {
                for (int z = 0; z < 3; z++) {
                    h.setBlock(x, 1 + dy, z, Blocks.STONE);
                    for (int y = 2; y < 6; y++) {
                        h.setBlock(x, y + dy, z, x == 0 || x == 13 || z == 0 || z == 2 || y == 5
                                ? Blocks.STONE : Blocks.AIR);
                    }
                }
            }
            for (int x = 1; x <= 6; x++) {
                h.setBlock(x, 2 + dy, 1, Blocks.WATER);
            }
            // Wake each channel's water.
            for (int x = 1; x <= 6; x++) {
                WaterSimulation.step(h.getLevel(), h.absolutePos(new BlockPos(x, 2 + dy, 1)));
            }
        }
        h.runAtTickTime(1000L, () -> {
            try {
                for (int dy : new int[] {0, ABOVE}) {
                    int sum = 0;
                    for (int x = 1; x <= 12; x++) {
                        for (int y = 2; y < 5; y++) {
                            sum += mb(h, x, y + dy, 1);
                        }
                    }
                    h.assertTrue(sum == 6 * FULL, "the channel " + dy + " up did not conserve six buckets: " + sum);
                    for (int x = 1; x <= 12; x++) {
                        h.assertTrue(eighths(h, x, 2 + dy, 1) == 4, "the channel " + dy
                                + " up did not settle flat at x=" + x + ": " + mb(h, x, 2 + dy, 1) + " mB");
                    }
                }
                long steps = WaterSimulation.regionSteps(h.getLevel()) - before;
                h.assertTrue(steps > 0, "no step ran in regions");
            } finally {
                WaterSimulation.regionMinCells = minCells;
                WaterSimulation.regionMaxShare = maxShare;
                // Clear the upper channel.
                for (int x = 0; x <= 13; x++) {
                    for (int z = 0; z < 3; z++) {
                        for (int y = 1; y < 6; y++) {
                            h.setBlock(x, y + ABOVE, z, Blocks.AIR);
                        }
                    }
                }
            }
            h.succeed();
        });
    }

    /** Withdrawal and deposit move exact amounts, and an empty cell gives nothing. */
    private static void finiteWithdrawal(GameTestHelper h) {
        channel(h, 1, true);
        h.setBlock(1, 2, 1, Blocks.WATER);
        ServerLevel level = h.getLevel();
        // A full bucket in a one-cell roofed channel, so a withdrawal has no neighbour that could
        // refill the cell.
        BlockPos p = h.absolutePos(new BlockPos(1, 2, 1));
        h.assertTrue(level.getFluidState(p).getOwnHeight() == 1.0F, "a full finite bucket must occupy a full cell");

        int first = WaterSimulation.withdraw(level, p, 400);
        h.assertTrue(first == 400 && WaterSimulation.stored(level, p) == 600, "pump withdrawal was not exact: " + first);
        // 600 mB is 4.8 eighths, shown as five.
        h.assertTrue(eighths(h, 1, 2, 1) == 5, "600 mB should show five eighths");
        // The second withdrawal asks for more than the cell still holds and must give exactly the
        // 600 mB left.
        int rest = WaterSimulation.withdraw(level, p, 1000);
        h.assertTrue(first + rest == FULL && volume(h, 1) == 0, "pump created water or lost a remainder");
        h.assertTrue(level.getBlockState(p).isAir(), "an empty cell still shows water");
        h.assertTrue(WaterSimulation.withdraw(level, p, 1000) == 0, "empty intake manufactured water");
        h.assertTrue(WaterSimulation.deposit(level, p, 333) == 333 && WaterSimulation.stored(level, p) == 333,
                "deposit did not place the exact amount");
        h.succeed();
    }

    // --- rain ----------------------------------------------------------------------------

    /**
     * Rain collects in an enclosed basin, but not on a puddle on open ground, and not under
     * a roof.
     */
    private static void rainBasin(GameTestHelper h) {
        h.setBiome(Biomes.PLAINS);
        channel(h, 3, false); // open basin
        ServerLevel level = h.getLevel();
        BlockPos floor = h.absolutePos(new BlockPos(2, 1, 1));
        h.runAtTickTime(10L, () -> {
            // The first catch goes into a dry basin: the floor is stone, and the water appears one
            // block above it. One eighth of a bucket is 125 mB.
            int added = WaterSimulation.collectRain(level, floor, true);
            h.assertTrue(added == FULL / 8 && volume(h, 3) == FULL / 8,
                    "rain did not collect one eighth in the dry enclosed basin: added=" + added
                            + "; volume=" + volume(h, 3) + "; sky="
                            + WaterSimulation.openToSky(level, floor.above())
                            + "; precipitation="
                            + level.getBiome(floor.above()).value()
                            .getPrecipitationAt(floor.above(), level.getSeaLevel()));
            // Rain also feeds the water already standing in the basin.
            BlockPos pool = floor.above();
            h.assertTrue(WaterSimulation.collectRain(level, pool, true) == FULL / 8
                            && volume(h, 3) == FULL / 4,
                    "rain did not feed a puddle in a closed hollow: " + volume(h, 3));
            // A puddle on open ground, where it could run off, gets no rain.
            for (int x = 8; x <= 12; x++) {
                for (int z = 2; z <= 6; z++) {
                    h.setBlock(x, 1, z, Blocks.STONE);
                }
            }
            BlockPos puddle = h.absolutePos(new BlockPos(10, 2, 4));
            h.assertTrue(WaterSimulation.deposit(level, puddle, 200) == 200,
                    "the plateau puddle was refused");
            h.assertTrue(WaterSimulation.collectRain(level, puddle, true) == 0
                            && WaterSimulation.stored(level, puddle) == 200,
                    "rain fed a puddle on open ground: " + WaterSimulation.stored(level, puddle) + " mB");
            // A roof shuts the tap off.
            h.setBlock(2, 5, 1, Blocks.GLASS);
            h.runAfterDelay(10L, () -> {
                int before = volume(h, 3);
                int covered = WaterSimulation.collectRain(level, floor.above(), true);
                h.assertTrue(covered == 0 && volume(h, 3) == before,
                        "roofed basin gained rain: added=" + covered + "; volume "
                                + before + " -> " + volume(h, 3));
                h.succeed();
            });
        });
    }

    // --- falling water -------------------------------------------------------------------

    /** Falling liquid is visibly in transit and resting water is not. */
    private static void bucketFalls(GameTestHelper h) {
        // A one-cell-wide shaft, so the falling water cannot slide sideways on its way down.
        channel(h, 1, false); // a one-block shaft: the descent is not interrupted by sliding
        BlockPos pour = h.absolutePos(new BlockPos(1, 6, 1));
        BucketItem bucket = (BucketItem) Items.WATER_BUCKET;
        h.runAtTickTime(5L, () -> {
            h.assertTrue(bucket.emptyContents(null, h.getLevel(), pour, null, new ItemStack(bucket)),
                    "bucket did not pour");
            h.assertTrue(WaterVolume.falling(h.getLevel().getBlockState(pour)),
                    "water poured into the air is not shown falling");
            // Two ticks later the water is still falling somewhere in the shaft.
            h.runAfterDelay(2L, () -> {
                boolean midair = false;
                for (int y = 3; y <= 6; y++) {
                    midair |= WaterVolume.falling(h.getBlockState(new BlockPos(1, y, 1)));
                }
                h.assertTrue(midair, "the pour did not fall at a visible, finite speed");
                h.runAfterDelay(10L, () -> {
                    h.assertTrue(h.getLevel().getFluidState(pour).isEmpty(), "poured water remains suspended");
                    h.assertTrue(mb(h, 1, 2, 1) == FULL && volume(h, 1) == FULL,
                            "bucket did not land whole: " + volume(h, 1));
                    // Water at rest is not shown falling.
                    h.assertTrue(!WaterVolume.falling(h.getBlockState(new BlockPos(1, 2, 1))),
                            "landed water still shown falling");
                    h.succeed();
                });
            });
        });
    }

    // --- support -------------------------------------------------------------------------

    /** Removing support changes the realized fluid state and retains the water volume. */
    private static void removedSupport(GameTestHelper h) {
        channel(h, 1, true);
        h.setBlock(1, 2, 1, Blocks.STONE); // support
        h.setBlock(1, 3, 1, Blocks.WATER); // stored above support
        h.runAtTickTime(3L, () -> {
            // The removal comes three ticks after the water is placed; four ticks later the water
            // must have fallen and kept all its volume.
            h.setBlock(1, 2, 1, Blocks.AIR); // the block below changes to air
            h.runAfterDelay(4L, () -> {
                h.assertTrue(h.getLevel().getFluidState(h.absolutePos(new BlockPos(1, 3, 1))).isEmpty(),
                        "water stayed suspended after its support was removed");
                h.assertTrue(volume(h, 1) == FULL, "support change lost water: " + volume(h, 1));
                h.succeed();
            });
        });
    }

    /** River cells are not a source, but their baseflow draws down a bounded catchment reserve. */
    private static void groundwaterReserve(GameTestHelper h) {
        channel(h, 3, false);
        BlockPos bed = h.absolutePos(new BlockPos(2, 1, 1));
        h.runAtTickTime(10L, () -> {
            // The constructor's arguments look like capacity, then stored amount, from the export
            // test; a bank holding 16 pays out 8 at a time, two full releases.
            GroundwaterBank bank = new GroundwaterBank(16, 16);
            int first = WaterSimulation.releaseGroundwater(h.getLevel(), bed, bed.getY() + 2, bank);
            // The empty three-cell channel gets one full bucket, 1000 mB, for 8 units from the
            // bank: 125 mB per unit.
            h.assertTrue(first == 8 && bank.stored() == 8 && volume(h, 3) == FULL,
                    "river recharge must debit stored groundwater: released=" + first
                            + ", bank=" + bank.stored() + ", volume=" + volume(h, 3));
            h.assertTrue(WaterSimulation.releaseGroundwater(h.getLevel(), bed, bed.getY() + 2, bank) == 0,
                    "a full river must not overdraw the bank");
            // Take the river's bucket back out.
            h.assertTrue(WaterSimulation.withdraw(h.getLevel(), bed.above(), FULL) == FULL, "river bucket missing");
            // With its bed dug out, the pool is no river and gets no baseflow.
            h.setBlock(2, 1, 1, Blocks.AIR);
            h.assertTrue(WaterSimulation.releaseGroundwater(h.getLevel(), bed, bed.getY() + 2, bank) == 0,
                    "an excavated player pool tapped natural baseflow");
            h.setBlock(2, 1, 1, Blocks.STONE);
            int second = WaterSimulation.releaseGroundwater(h.getLevel(), bed, bed.getY() + 2, bank);
            h.assertTrue(second == 8 && bank.stored() == 0, "groundwater bank did not exhaust");
            // The bucket is taken back out, so that a river which is still empty proves the spent
            // bank pays nothing.
            WaterSimulation.withdraw(h.getLevel(), bed.above(), FULL);
            h.assertTrue(WaterSimulation.releaseGroundwater(h.getLevel(), bed, bed.getY() + 2, bank) == 0,
                    "an exhausted catchment manufactured water");
            h.succeed();
        });
    }

    // --- containment ---------------------------------------------------------------------

    /**
     * Two buckets and 700 mB in an eight-cell channel settle to one flat level of three
     * eighths, and then go to sleep.
     */
    private static void basinSleeps(GameTestHelper h) {
        channel(h, 8, true); // a closed channel
        h.setBlock(1, 2, 1, Blocks.WATER);   // two full cells at one end
        h.setBlock(2, 2, 1, Blocks.WATER);
        h.runAtTickTime(2L, () -> {
            ServerLevel level = h.getLevel();
            h.assertTrue(WaterSimulation.deposit(level, h.absolutePos(new BlockPos(8, 2, 1)), 700) == 700,
                    "deposit refused");
            // Long enough for the basin to settle.
            h.runAfterDelay(600L, () -> {
                h.assertTrue(volume(h, 8) == 2 * FULL + 700, "the basin changed volume: " + volume(h, 8));
                int shown = eighths(h, 1, 2, 1);
                for (int x = 1; x <= 8; x++) {
                    BlockPos p = h.absolutePos(new BlockPos(x, 2, 1));
                    // 2700 mB over eight cells does not divide evenly, but every cell shows three eighths.
                    h.assertTrue(eighths(h, x, 2, 1) == shown && shown == 3,
                            "the settled basin is not one flat level at x=" + x + ": "
                                    + mb(h, x, 2, 1) + " mB shows " + eighths(h, x, 2, 1));
                    // Settled cells are neither awake nor scheduled.
                    h.assertTrue(!WaterSimulation.awake(level, p), "a settled cell is still awake at x=" + x);
                    // The settled cells must have no pending vanilla fluid tick either, or the
                    // basin would keep waking itself.
                    h.assertTrue(!level.getFluidTicks().hasScheduledTick(p, Fluids.WATER),
                            "a settled cell still schedules ticks at x=" + x);
                }
                h.succeed();
            });
        });
    }

    // --- buckets -------------------------------------------------------------------------

    /**
     * A scoop takes exactly one bucket from the surface; six eighths fill a bucket, a puddle
     * does not.
     */
    private static void bucketScoop(GameTestHelper h) {
        channel(h, 3, true); // a walled strip so the rim is defined
        sevenEighthsPool(h, 3); // volume 5625
        ServerLevel level = h.getLevel();
        BlockPos p = h.absolutePos(new BlockPos(2, 3, 1));
        // Three columns of a full cell and 875 mB: 3 × 1875 = 5625.
        h.assertTrue(volume(h, 3) == 5625, "fixture volume");

        // One scoop from the seven-eighths surface takes exactly one bucket and leaves the full row below.
        ItemStack taken = ((BucketPickup) Blocks.WATER).pickupBlock(null, level, p, level.getBlockState(p));
        h.assertTrue(taken.is(Items.WATER_BUCKET), "a 7/8 cell could not be scooped");
        h.assertTrue(volume(h, 3) == 4625, "the scoop did not remove exactly 1000 mB: "
                + volume(h, 3));
        for (int x = 1; x <= 3; x++) {
            h.assertTrue(mb(h, x, 2, 1) == FULL, "the scoop dug below the surface at x=" + x);
        }

        // Six eighths is a bucket's worth: taken whole, the cell gone.
        channel(h, 1, true);
        // Vanilla level two is six eighths, 750 mB.
        h.setBlock(1, 2, 1, Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, 2));
        BlockPos small = h.absolutePos(new BlockPos(1, 2, 1));
        h.assertTrue(((BucketPickup) Blocks.WATER).pickupBlock(null, level, small, level.getBlockState(small))
                .is(Items.WATER_BUCKET) && mb(h, 1, 2, 1) == 0, "six eighths did not fill a bucket: "
                + mb(h, 1, 2, 1) + " mB left");

        // A puddle is never worth a bucket, and gives none.
        h.setBlock(1, 2, 1, WaterVolume.water(2, false));
        h.assertTrue(((BucketPickup) Blocks.WATER).pickupBlock(null, level, small, level.getBlockState(small))
                .isEmpty() && mb(h, 1, 2, 1) == 0, "a scoop left a puddle or filled from it: " + mb(h, 1, 2, 1) + " mB left");
        h.succeed();
    }

    /** Pouring into a standing pool adds a whole bucket; pouring into a full shaft adds nothing. */
    private static void bucketPour(GameTestHelper h) {
        channel(h, 1, true);
        ServerLevel level = h.getLevel();
        BlockPos p = h.absolutePos(new BlockPos(1, 2, 1));
        // 500 mB is half a cell, so the first bucket has to go into water that is already there.
        WaterSimulation.deposit(level, p, 500);
        BucketItem bucket = (BucketItem) Items.WATER_BUCKET;
        // A bucket pours into partial water and adds exactly one bucket.
        h.assertTrue(bucket.emptyContents(null, level, p, null, new ItemStack(bucket)), "bucket refused partial water");
        h.assertTrue(volume(h, 1) == 500 + FULL, "pouring into partial water did not add exactly one bucket: "
                + volume(h, 1));

        // A roofed, full shaft has no room: nothing is poured.
        h.setBlock(1, 4, 1, Blocks.STONE);
        WaterSimulation.deposit(level, p, FULL);
        int before = volume(h, 1);
        h.assertTrue(!bucket.emptyContents(null, level, p, null, new ItemStack(bucket))
                && volume(h, 1) == before, "a bucket poured into a full enclosure");
        h.succeed();
    }

    /**
     * A player looking down at seven-eighths water scoops exactly one bucket; dipped in a
     * puddle, the bucket stays empty and the puddle is cleared.
     */
    private static void playerScoop(GameTestHelper h) {
        channel(h, 3, false); // open top: the look ray has to find the surface cell
        sevenEighthsPool(h, 3);
        h.runAtTickTime(5L, () -> {
            Player player = h.makeMockPlayer(GameType.SURVIVAL);
            BlockPos eye = h.absolutePos(new BlockPos(2, 5, 1));
            player.setPos(eye.getX() + 0.5, eye.getY(), eye.getZ() + 0.5);
            // A pitch of 90 degrees looks straight down, so the ray from y = 5 meets the surface
            // cell at y = 3.
            player.setXRot(90.0f); // straight down at the surface cell
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BUCKET));
            int before = volume(h, 3);
            InteractionResult result = Items.BUCKET.use(h.getLevel(), player, InteractionHand.MAIN_HAND);
            h.assertTrue(result instanceof InteractionResult.Success success
                            && success.heldItemTransformedTo() != null
                            && success.heldItemTransformedTo().is(Items.WATER_BUCKET),
                    "an empty bucket could not scoop 7/8 water: " + result);
            // The scoop took exactly one bucket.
            h.assertTrue(volume(h, 3) == before - FULL, "the player's scoop was not exactly one bucket");
            // Clear it, leave a two-eighths puddle, and the bucket stays empty.
            for (int x = 1; x <= 3; x++) {
                for (int y = 2; y <= 4; y++) {
                    h.setBlock(x, y, 1, Blocks.AIR);
                }
            }
            h.setBlock(2, 2, 1, WaterVolume.water(2, false));
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BUCKET));
            InteractionResult small = Items.BUCKET.use(h.getLevel(), player, InteractionHand.MAIN_HAND);
            // A success with no transformed item means the bucket stays empty, while the puddle is
            // still consumed.
            h.assertTrue(small instanceof InteractionResult.Success s2 && s2.heldItemTransformedTo() == null,
                    "a bucket dipped in a puddle did not stay empty: " + small);
            h.assertTrue(volume(h, 3) == 0, "the puddle was not cleared: " + volume(h, 3));
            h.succeed();
        });
    }

    /** A dispenser fills a bucket from seven-eighths water and pours it back. */
    private static void dispenserBuckets(GameTestHelper h) {
        channel(h, 3, false);
        sevenEighthsPool(h, 3);
        h.setBlock(2, 4, 1, Blocks.DISPENSER.defaultBlockState().setValue(DispenserBlock.FACING, Direction.DOWN));
        DispenserBlockEntity box = h.getBlockEntity(new BlockPos(2, 4, 1), DispenserBlockEntity.class);
        box.setItem(0, new ItemStack(Items.BUCKET));
        // Three columns of 1000 + 875 mB each: 3 × 1875 = 5625.
        int start = volume(h, 3); // 5625
        // The redstone block at tick 3 triggers the first dispense; it is removed at tick 12 and
        // placed again at tick 16, so the dispenser fires a second time and pours the bucket back.
        h.runAtTickTime(3L, () -> h.setBlock(2, 5, 1, Blocks.REDSTONE_BLOCK));
        h.runAtTickTime(12L, () -> {
            h.assertTrue(holds(box, Items.WATER_BUCKET), "the dispenser did not fill its bucket from 7/8 water");
            h.assertTrue(volume(h, 3) == start - FULL, "the dispenser did not take exactly one bucket: "
                    + volume(h, 3));
            h.setBlock(2, 5, 1, Blocks.AIR);
        });
        h.runAtTickTime(16L, () -> h.setBlock(2, 5, 1, Blocks.REDSTONE_BLOCK));
        h.runAtTickTime(26L, () -> {
            h.assertTrue(holds(box, Items.BUCKET), "the dispenser did not pour its bucket back");
            h.assertTrue(volume(h, 3) == start, "pouring back did not restore exactly one bucket: "
                    + volume(h, 3));
            h.succeed();
        });
    }

    private static boolean holds(DispenserBlockEntity box, Item item) {
        for (int i = 0; i < box.getContainerSize(); i++) {
            if (box.getItem(i).is(item)) {
                return true;
            }
        }
        return false;
    }

    // --- displacement and pressure -------------------------------------------------------

    /** A walled stone pond at x,z in [1, 5]: full water at y=2, the given eighths at y=3. */
    private static void pond(GameTestHelper h, int eighths) {
        for (int x = 0; x <= 6; x++) {
            for (int z = 0; z <= 6; z++) {
                h.setBlock(x, 1, z, Blocks.STONE);
                boolean wall = x == 0 || x == 6 || z == 0 || z == 6;
                for (int y = 2; y <= 5; y++) {
                    // Walls are stone at every height; inside, y = 2 is full water, y = 3 holds
                    // the given eighths and y = 4 and 5 are air.
                    h.setBlock(x, y, z, wall ? Blocks.STONE.defaultBlockState() : y == 2
                            ? Blocks.WATER.defaultBlockState()
                            : y == 3 ? WaterVolume.water(eighths, false) : Blocks.AIR.defaultBlockState());
                }
            }
        }
    }

    /** The pond's stored volume: one row if y >= 0, the whole basin if y < 0. */
    private static int pondVolume(GameTestHelper h, int y) {
        int sum = 0;
        for (int x = 1; x <= 5; x++) {
            for (int z = 1; z <= 5; z++) {
                for (int yy = 2; yy <= 5; yy++) {
                    if (y < 0 || yy == y) {
                        sum += mb(h, x, yy, z);
                    }
                }
            }
        }
        return sum;
    }

    /**
     * Blocks a player places into a pond's surface, at its bed and into a water-filled hole
     * displace the water rather than delete it; a direct edit deletes it, and a block placed
     * in a shallow puddle covers it.
     */
    private static void placedBlockDisplaces(GameTestHelper h) {
        pond(h, 4); // four eighths on top of a full row
        // A one-block hole beside the pond.
        for (int x = 14; x <= 16; x++) {
            for (int z = 1; z <= 3; z++) {
                h.setBlock(x, 1, z, Blocks.STONE);
                for (int y = 2; y <= 3; y++) {
                    h.setBlock(x, y, z, x == 15 && z == 2 ? Blocks.AIR : Blocks.STONE);
                }
            }
        }
        h.setBlock(15, 2, 2, Blocks.WATER); // the hole's own water
        h.runAtTickTime(3L, () -> {
            int pond = pondVolume(h, -1);
            // Twenty-five columns, each a full cell with four eighths (500 mB) above it: 25 × 1500
            // = 37500 mB.
            h.assertTrue(pond == 5 * 5 * (FULL + FULL / 2), "pond fixture volume: " + pond);
            // Displacement counted so far.
            long displaced = WaterSimulation.displaced(h.getLevel());

            // Into the pond's surface, at its bed, and into the hole.
            Player player = h.makeMockServerPlayer(GameType.SURVIVAL);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.COBBLESTONE, 3));
            // Placement against the bed's top face at y = 2 puts the block at y = 3, into the
            // surface; against y = 1 it lands at the bed's cell at y = 2.
            h.placeAt(player, new ItemStack(Items.COBBLESTONE), new BlockPos(3, 2, 3), Direction.UP);
            h.placeAt(player, new ItemStack(Items.COBBLESTONE), new BlockPos(1, 1, 1), Direction.UP);
            h.placeAt(player, new ItemStack(Items.COBBLESTONE), new BlockPos(15, 1, 2), Direction.UP);
            h.assertTrue(h.getBlockState(new BlockPos(3, 3, 3)).is(Blocks.COBBLESTONE),
                    "the player could not place into the pond's surface");
            h.assertTrue(h.getBlockState(new BlockPos(1, 2, 1)).is(Blocks.COBBLESTONE),
                    "the player could not place at the pond's bed");
            h.assertTrue(h.getBlockState(new BlockPos(15, 2, 2)).is(Blocks.COBBLESTONE),
                    "the player could not place into the hole");
            // A shallow puddle in a walled strip of its own.
            for (int x = 8; x <= 12; x++) {
                for (int z = 4; z <= 6; z++) {
                    h.setBlock(x, 1, z, Blocks.STONE);
                    for (int y = 2; y <= 4; y++) {
                        h.setBlock(x, y, z, x != 8 && x != 12 && z != 4 && z != 6 ? Blocks.AIR : Blocks.STONE);
                    }
                }
            }
            h.setBlock(10, 2, 5, WaterVolume.water(2, false));
            h.runAfterDelay(5L, () -> {
                // The pond keeps all the water the blocks displaced.
                h.assertTrue(pondVolume(h, -1) == pond,
                        "the pond did not keep the water the blocks displaced: "
                                + pondVolume(h, -1) + " of " + pond);
                // None of it rises above the pond's surface.
                h.assertTrue(pondVolume(h, 4) + pondVolume(h, 5) == 0,
                        "displaced water rose above the pond's surface: " + pondVolume(h, 4) + " mB");
                // The hole's water is not pushed onto its block, and is counted as displaced.
                h.assertTrue(mb(h, 15, 2, 2) == 0 && mb(h, 15, 3, 2) == 0,
                        "the hole's water was pushed onto its block: " + mb(h, 15, 3, 2) + " mB");
                // The hole's full cell is sealed by stone on every side, so its water has nowhere
                // to go; it has to show up in the displacement counter instead.
                h.assertTrue(WaterSimulation.displaced(h.getLevel()) - displaced >= FULL,
                        "the hole's water was not counted as displaced: "
                                + (WaterSimulation.displaced(h.getLevel()) - displaced));

                // A direct edit replaces water instead of displacing it.
                h.setBlock(2, 3, 2, Blocks.STONE);
                h.assertTrue(pondVolume(h, -1) < pond, "a direct edit kept water it replaced");

                // A block placed in a shallow puddle covers it instead of displacing it.
                h.assertTrue(mb(h, 10, 2, 5) == FULL / 4, "the puddle fixture spread: " + mb(h, 10, 2, 5));
                Player builder = h.makeMockServerPlayer(GameType.SURVIVAL);
                builder.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.COBBLESTONE));
                h.placeAt(builder, new ItemStack(Items.COBBLESTONE), new BlockPos(10, 1, 5), Direction.UP);
                h.assertTrue(h.getBlockState(new BlockPos(10, 2, 5)).is(Blocks.COBBLESTONE),
                        "the player could not place into the puddle: "
                                + h.getBlockState(new BlockPos(10, 2, 5)) + ", may build "
                                + builder.getAbilities().mayBuild);
                h.runAfterDelay(5L, () -> {
                    int left = 0;
                    // The puddle strip's interior is x = 9..11 at z = 5; none of the puddle may
                    // remain anywhere in it.
                    for (int x = 9; x <= 11; x++) {
                        for (int y = 2; y <= 4; y++) {
                            left += mb(h, x, y, 5);
                        }
                    }
                    h.assertTrue(left == 0, "a block placed in a puddle pushed it aside instead"
                            + " of covering it: " + left + " mB");
                    h.succeed();
                });
            });
        });
    }

    /**
     * A bridge placed block by block across a pond: the pond keeps the water the bridge
     * displaces, and none of it stands on the deck.
     */
    private static void bridgeOverPond(GameTestHelper h) {
        pond(h, 6); // six eighths on top of a full row
        // Five by five columns, each with a full bottom cell and six eighths (750 mB) above it: 25
        // × 1750 = 43750 mB.
        int pond = 5 * 5 * (FULL + 3 * FULL / 4);
        // The fixture's volume before the bridge.
        h.runAtTickTime(2L, () -> h.assertTrue(pondVolume(h, -1) == pond,
                "pond fixture volume: " + pondVolume(h, -1)));
        for (int i = 0; i < 5; i++) {
            int x = 1 + i;
            // One bridge block is placed on each tick from 3 to 7; each is placed on the pond's
            // bed, so it fills the surface cell at y = 3.
            h.runAtTickTime(3 + i, () -> {
                Player player = h.makeMockServerPlayer(GameType.SURVIVAL);
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.COBBLESTONE));
                h.placeAt(player, new ItemStack(Items.COBBLESTONE), new BlockPos(x, 2, 3), Direction.UP);
                h.assertTrue(h.getBlockState(new BlockPos(x, 3, 3)).is(Blocks.COBBLESTONE),
                        "bridge block " + x + " was not placed");
            });
        }
        // Nothing may stand on the bridge's own deck, at any point.
        h.onEachTick(() -> {
            for (int x = 1; x <= 5; x++) {
                if (mb(h, x, 4, 3) > 0) {
                    h.fail("water stands on the bridge at x=" + x + ": " + mb(h, x, 4, 3) + " mB");
                }
            }
        });
        h.runAtTickTime(60L, () -> {
            h.assertTrue(pondVolume(h, -1) == pond,
                    "the pond did not keep the water the bridge displaced: "
                            + pondVolume(h, -1) + " of " + pond);
            h.assertTrue(pondVolume(h, 4) + pondVolume(h, 5) == 0,
                    "displaced water rose above the pond's surface: " + pondVolume(h, 4) + " mB");
            // Every surface cell off the bridge holds more than six eighths.
            for (int x = 1; x <= 5; x++) {
                for (int z = 1; z <= 5; z++) {
                    // Row z = 3 is the bridge itself, so it has no water surface to check.
                    if (z == 3) {
                        continue;
                    }
                    int m = mb(h, x, 3, z);
                    // The five displaced cells, 750 mB each, spread over the 20 other surface
                    // cells, so every one of them has to rise above 750 mB without overflowing a
                    // block.
                    h.assertTrue(m > 3 * FULL / 4 && m <= FULL,
                            "the surface at " + x + "," + z + " holds " + m + " mB");
                }
            }
            h.succeed();
        });
    }

    /**
     * A lake joined by a tunnel to a narrow well: the well fills to about the lake's height,
     * and the total does not change.
     */
    private static void pressureWell(GameTestHelper h) {
        for (int x = 0; x <= 7; x++) {
            for (int z = 0; z <= 4; z++) {
                h.setBlock(x, 1, z, Blocks.STONE);
                for (int y = 2; y <= 7; y++) {
                    // The lake is 4 × 3 columns, filled with water up to y = 6; the well at x = 6
                    // and the tunnel cell at x = 5, y = 2 start dry.
                    boolean lake = x >= 1 && x <= 4 && z >= 1 && z <= 3;
                    boolean well = x == 6 && z == 2;
                    boolean tunnel = x == 5 && z == 2 && y == 2;
                    h.setBlock(x, y, z, lake && y <= 6 ? Blocks.WATER : (lake || well || tunnel) ? Blocks.AIR : Blocks.STONE);
                }
            }
        }
        h.succeedWhen(() -> {
            int lake = 0;
            int well = 0;
            for (int y = 2; y <= 7; y++) {
                for (int x = 1; x <= 4; x++) {
                    for (int z = 1; z <= 3; z++) {
                        lake += mb(h, x, y, z);
                    }
                }
                well += mb(h, 6, y, 2);
            }
            int total = lake + well + mb(h, 5, 2, 2);
            // Twelve lake columns of five full blocks each make 60000 mB, written as 10 * 6 *
            // FULL; the tunnel cell is counted too.
            h.assertTrue(total == 10 * 6 * FULL, "the lake and well changed volume: " + total);
            // The lake's height per column, in mB, over its twelve columns.
            int level = lake / 12;
            h.assertTrue(well <= level + 1 && level - well < 32,
                    "the well stands at " + well + " mB of height, the lake at " + level);
        });
    }

    // --- rivers: floodwater export --------------------------------------------------------

    /**
     * Water above the river's stage is exported into the groundwater bank, as far as the bank
     * has room, and water at the stage stays.
     */
    private static void riverExport(GameTestHelper h) {
        channel(h, 3, true);
        for (int x = 1; x <= 3; x++) { // three full rows
            for (int y = 2; y <= 4; y++) {
                h.setBlock(x, y, 1, Blocks.WATER);
            }
        }
        ServerLevel level = h.getLevel();
        BlockPos bed = h.absolutePos(new BlockPos(2, 1, 1));
        // The stage is two blocks above the bed; cells at y = 2 stay, and water at y = 3 and 4 is
        // floodwater.
        int stage = bed.getY() + 2; // two blocks above the bed
        // The bank has room for 14: export takes only that much, and leaves the rest.
        GroundwaterBank nearlyFull = new GroundwaterBank(64, 50);
        int first = WaterSimulation.exportFloodwater(level, bed, stage, nearlyFull);
        h.assertTrue(first == 14 && nearlyFull.stored() == 64,
                "export ignored the bank's room: " + first);
        h.assertTrue(mb(h, 2, 4, 1) == 0 && mb(h, 2, 3, 1) == 250 && mb(h, 2, 2, 1) == FULL,
                "export took the wrong water: " + mb(h, 2, 4, 1) + ", "
                        + mb(h, 2, 3, 1) + ", " + mb(h, 2, 2, 1));
        // Into an empty bank the rest above the stage goes.
        GroundwaterBank bank = new GroundwaterBank(64, 0);
        // The last 250 mB above the stage goes into an empty bank as two units.
        int second = WaterSimulation.exportFloodwater(level, bed, stage, bank);
        h.assertTrue(second == 2 && bank.stored() == 2 && mb(h, 2, 3, 1) == 0,
                "the last 250 mB above the stage stayed: " + second);
        // Nothing at the stage is exported.
        h.assertTrue(WaterSimulation.exportFloodwater(level, bed, stage, bank) == 0
                        && mb(h, 2, 2, 1) == FULL,
                "export took water at the river's natural level");
        // Three full rows of three cells is 9000 mB; 2000 mB was exported from column x = 2,
        // leaving 7000.
        h.assertTrue(volume(h, 3) == 7 * FULL, "export was not exact: " + volume(h, 3));
        h.succeed();
    }

    // --- the water cell ------------------------------------------------------------------

    /**
     * A custom water cell used as a gate: open, water passes through it without gain or loss;
     * closed, it holds none; reshaped open, it takes water again; sealed full, it refuses to close.
     */
    private static void waterCell(GameTestHelper h) {
        // The adapter goes into a shared table, so every stage below removes it again: on failure
        // at tick 300, and always at tick 310.
        WaterVolume.ADAPTERS.put(Blocks.NOTE_BLOCK, TEST_GATE);
        channel(h, 5, true);
        // Two cells of water on one side of the gate, two dry cells past it.
        h.setBlock(3, 2, 1, Blocks.NOTE_BLOCK.defaultBlockState().setValue(NoteBlock.NOTE, 0));
        h.setBlock(1, 2, 1, Blocks.WATER);
        h.setBlock(2, 2, 1, Blocks.WATER);
        ServerLevel level = h.getLevel();
        BlockPos gate = h.absolutePos(new BlockPos(3, 2, 1));
        h.runAtTickTime(300L, () -> {
            try {
                // Open, the gate neither creates nor eats water.
                h.assertTrue(volume(h, 5) == 2 * FULL, "water was lost or made passing the cell: "
                        + volume(h, 5));
                h.assertTrue(mb(h, 4, 2, 1) + mb(h, 5, 2, 1) > 0, "no water passed through the open cell");
                // The open cell holds water itself.
                h.assertTrue(mb(h, 3, 2, 1) > 0 && eighths(h, 3, 2, 1) > 0, "the open cell holds no water");
                // A redstone block under the gate powers it, which closes it.
                h.setBlock(3, 1, 1, Blocks.REDSTONE_BLOCK);
                h.assertTrue(level.getBlockState(gate).getValue(NoteBlock.POWERED), "the test gate did not close");
            } catch (RuntimeException failure) {
                // The next stage still needs the adapter; drop it only when this one fails.
                WaterVolume.ADAPTERS.remove(Blocks.NOTE_BLOCK);
                throw failure;
            }
        });
        h.runAtTickTime(310L, () -> {
            try {
                // Closed, the cell holds nothing and the water is kept.
                h.assertTrue(mb(h, 3, 2, 1) == 0 && eighths(h, 3, 2, 1) == 0,
                        "the closed cell kept water: " + mb(h, 3, 2, 1));
                h.assertTrue(volume(h, 5) == 2 * FULL, "closing the cell deleted or made water: "
                        + volume(h, 5));
                // Reopened through reshape, it takes water again.
                BlockState open = level.getBlockState(gate).setValue(NoteBlock.POWERED, false);
                // The power is removed before the reshape; with the redstone block still under it,
                // the gate would stay powered and closed.
                h.setBlock(3, 1, 1, Blocks.STONE); // remove the power
                h.assertTrue(WaterSimulation.reshape(level, gate, open), "reshape refused to open the cell");
                h.assertTrue(WaterSimulation.deposit(level, gate, FULL) > 0, "the reopened cell took no water");
                // Seal it: stone on both sides and above.
                for (int x = 2; x <= 4; x += 2) {
                    for (int y = 2; y <= 3; y++) {
                        h.setBlock(x, y, 1, Blocks.STONE);
                    }
                }
                h.setBlock(3, 3, 1, Blocks.STONE);
                int sealed = mb(h, 3, 2, 1);
                h.assertTrue(sealed > 0, "the sealed cell holds nothing to displace");
                // Closing a sealed full cell would lose its water, so reshape refuses.
                h.assertTrue(!WaterSimulation.reshape(level, gate, open.setValue(NoteBlock.POWERED, true)),
                        "a sealed full cell closed and lost its water");
                h.assertTrue(mb(h, 3, 2, 1) == sealed && !level.getBlockState(gate).getValue(NoteBlock.POWERED),
                        "a refused reshape changed the cell");
            } finally {
                WaterVolume.ADAPTERS.remove(Blocks.NOTE_BLOCK);
            }
            h.succeed();
        });
    }

    /**
     * The current on an item at rest is not normalized: a neighbour four eighths lower pushes
     * it exactly four times as hard as one an eighth lower.
     */
    private static void currentStrength(GameTestHelper h) {
        channel(h, 3, true);
        h.setBlock(1, 2, 1, Blocks.WATER);
        BlockPos p = h.absolutePos(new BlockPos(1, 2, 1));
        ItemEntity item = new ItemEntity(h.getLevel(), p.getX() + 0.5, p.getY() + 0.2, p.getZ() + 0.5,
                new ItemStack(Items.COBBLESTONE), 0.0, 0.0, 0.0);
        h.setBlock(2, 2, 1, Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, 1));
        item.getFluidInteraction().update(item, false);
        item.getFluidInteraction().applyCurrentTo(item);
        // The item sits in a full cell at x = 1; the neighbour at x = 2 is level one, one eighth
        // lower, and then level four, four eighths lower.
        double weak = item.getDeltaMovement().x;
        // The motion is zeroed between the two readings, so the second reading holds only the
        // stronger current.
        item.setDeltaMovement(Vec3.ZERO);
        h.setBlock(2, 2, 1, Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, 4));
        item.getFluidInteraction().update(item, false);
        item.getFluidInteraction().applyCurrentTo(item);
        double strong = item.getDeltaMovement().x;
        // The ratio must be four to within 1e-8, and the weak push must be positive, so a zero
        // current cannot pass.
        h.assertTrue(weak > 0.0 && Math.abs(strong - weak * 4.0) < 1.0e-8,
                "water current magnitude was normalized instead of preserved: " + weak + " / " + strong);
        h.succeed();
    }

    /**
     * Wave pressure lifts existing water into a crest without creating any, and a solid in
     * the way stops it.
     */
    private static void wavePressure(GameTestHelper h) {
        channel(h, 3, true);
        h.setBlock(1, 2, 1, Blocks.WATER);
        ServerLevel level = h.getLevel();
        BlockPos source = h.absolutePos(new BlockPos(1, 2, 1));
        BlockPos crest = h.absolutePos(new BlockPos(2, 3, 1));
        // 500 mB lifted from a full cell into the cell above its neighbour must leave the channel
        // total at 1000.
        int moved = WaterSimulation.pressureTransfer(level, source, crest, 500);
        h.assertTrue(moved == 500 && volume(h, 3) == FULL, "wave pressure must lift existing water, not create it");
        // A solid in the way: nothing moves and nothing is lost.
        h.setBlock(2, 2, 1, Blocks.STONE); // the face
        h.setBlock(2, 3, 1, Blocks.STONE); // the crest cell
        h.setBlock(2, 4, 1, Blocks.STONE); // and the cell above it
        // With the face, the crest and the cell above it all stone, the transfer has to move
        // nothing.
        h.assertTrue(WaterSimulation.pressureTransfer(level, source, crest, 500) == 0, "wave pressure went through a solid barrier");
        h.assertTrue(WaterSimulation.stored(level, source) == 500 && volume(h, 3) == 500, "blocked wave changed the water volume");
        h.succeed();
    }

    /** A 16×4 open tank walled in stone, on a stone floor. */
    private static void oceanTank(GameTestHelper h) {
        for (int x = 0; x <= 17; x++) {
            for (int z = 0; z <= 5; z++) {
                h.setBlock(x, 1, z, Blocks.STONE);
                for (int y = 2; y <= 6; y++) {
                    h.setBlock(x, y, z, (x == 0 || x == 17 || z == 0 || z == 5)
                            ? Blocks.STONE : Blocks.AIR);
                }
            }
        }
    }

    private static void fillOceanTank(GameTestHelper h, int lastX) {
        for (int x = 1; x <= lastX; x++) {
            for (int z = 1; z <= 4; z++) {
                h.setBlock(x, 2, z, Blocks.WATER);
                h.setBlock(x, 3, z, Blocks.WATER);
            }
        }
    }

    private static OceanWaves tankWaves(GameTestHelper h) {
        OceanWaves waves = new OceanWaves();
        BlockPos corner = h.absolutePos(new BlockPos(1, 4, 1));
        waves.addArea(h.getLevel(), corner.getX(), corner.getZ(), 16, 4, corner.getY());
        // The area starts one block above the filled rows at y = 2..3; the adapter must accept the
        // open tank, or no wave test runs.
        h.assertTrue(waves.contains(corner.getX(), corner.getZ()), "wave adapter rejected the open tank");
        return waves;
    }

    private static int oceanColumn(GameTestHelper h, int x, int z) {
        int sum = 0;
        // Each column is summed up to y = 19, so water lifted into a crest above the tank walls
        // still counts.
        for (int y = 2; y < 20; y++) sum += mb(h, x, y, z);
        return sum;
    }

    private static int tankVolume(GameTestHelper h) {
        int sum = 0;
        for (int x = 1; x <= 16; x++) for (int z = 1; z <= 4; z++) {
            sum += oceanColumn(h, x, z);
        }
        return sum;
    }

    private static void oceanWaveBlocks(GameTestHelper h) {
        oceanTank(h);
        h.runAtTickTime(10L, () -> {
            fillOceanTank(h, 16);
            OceanWaves waves = tankWaves(h);
            BlockPos origin = h.absolutePos(new BlockPos(5, 4, 2));
            waves.impulse(origin.getX(), origin.getZ() + 0.5, 2.5, 0.55);
            // Each flag only has to come true at some step out of 160; none has to hold at the
            // end.
            boolean crest = false, trough = false, reachedFarSide = false, current = false;
            for (int step = 0; step < 160; step++) {
                waves.step(h.getLevel());
                h.assertTrue(tankVolume(h) == 16 * 4 * 2 * FULL,
                        "physical wave changed tank volume at step " + step);
                for (int x = 1; x <= 16; x++) for (int z = 1; z <= 4; z++) {
                    BlockPos top = h.absolutePos(new BlockPos(x, 4, z));
                    crest |= h.getLevel().getBlockState(top).is(Blocks.WATER);
                    // A column below two full blocks marks a trough; the volume is checked after
                    // every step, so any trough must be balanced by a crest somewhere else.
                    trough |= oceanColumn(h, x, z) < 2 * FULL;
                    // Columns from x = 12 on lie outside the impulse's radius of 2.5 around x = 5,
                    // so any change there shows that the wave spread.
                    if (x >= 12) reachedFarSide |= oceanColumn(h, x, z) != 2 * FULL;
                    OceanWaveSolver.Current flow = waves.current(top.getX(), top.getZ());
                    current |= Math.abs(flow.x()) + Math.abs(flow.z()) > 1.0e-6;
                }
            }
            h.assertTrue(crest && trough, "impulse did not raise real water blocks and lower neighboring water");
            h.assertTrue(reachedFarSide, "wave did not propagate beyond its initial impulse radius");
            h.assertTrue(current, "moving wave had no physical current");
            h.succeed();
        });
    }

    private static void oceanWaveShore(GameTestHelper h) {
        oceanTank(h);
        for (int x = 10; x <= 16; x++) for (int z = 1; z <= 4; z++) {
            h.setBlock(x, 2, z, Blocks.STONE);
            h.setBlock(x, 3, z, Blocks.STONE);
        }
        h.runAtTickTime(10L, () -> {
            fillOceanTank(h, 9);
            OceanWaves waves = tankWaves(h);
            BlockPos origin = h.absolutePos(new BlockPos(7, 4, 2));
            waves.impulse(origin.getX(), origin.getZ() + 0.5, 3.5, 0.60);
            boolean flooded = false;
            for (int step = 0; step < 160; step++) {
                waves.step(h.getLevel());
                h.assertTrue(tankVolume(h) == 9 * 4 * 2 * FULL,
                        "shore wave changed volume at step " + step);
                for (int z = 1; z <= 4; z++) {
                    // The shore is stone up to y = 3 from x = 10 on; water at y = 4 there shows a
                    // crest running onto dry land.
                    flooded |= h.getLevel().getBlockState(h.absolutePos(new BlockPos(10, 4, z))).is(Blocks.WATER);
                    h.assertTrue(h.getLevel().getBlockState(h.absolutePos(new BlockPos(10, 3, z)))
                            .is(Blocks.STONE), "shore wave replaced the beach floor");
                }
            }
            h.assertTrue(flooded, "physical crest never flooded the dry low shore");
            h.succeed();
        });
    }

    private static void oceanWaveWall(GameTestHelper h) {
        oceanTank(h);
        for (int z = 1; z <= 4; z++) for (int y = 2; y <= 12; y++) {
            h.setBlock(9, y, z, Blocks.STONE);
        }
        h.runAtTickTime(10L, () -> {
            fillOceanTank(h, 8);
            OceanWaves waves = tankWaves(h);
            BlockPos origin = h.absolutePos(new BlockPos(6, 4, 2));
            waves.impulse(origin.getX(), origin.getZ() + 0.5, 3.5, 0.60);
            boolean moved = false;
            for (int step = 0; step < 160; step++) {
                waves.step(h.getLevel());
                h.assertTrue(tankVolume(h) == 8 * 4 * 2 * FULL,
                        "wall reflection changed volume at step " + step);
                int maxWet = 0;
                for (int x = 1; x <= 8; x++) for (int z = 1; z <= 4; z++) {
                    int column = oceanColumn(h, x, z);
                    moved |= column != 2 * FULL;
                    maxWet = Math.max(maxWet, column);
                }
                for (int x = 9; x <= 16; x++) for (int z = 1; z <= 4; z++) {
                    int column = oceanColumn(h, x, z);
                    // The wall at x = 9 is eleven blocks tall; no water may reach x = 9..16 at any
                    // step, and the message names the deepest donor column.
                    h.assertTrue(column == 0, "wave crossed the tall wall at step " + step
                            + ": x=" + x + ", z=" + z + ", mB=" + column
                            + ", max donor mB=" + maxWet);
                }
                for (int z = 1; z <= 4; z++) for (int y = 2; y <= 12; y++) {
                    h.assertTrue(h.getLevel().getBlockState(h.absolutePos(new BlockPos(9, y, z)))
                            .is(Blocks.STONE), "wave replaced a solid wall block");
                }
            }
            h.assertTrue(moved, "wall test never produced a moving wave");
            h.succeed();
        });
    }

    private static void oceanWaveEdits(GameTestHelper h) {
        oceanTank(h);
        h.runAtTickTime(10L, () -> {
            fillOceanTank(h, 16);
            OceanWaves waves = tankWaves(h);
            BlockPos origin = h.absolutePos(new BlockPos(5, 4, 2));
            waves.impulse(origin.getX(), origin.getZ() + 0.5, 2.5, 0.55);
            for (int step = 0; step < 20; step++) waves.step(h.getLevel());
            h.assertTrue(tankVolume(h) == 16 * 4 * 2 * FULL, "wave lost volume before an external edit");

            int removed = 0;
            // The edit removes the topmost water block in the column, since a wave may have raised
            // the surface above the starting two rows.
            for (int y = 19; y >= 2; y--) {
                BlockPos p = h.absolutePos(new BlockPos(2, y, 2));
                if (h.getLevel().getBlockState(p).is(Blocks.WATER)) {
                    removed = mb(h, 2, y, 2);
                    h.setBlock(2, y, 2, Blocks.AIR);
                    break;
                }
            }
            h.assertTrue(removed > 0, "external edit test had no water to withdraw");
            // The water in column x = 8 is measured before stone replaces it, so the expected
            // total can subtract exactly what the direct edit deleted.
            int barrier = 0;
            for (int z = 1; z <= 4; z++) for (int y = 2; y <= 6; y++) {
                barrier += mb(h, 8, y, z);
                h.setBlock(8, y, z, Blocks.STONE);
            }
            // 128000 is the full tank: 16 × 4 columns of two full blocks each, 16 × 4 × 2 × 1000
            // mB.
            int expected = 128000 - removed - barrier;
            h.runAfterDelay(2L, () -> {
                h.assertTrue(tankVolume(h) == expected, "external edits did not remove exactly the measured water: "
                        + tankVolume(h) + " vs " + expected);
                for (int step = 0; step < 160; step++) {
                    waves.step(h.getLevel());
                    h.assertTrue(tankVolume(h) == expected,
                            "wave restored or lost water after edits at step " + step);
                    for (int z = 1; z <= 4; z++) for (int y = 2; y <= 6; y++) {
                        h.assertTrue(h.getLevel().getBlockState(h.absolutePos(new BlockPos(8, y, z)))
                                .is(Blocks.STONE), "wave overwrote an externally placed solid block");
                    }
                }
                h.succeed();
            });
        });
    }

    private static void oceanWaveSupport(GameTestHelper h) {
        channel(h, 1, false);
        h.setBlock(1, 0, 1, Blocks.STONE);
        h.runAtTickTime(10L, () -> {
            h.setBlock(1, 2, 1, Blocks.WATER);
            h.setBlock(1, 3, 1, Blocks.WATER);
            BlockPos bottom = h.absolutePos(new BlockPos(1, 2, 1));
            // The sea level given to the waves is 16 blocks above the water, well over the
            // column's top.
            int sea = bottom.getY() + 16;
            OceanWaves waves = new OceanWaves();
            waves.addArea(h.getLevel(), bottom.getX(), bottom.getZ(), 1, 1, sea);
            h.assertTrue(waves.contains(bottom.getX(), bottom.getZ()), "supported boundary column was rejected");

            // The support is removed only after the first wave set took the column; a second set,
            // built on the same column now, must refuse it.
            h.setBlock(1, 1, 1, Blocks.AIR);
            OceanWaves floating = new OceanWaves();
            floating.addArea(h.getLevel(), bottom.getX(), bottom.getZ(), 1, 1, sea);
            h.assertTrue(!floating.contains(bottom.getX(), bottom.getZ()),
                    "wave adapter accepted unsupported boundary water");

            // A step of the waves that already hold the column must drop it once its support is
            // gone.
            waves.step(h.getLevel());
            h.assertTrue(!waves.contains(bottom.getX(), bottom.getZ()),
                    "wave adapter retained water after its support was removed");
            h.runAfterDelay(4L, () -> {
                h.assertTrue(h.getLevel().getFluidState(bottom.above()).isEmpty(),
                        "released wave water remained suspended");
                // With y = 1 dug out, the released water settles one block lower: the bottom cell
                // is y = 1, and y = 0 is stone.
                h.assertTrue(mb(h, 1, 1, 1) == FULL,
                        "released wave water did not fall into the excavated cell");
                int remaining = 0;
                for (int y = 1; y <= 4; y++) remaining += mb(h, 1, y, 1);
                h.assertTrue(remaining == 2 * FULL, "releasing unsupported wave water changed its volume");
                h.succeed();
            });
        });
    }

    private static void oceanWaveCommand(GameTestHelper h) {
        oceanTank(h);
        h.runAtTickTime(10L, () -> {
            ServerLevel level = h.getLevel();
            BlockPos column = h.absolutePos(new BlockPos(3, 4, 3));
            CommandSourceStack source = level.getServer().createCommandSourceStack()
                    .withLevel(level).withSuppressedOutput()
                    .withPermission(LevelBasedPermissionSet.GAMEMASTER)
                    .withPosition(new Vec3(column.getX() + 0.5, level.getSeaLevel(),
                            column.getZ() + 0.5));
            CommandDispatcher<CommandSourceStack> dispatcher =
                    level.getServer().getCommands().getDispatcher();
            WaterSavedData data = level.getDataStorage()
                    .computeIfAbsent(WaterSavedData.TYPE);
            // The saved data is cleared for the test, so the events and pending list are kept here
            // to be put back in the finally block.
            List<WaterWaves.Tsunami> priorEvents = data.events();
            List<WaterWaves.Tsunami> priorPending = data.pending();
            LinkedHashMap<BlockPos, BlockState> savedBlocks = new LinkedHashMap<>();
            // Block update flags for the fixture edits and their restore; the same value is used
            // both ways so the restore matches the build.
            int quiet = 530;
            try {
                data.clear();
                // The saved data is cleared first, so a refused command can be checked by an empty
                // event list.
                h.assertTrue(dispatcher.execute("tsunami", source) == 0 && data.events().isEmpty(),
                        "tsunami command accepted a dry origin");

                // Build a three-deep water column at sea level, whatever the terrain, and remember
                // what stood there.
                int sea = level.getSeaLevel();
                // The water surface stays at least three blocks above the world's floor, so that a
                // stone base and three water cells always fit below it.
                int surface = Math.max(sea, level.getMinY() + 3);
                int top = Math.max(surface + 1, level.getHeight(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ()));
                for (int y = Math.max(level.getMinY(), surface - 4); y <= top; y++) {
                    BlockPos p = new BlockPos(column.getX(), y, column.getZ());
                    savedBlocks.put(p, level.getBlockState(p));
                    // The bottom cell of the rebuilt span is stone, the cells up to the surface
                    // are water and the rest is air; with the span starting four below the
                    // surface, that gives a stone floor with three water cells above it.
                    Block replacement = y == surface - 4
                            ? Blocks.STONE : y < surface ? Blocks.WATER : Blocks.AIR;
                    level.setBlock(p, replacement.defaultBlockState(), quiet);
                }
                boolean ready = OceanWaves.canStart(level, column.getX(), column.getZ());
                h.assertTrue(ready, "three-deep sea-height command fixture was rejected: sea="
                        + sea + "; minY=" + level.getMinY() + "; surface=" + surface);

                // A source without operator permission is refused.
                boolean denied = false;
                try {
                    dispatcher.execute("tsunami", source.withPermission(PermissionSet.NO_PERMISSIONS));
                } catch (CommandSyntaxException ignored) {
                    denied = true;
                }
                h.assertTrue(denied && data.events().isEmpty(),
                        "tsunami command allowed a source without operator permission");
                // A strength of zero and one just above twelve must both fail to parse; each is
                // checked against an empty event list.
                for (String invalid : new String[] {"tsunami 0", "tsunami 12.1"}) {
                    boolean rejected = false;
                    try {
                        dispatcher.execute(invalid, source);
                    } catch (CommandSyntaxException ignored) {
                        rejected = true;
                    }
                    h.assertTrue(rejected && data.events().isEmpty(),
                            "tsunami command accepted strength outside its bounds");
                }

                h.assertTrue(dispatcher.execute("tsunami", source) == 1 && data.events().size() == 1,
                        "default tsunami command did not start an event");
                h.assertTrue(data.events().getLast().amplitude() == 4.0,
                        "default tsunami strength was not four");
                h.assertTrue(dispatcher.execute("water tsunami 1.25", source) == 1
                                && data.events().size() == 2,
                        "water tsunami alias did not accept a custom strength");
                // Two accepted commands leave two events and two pending impulses; none of them
                // has run yet.
                h.assertTrue(data.events().getLast().amplitude() == 1.25 && data.pending().size() == 2,
                        "tsunami command did not queue the requested physical impulse");

                h.assertTrue(dispatcher.execute("water volume", source) == 1, "water volume command failed");
            } catch (CommandSyntaxException error) {
                h.fail("registered tsunami command failed: " + error.getMessage());
            } finally {
                // The column is restored before the saved data is cleared, so every block the
                // fixture replaced gets its old state back even when an assertion fails.
                for (Map.Entry<BlockPos, BlockState> entry : savedBlocks.entrySet()) {
                    level.setBlock(entry.getKey(), entry.getValue(), quiet);
                }
                data.clear();
                // Restore the prior events, marked applied unless they were pending.
                for (WaterWaves.Tsunami event : priorEvents) {
                    data.add(event);
                    // Only events that were pending before the test are left pending; every other
                    // restored event is marked applied, so it does not fire again.
                    if (!priorPending.contains(event)) data.applied(event);
                }
            }
            h.succeed();
        });
    }
}
