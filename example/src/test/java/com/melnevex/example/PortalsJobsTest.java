/*
 * Boots the game once with the mixins applied and drives the portals mod through console commands,
 * its registered game tests and helper classes run in the game's class loader. game.apply types a
 * command and returns the lines printed; game.run lets the game advance, which is how tests wait
 * between steps. Helpers are found by name in the game's loader by inGame, so their statics keep
 * state between calls and only Java types cross back. Tests follow their @Order, so commands that
 * expect no planet or pregen run early and the test that leaves the player on a planet runs last;
 * tests that move the player save the overworld spot and go back to it.
 */
package com.melnevex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import com.melnevex.example.launch.MixinLaunch;
import com.melnevex.portals.dim.planet.PlanetModel;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.dim.planet.TallColumn;
import com.melnevex.portals.water.WaterSimulation;
import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The portals mod's jobs, started with the mixins applied as the example does, talked to at the console. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PortalsJobsTest {
    /**
     * One game for the whole class, so world state one test leaves is seen by the tests after it.
     */
    private static MixinLaunch.Game game;

    @BeforeAll
    static void start() throws Exception {
        // The listener given here drops every printed line; tests read output through apply's
        // return value instead.
        game = MixinLaunch.start(false, line -> { });
        // One run before any test, so the game is under way when the first command is typed.
        game.run();
    }

    @AfterAll
    static void stop() {
        // Closes the game after every test, including the one that leaves the player on a planet.
        game.close();
    }

    @Test
    void systemListsTheHomeStarAndItsBodies() {
        List<String> system = game.apply("hardhoofportals space system");
        // The first line is the home entry and the second the star, each printed as a key with its
        // arguments.
        assertTrue(system.getFirst().startsWith("command.melnevex_portals.space.system.home("), system.getFirst());
        assertTrue(system.get(1).startsWith("command.melnevex_portals.space.system.star("), system.get(1));
        assertTrue(system.stream().anyMatch(l -> l.contains("space.system.land.home")), system.toString());
        // With a seed the command previews a system, echoing the seed as the first argument.
        List<String> preview = game.apply("hardhoofportals space system seed 5");
        assertTrue(preview.getFirst().startsWith("command.melnevex_portals.space.system.preview(5, "), preview.getFirst());
    }

    /**
     * Order 1 puts this first, before any planet is made or visited, so the commands answer for a
     * player in the overworld.
     */
    @Test
    @Order(1)
    void spaceCommandsAnswerOffAPlanet() {
        // The height comes back with a thousands separator: 5000 prints as 5,000.
        assertEquals(List.of("command.melnevex_portals.space.up(5,000)"), game.apply("hardhoofportals space up 5000"));
        assertEquals(List.of("command.melnevex_portals.space.no_planet"), game.apply("hardhoofportals space info"));
        assertEquals(List.of("command.melnevex_portals.space.goto.free_space_only"), game.apply("hardhoofportals space goto Belano"));
        // The free-space level comes from the mod's data pack; the overworld is no body to depart from.
        assertEquals(List.of("command.melnevex_portals.space.depart.not_a_body"), game.apply("hardhoofportals space depart"));
    }

    /**
     * The jobs that run on their own (crossing, acting and light through doorways, lazy worlds, body worlds, the
     * star system, space view, free flight, pregen, planet time and generation, finite water and its API), each through one
     * of the game tests the mod registers.
     */
    @Test
    @Order(Integer.MAX_VALUE - 1)
    void theAutomaticJobsPassTheirGameTests() throws Exception {
        // An id the mod does not register fails as not registered rather than being skipped.
        List<String> ids = List.of("melnevex_water:bucket_pour", "melnevex_water:finite_withdrawal",
                "melnevex_water:finite_channel", "melnevex_water:rain_basin", "melnevex_water:wave_pressure",
                "melnevex_water:current_strength", "melnevex_water:bucket_falls", "melnevex_water:removed_support",
                "melnevex_water:groundwater_reserve", "melnevex_water:basin_sleeps", "melnevex_water:bucket_scoop", "melnevex_water:player_scoop",
                "melnevex_water:dispenser_buckets", "melnevex_water:placed_block_displaces",
                "melnevex_water:bridge_over_pond", "melnevex_water:pressure_well",
                "melnevex_water:river_export", "melnevex_water:ocean_wave_edits", "melnevex_water:ocean_wave_blocks",
                "melnevex_water:ocean_wave_shore", "melnevex_water:ocean_wave_wall", "melnevex_water:ocean_wave_support", "melnevex_water:ocean_wave_command", "melnevex_water:regions_conserve",
                "melnevex_water:near_lane", "melnevex_water:puddle_soaks", "melnevex_water:sponge_absorbs",
                "melnevex_water:clear_command",
                "melnevex_portals_smooth:same_world_player", "melnevex_portals_smooth:same_world_entity",
                "melnevex_portals_reach:no_mount_through_doorway", "melnevex_portals_reach:remote_menu_pin_follows_doorway",
                "melnevex_portals_reach:remote_break_follows_aim", "melnevex_portals_light:planet_light_crosses_the_seam",
                "melnevex_portals_light:portal_light_through_light_access",
                "melnevex_portals_dims:doorway_builds_the_far_world", "melnevex_portals_worlds:creation_time",
                "melnevex_portals_system:home_is_stable", "melnevex_portals_system:planet_anchor",
                "melnevex_portals_spaceview:landing_ground_loads_ahead", "melnevex_portals_freefly:retained_carry",
                "melnevex_portals_pregen:pregen_tiny_planet", "melnevex_portals_time:small_planet_keeps_one_time",
                "melnevex_portals_geology:tall_generator_validates");
        assertGameTestsPass(ids);
    }

    @Test
    void breakingThroughADoorwayBreaksTheBlockInTheFarWorld() throws Exception {
        // An empty string is the in-game method's way of saying nothing went wrong; any other text
        // becomes the failure message.
        assertEquals("", inGame("breakThroughADoorwayIntoTheNether"));
    }

    /** Runs the game tests on the host's server and expects no failure. */
    private void assertGameTestsPass(List<String> ids) throws Exception {
        // Each failed id comes back as one line, so the assertion message shows every failing test
        // at once.
        assertEquals(List.of(), inGame("failures", ids));
    }

    /** Runs the named method of {@link PortalsGameTestRun} on {@code args} in the game's class loader. */
    private Object inGame(String method, Object... args) throws Exception {
        // The context loader is switched to the game's loader for the call and put back in
        // finally, even when the call throws.
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(game.loader());
        try {
            // Loaded by name through the game's loader, this is a different class from the
            // PortalsGameTestRun compiled with the test, so it runs with the mixins and its
            // statics belong to the game.
            Class<?> run = Class.forName(PortalsGameTestRun.class.getName(), true, game.loader());
            // The first public method with that name is invoked as static with args; overloads are
            // not told apart, and a void method gives null.
            for (var m : run.getMethods()) if (m.getName().equals(method)) return m.invoke(null, args);
            throw new NoSuchMethodException(method);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    /** The start installs the body worlds before the server starts: the first planet made is the home body, to depart from. */
    @Test
    @Order(2)
    void departingLeavesAMadePlanetForFreeSpace() throws Exception {
        // The overworld spot is saved first so the player can be put back after the planet visit.
        double[] was = (double[]) inGame(Overworld.class, "position");
        // The reply starts Made followed by the id and a colon; Made melnevex_portals:home_3:
        // gives melnevex_portals:home_3 once the second word loses its trailing colon.
        String made = game.apply("hardhoofportals planet home 64").getFirst();
        // A visit that works prints nothing.
        assertEquals(List.of(), game.apply("hardhoofportals visit " + made.split(" ")[1].replaceAll(":$", "")));
        List<String> departed = game.apply("hardhoofportals space depart");
        assertTrue(departed.getFirst().startsWith("command.melnevex_portals.space.depart("), departed.toString());
        // A second depart is refused as already in free space, which shows the first one left the
        // planet.
        assertEquals(List.of("command.melnevex_portals.space.depart.in_free_space"), game.apply("hardhoofportals space depart"));
        // back always teleports into the overworld, which is where the saved spot was taken.
        inGame(Overworld.class, "back", was);
    }

    /** On a local-time planet, {@code /time set day} typed half a planet east of the arrival makes it morning there. */
    @Test
    void timeSetDayMakesItMorningWhereItIsTyped() throws Exception {
        double[] was = (double[]) inGame(Overworld.class, "position");
        String made = game.apply("hardhoofportals planet dawn 128 flat").getFirst();
        assertEquals(List.of(), game.apply("hardhoofportals visit " + made.split(" ")[1].replaceAll(":$", "")));
        // A 64 planet is 64x64 chunks, so this 128 one is 2048 blocks across and 1024 blocks east
        // is half of it.
        inGame(Overworld.class, "east", 1024.0);
        game.apply("time set day");
        List<String> time = game.apply("melnevex time");
        // The player goes back before the assertion, so a failing check does not leave them on the
        // planet.
        inGame(Overworld.class, "back", was);
        // The local clock must read 07:00 where the command was typed.
        assertTrue(time.getFirst().startsWith("commands.melnevex_core.time.here(07:00, "), time.toString());
    }

    /**
     * A planet's sea is made at rest: once the chunks around the player are made, no water is awake until a block is set in it.
     * The planet is hot, so no ice forms on its sea as it ticks (ice set beside water wakes it).
     */
    @Test
    void aMadeSeaRestsUntilABlockIsSetInIt() throws Exception {
        double[] was = (double[]) inGame(Overworld.class, "position");
        String made = game.apply("hardhoofportals planet calm 16 hills hot 60").getFirst();
        String id = made.split(" ")[1].replaceAll(":$", "");
        assertEquals(List.of(), game.apply("hardhoofportals visit " + id));
        // Twenty runs give the chunks around the arrival time to be made before awake water cells
        // are counted.
        for (int i = 0; i < 20; i++) game.run();
        // Zero awake cells means generation left the sea at rest.
        assertEquals(0, (int) inGame(Sea.class, "awake"));
        // The returned state and position are used only in the failure message.
        String placed = (String) inGame(Sea.class, "placeStoneInTheSea");
        // The water around the stone asks for its tick, after water's tick delay; the engine steps the cells woken then.
        int stepped = 0;
        // Up to ten runs, stopping at the first after which the engine reports any stepped cells.
        for (int i = 0; i < 10 && stepped == 0; i++) {
            game.run();
            stepped = (int) inGame(Sea.class, "stepped");
        }
        // Back to the overworld before asserting, so a failure does not leave the player on the
        // planet.
        inGame(Overworld.class, "back", was);
        assertTrue(stepped > 0, "no water woke after " + placed);
    }

    /** A Tall planet's falls run: water made standing above a neighbour's ground or water, with air beside it, flows into that air. */
    @Test
    void aTallPlanetsFallsFlowIntoTheAirBesideThem() throws Exception {
        double[] was = (double[]) inGame(Overworld.class, "position");
        String made = game.apply("hardhoofportals planet tall falls 128 hills temperate 40").getFirst();
        // For this planet the id is the fourth word of the reply, not the second as for the
        // others.
        assertEquals(List.of(), game.apply("hardhoofportals visit " + made.split(" ")[3].replaceAll(":$", "")));
        // The player goes to the nearest such water; each chunk made there is searched as it comes, before its fluid ticks
        // fall due (water's five ticks), then the falls found have up to twenty ticks to run, each looked at every tick.
        inGame(Sea.class, "toAFall");
        // found is a running total over all calls, so the loop ends at the first run after which
        // any fall has been found.
        int found = 0;
        for (int i = 0; i < 10 && found == 0; i++) {
            game.run();
            found = (int) inGame(Sea.class, "findFalls");
        }
        List<?> standing = List.of();
        // standing is refreshed before each run, so the loop stops once every fall has been
        // dropped; after twenty runs the last list is what gets reported.
        for (int i = 0; i < 20 && !(standing = (List<?>) inGame(Sea.class, "fallsStanding")).isEmpty(); i++) game.run();
        inGame(Overworld.class, "back", was);
        // Both parts are needed: with no falls found, an empty standing list would pass on its
        // own.
        assertTrue(found > 0 && standing.isEmpty(), standing.size() + " of " + found + " falls still stand: " + standing);
    }

    /** The water of the player's level (in the game's loader). */
    public static final class Sea {
        /** The falls found: a full water cell at y 63 or above, and the air beside it. */
        private static final List<BlockPos[]> FALLS = new ArrayList<>();
        /**
         * Packed positions of chunks already searched, kept across calls so each chunk is searched
         * once while the game runs.
         */
        private static final Set<Long> SEARCHED = new HashSet<>();

        /**
         * Takes the player to the nearest column whose water its Tall planet's model stands at 63 or above, over a
         * neighbour's top, both in the planet's wrap tile.
         */
        public static void toAFall() {
            ServerPlayer me = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayers().getFirst();
            PlanetModel model = PlanetWorlds.generator(me.level()).orElseThrow().model();
            WrapTile tile = Wrapped.of(me.level());
            // Searches square rings around the player out to radius 511, nearest ring first, so
            // the first match is among the closest columns.
            for (int r = 0; r < 512; r++) {
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // Keeps only the ring's border: r = 0 is the player's own column, and r =
                        // 1 the 8 columns around it.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        int x = me.getBlockX() + dx, z = me.getBlockZ() + dz;
                        // A null tile means the level does not wrap, and every column is allowed.
                        if (tile != null && !tile.holds(x, z)) continue;
                        TallColumn column = model.tallColumn(x, z);
                        // The top water block, one below the water level, or the ground when water
                        // is no higher: ground 60 with water level 66 gives 65.
                        int water = Math.max(column.ground(), column.waterLevel() - 1);
                        // Skips columns with no water above the ground and those whose water top
                        // is below 63.
                        if (water <= column.ground() || water < 63) continue;
                        for (Direction side : Direction.Plane.HORIZONTAL) {
                            if (tile != null && !tile.holds(x + side.getStepX(), z + side.getStepZ())) continue;
                            TallColumn next = model.tallColumn(x + side.getStepX(), z + side.getStepZ());
                            // The neighbour's top is the highest of its ground, its own water top
                            // and its floating ice; only a neighbour lower than this water leaves
                            // air beside it.
                            if (Math.max(next.ground(), Math.max(next.waterLevel() - 1, next.floatingIceTop())) >= water) continue;
                            // Stands the player one block above the water; if no column in the 512
                            // rings matches, the player is not moved.
                            me.teleportTo(me.level(), x + 0.5, water + 1, z + 0.5, Set.of(), 0.0F, 0.0F, false);
                            return;
                        }
                    }
                }
            }
        }

        /**
         * Searches the loaded chunks in the player's view not searched yet for falls; how many were found in all. Only
         * the planet's wrap tile is searched: the water engine steps each cell at its place in the tile, so a chunk
         * made beyond the seam is a copy it does not move.
         */
        public static int findFalls() {
            ServerPlayer me = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayers().getFirst();
            ServerLevel level = me.level();
            WrapTile tile = Wrapped.of(level);
            // The search covers a square of chunks out to the server's view distance around the
            // player's chunk.
            int reach = ServerLifecycleHooks.getCurrentServer().getPlayerList().getViewDistance();
            for (int cx = me.chunkPosition().x() - reach; cx <= me.chunkPosition().x() + reach; cx++) {
                for (int cz = me.chunkPosition().z() - reach; cz <= me.chunkPosition().z() + reach; cz++) {
                    // By short-circuit a chunk is marked searched only once it is loaded and
                    // inside the tile, so one skipped now is tried again on a later call.
                    if (!level.hasChunk(cx, cz) || tile != null && !tile.holdsChunk(cx, cz) || !SEARCHED.add(ChunkPos.pack(cx, cz))) {
                        continue;
                    }
                    // Sections from the one holding y 63 (section 3, y 48 to 63) up to the top; in
                    // that first section only y 63 is searched, since the lower corner is clamped
                    // to 63.
                    for (int sy = 63 >> 4; sy <= level.getMaxY() >> 4; sy++) {
                        // Sections with no blocks are skipped.
                        if (!level.hasBlocksInSection(cx, sy, cz)) continue;
                        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(cx << 4, Math.max(sy << 4, 63), cz << 4),
                                new BlockPos((cx << 4) + 15, (sy << 4) + 15, (cz << 4) + 15))) {
                            // Only water that is a source counts.
                            if (!level.getBlockState(p).is(Blocks.WATER) || !level.getFluidState(p).isSource()) continue;
                            for (Direction side : Direction.Plane.HORIZONTAL) {
                                BlockPos beside = p.relative(side);
                                // Shifting by 4 gives the chunk coordinate, rounding down for
                                // negatives: block x -1 lies in chunk -1.
                                int bx = beside.getX() >> 4, bz = beside.getZ() >> 4;
                                // The neighbour must lie in a loaded chunk inside the tile and be
                                // air; a water cell with several such neighbours is recorded once
                                // per side.
                                if (level.hasChunk(bx, bz) && (tile == null || tile.holdsChunk(bx, bz)) && level.getBlockState(beside).isAir()) {
                                    FALLS.add(new BlockPos[] {p, beside});
                                }
                            }
                        }
                    }
                }
            }
            // The total includes falls from earlier calls that fallsStanding has not yet dropped.
            return FALLS.size();
        }

        /** The falls found that have stood full with air beside them each time they were looked at (one that ran is dropped). */
        public static List<String> fallsStanding() {
            ServerLevel level = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayers().getFirst().level();
            // A fall is dropped as soon as its cell is no longer a source or the space beside it
            // is no longer air.
            FALLS.removeIf(f -> !level.getFluidState(f[0]).isSource() || !level.getBlockState(f[1]).isAir());
            return FALLS.stream().map(f -> f[0].toShortString()).toList();
        }

        public static int awake() {
            ServerPlayer me = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayers().getFirst();
            // The number of water cells the engine holds awake in the player's level.
            return WaterSimulation.awakeCount(me.level());
        }

        /** The cells the water engine stepped in the last tick. */
        public static int stepped() {
            ServerPlayer me = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayers().getFirst();
            return WaterSimulation.stats(me.level()).stepped();
        }

        /** The player places stone on the sea floor nearest them, into the water standing there. */
        public static String placeStoneInTheSea() {
            ServerPlayer me = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayers().getFirst();
            ServerLevel level = me.level();
            BlockPos floor = null;
            // The same square-ring search as toAFall, out to radius 127, ending at the first
            // column whose block at the ocean-floor height is water.
            for (int r = 0; floor == null && r < 128; r++) {
                for (int dx = -r; floor == null && dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        int x = me.getBlockX() + dx, z = me.getBlockZ() + dz;
                        // OCEAN_FLOOR gives one above the top solid block, so the block there is
                        // the lowest water over the floor, and the floor is one below.
                        int top = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z);
                        if (level.getBlockState(new BlockPos(x, top, z)).is(Blocks.WATER)) {
                            floor = new BlockPos(x, top - 1, z);
                            // The break leaves only the dz loop; the dx and r loops end through
                            // their floor == null conditions.
                            break;
                        }
                    }
                }
            }
            // A stone stack goes in the main hand because useItemOn places what that hand holds.
            me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STONE));
            // Clicking the floor's top face places the stone in the cell above it, the water.
            me.gameMode.useItemOn(me, level, me.getMainHandItem(), InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false));
            // Describes what now stands there, for the failure message.
            return level.getBlockState(floor.above()) + " at " + floor.above();
        }
    }

    /** The player's spot in the overworld, kept and gone back to (in the game's loader). */
    public static final class Overworld {
        public static double[] position() {
            ServerPlayer me = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayers().getFirst();
            // The player's x, y and z, to be handed to back later.
            return new double[] {me.getX(), me.getY(), me.getZ()};
        }

        /** The player steps {@code blocks} east in the level it is in. */
        public static void east(double blocks) {
            ServerPlayer me = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayers().getFirst();
            // Keeps the current level and height, changing only x.
            me.teleportTo(me.level(), me.getX() + blocks, me.getY(), me.getZ(), Set.of(), 0.0F, 0.0F, false);
        }

        /**
         * Always teleports into the overworld, whatever level the player is in now.
         */
        public static void back(double[] at) {
            ServerPlayer me = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayers().getFirst();
            me.teleportTo(ServerLifecycleHooks.getCurrentServer().overworld(), at[0], at[1], at[2], Set.of(), 0.0F, 0.0F, false);
        }
    }

    /** Last: the player stays on the planet. */
    @Test
    @Order(Integer.MAX_VALUE)
    void aPlanetIsMadeVisitedAndPregeneratedAndSpaceAnswersOnIt() throws Exception {
        List<String> made = game.apply("hardhoofportals planet terra 64");
        assertTrue(made.getFirst().matches("Made melnevex_portals:terra_\\d+: 64x64 chunks, .*"), made.toString());
        // Splitting on spaces and colons turns Made melnevex_portals:terra_7: 64x64 into Made,
        // melnevex_portals, terra_7, an empty word, 64x64, so words 1 and 2 rejoin as the id.
        String id = made.getFirst().split("[ :]")[1] + ":" + made.getFirst().split("[ :]")[2];
        assertEquals(List.of(), game.apply("hardhoofportals visit " + id));
        // One run lets the arrival chunk be made before the block under the player is read.
        game.run();
        // The arrival chunk was made by the planet's generator: the player stands on its ground.
        String ground = (String) inGame("blockUnderPlayer");
        assertTrue(!ground.contains("air"), ground);
        String info = game.apply("hardhoofportals info " + id).getFirst();
        // players 1 shows the host's player is counted in the planet.
        assertTrue(info.contains("type melnevex_portals:planet, ownership RUNTIME, generator PLANET") && info.endsWith("players 1"), info);
        assertTrue(game.apply("hardhoofportals space info").getFirst().startsWith("command.melnevex_portals.space.info("));
        assertTrue(game.apply("hardhoofportals space bands").getFirst().startsWith("command.melnevex_portals.space.bands("));
        // The player stands on the ground, so orbit answers too low and goto asks them to leave
        // first.
        assertTrue(game.apply("hardhoofportals space orbit").getFirst().startsWith("command.melnevex_portals.space.too_low("));
        assertTrue(game.apply("hardhoofportals space goto Belano").getFirst().startsWith("command.melnevex_portals.space.goto.leave_first("));
        List<String> started = game.apply("melnevex pregen " + id + " start 2 confirm");
        // The started reply's second argument, the chunk total, is 25 for a run started with 2.
        assertTrue(started.getLast().startsWith("melnevex_portals.pregen.started(" + id + ", 25, "), started.toString());
        // Forty runs give the 25-chunk run time to finish; the status must then read done at
        // 100.0.
        for (int i = 0; i < 40; i++) game.run();
        String status = game.apply("melnevex pregen " + id + " status").getFirst();
        // Split on comma and space, the status reads: word 0 the key and id, 1 the state, 2 the
        // percent, 3 the total of 25, 4 the generated count.
        assertTrue(status.startsWith("melnevex_portals.pregen.status(" + id + ", melnevex_portals.pregen.state.done, 100.0, 25, "), status);
        // Chunks the visit did not make are made by the run: generated is the count after the total.
        assertTrue(Integer.parseInt(status.split(", ")[4]) > 0, status);
    }

    @Test
    void pregenAndGenAheadReportTheirState() {
        assertEquals(List.of("melnevex_portals.pregen.none"), game.apply("melnevex pregen"));
        assertEquals(List.of("melnevex_portals.pregen.no_run(minecraft:overworld)"),
                game.apply("melnevex pregen minecraft:overworld status"));
        assertTrue(game.apply("melnevex genahead").getFirst().startsWith("melnevex_portals.genahead.status("));
    }

    @Test
    void aWaypointNobodyOfferedIsRefused() {
        // No waypoint has been offered, so keeping number 3 is refused.
        assertEquals(List.of("melnevex_portals.world_map.refused.no_offer"), game.apply("waypoints keep 3"));
    }

    @Test
    void waterCommandsAnswer() {
        // The commands answer even with nothing to clear and no deep water at the player's spot.
        assertEquals(List.of("Cleared 0 mB from 0 cells"), game.apply("water clear"));
        assertEquals(List.of("A tsunami needs deep water at sea level here"), game.apply("tsunami"));
    }

    /** Seeing through a doorway: a block placed and an entity moved in the far world, where the viewer sees, are streamed to the viewer. */
    @Test
    void aBlockPlacedBehindADoorwayReachesItsViewer() throws Exception {
        // Opens the doorway once; the later stream tests reuse it through farView.
        String far = farDoorway();
        // place clears the seen packets before setting glowstone at 8 65 9 in the far world.
        inGame(PortalsDoorwayView.class, "place", far, 8, 65, 9);
        // One run lets the server stream the block update before it is looked for.
        game.run();
        assertTrue((boolean) inGame(PortalsDoorwayView.class, "sawPlaced", 8, 65, 9));
        // An entity moving behind the doorway reaches the viewer through its tracker.
        inGame(PortalsDoorwayView.class, "sheep", far, 8.5, 65.0, 10.5);
        // Five runs let the new sheep be tracked for the viewer before it is pushed.
        for (int i = 0; i < 5; i++) game.run();
        inGame(PortalsDoorwayView.class, "push");
        // Two runs stream the motion; a motion packet for any entity satisfies sawMotion.
        for (int i = 0; i < 2; i++) game.run();
        assertTrue((boolean) inGame(PortalsDoorwayView.class, "sawMotion"));
    }

    /** A block broken in the far world, where the viewer sees: its break event (particles, sound) reaches the viewer. */
    @Test
    void aBlockBrokenBehindADoorwayShowsItsViewerTheBreak() throws Exception {
        String far = farDoorway();
        inGame(PortalsDoorwayView.class, "place", far, 9, 65, 8);
        // breakBlock clears the seen packets again, so only the break's packets are checked, not
        // the placement's.
        inGame(PortalsDoorwayView.class, "breakBlock", far, 9, 65, 8);
        game.run();
        assertTrue((boolean) inGame(PortalsDoorwayView.class, "sawEvent", 2001, 9, 65, 8));
    }

    /** A sheep moved in the far world, where the viewer sees: its new place reaches the viewer. */
    @Test
    void anEntityMovingBehindADoorwayReachesItsViewer() throws Exception {
        // A new sheep at 10.5 65 8.5, replacing any sheep an earlier test left in the helper.
        inGame(PortalsDoorwayView.class, "sheep", farDoorway(), 10.5, 65.0, 8.5);
        for (int i = 0; i < 5; i++) game.run();
        // walk clears the seen packets and moves the sheep one block east; the runs after it let
        // the position sync arrive.
        inGame(PortalsDoorwayView.class, "walk");
        for (int i = 0; i < 5; i++) game.run();
        assertTrue((boolean) inGame(PortalsDoorwayView.class, "sawMoved"));
    }

    /**
     * Static because JUnit makes a new test instance per test; it keeps the far world's id so the
     * doorway is made once.
     */
    private static String farView;

    /** A void world behind a doorway the player looks through, opened once for the stream tests. */
    private String farDoorway() throws Exception {
        if (farView != null) return farView;
        // The reply's second word is the new world's id: Created melnevex_portals:farview_2 (VOID)
        // gives melnevex_portals:farview_2.
        String far = game.apply("hardhoofportals create farview void").getFirst().split(" ")[1];
        // A linked pair whose far end stands at 8 64 8 facing north in that world.
        List<String> pair = game.apply("hardhoofportals portal pair " + far + " 8 64 8 north");
        assertTrue(pair.getFirst().startsWith("Created linked portal pair "), pair.toString());
        // The fifth word of the reply, after Created linked portal pair, is the portal id to look
        // through.
        inGame(PortalsDoorwayView.class, "lookThrough", pair.getFirst().split(" ")[4]);
        // Twenty runs let the subscription start streaming before any change is made.
        for (int i = 0; i < 20; i++) game.run();
        return farView = far;
    }

    /** Calls a static method of a test helper in the game's class loader (so the mixins apply); Java types only. */
    private Object inGame(Class<?> helper, String method, Object... args) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(game.loader());
        try {
            // Only public methods are found by getMethods, which is why the nested helpers and
            // their methods are public; loaded in the game's loader, their statics persist between
            // calls.
            for (var m : Class.forName(helper.getName(), true, game.loader()).getMethods()) {
                if (m.getName().equals(method)) return m.invoke(null, args);
            }
            throw new NoSuchMethodException(method);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    @Test
    void portalsAreCreatedAndListed() {
        // A portal made with no arguments has no target, which the list shows as unlinked.
        List<String> created = game.apply("hardhoofportals portal create");
        assertTrue(created.getFirst().startsWith("Created portal melnevex_portals:portal_"), created.toString());
        List<String> list = game.apply("hardhoofportals portal list");
        assertTrue(list.getFirst().startsWith("Portal endpoints ("), list.toString());
        assertTrue(list.stream().anyMatch(l -> l.contains("[unlinked]")), list.toString());
    }

    @Test
    void runtimeDimensionsAreCreatedListedAndDeleted() {
        // Before adoption the free-space level is listed as external and not adopted.
        assertTrue(game.apply("hardhoofportals list").contains(" - melnevex_portals:space [external/not adopted] loaded"));
        List<String> created = game.apply("hardhoofportals create alpha void");
        assertTrue(created.getFirst().matches("Created melnevex_portals:alpha_\\d+ \\(VOID\\)"), created.toString());
        String id = created.getFirst().split(" ")[1];
        // The new world lists as runtime/void and loaded.
        assertTrue(game.apply("hardhoofportals list").contains(" - " + id + " [runtime/void] loaded"));
        assertTrue(game.apply("hardhoofportals info " + id).getFirst()
                .startsWith(id + " - type melnevex_portals:pocket, ownership RUNTIME, generator VOID"));
        // The new world gets one run before it is deleted.
        game.run();
        assertEquals(List.of("Unloaded " + id + " and removed it from the catalog; save files were kept"),
                game.apply("hardhoofportals delete " + id));
        // Once deleted, the id is no longer in the catalog.
        assertEquals(List.of(id + " is not in the catalog"), game.apply("hardhoofportals info " + id));
        assertEquals(List.of("No loaded dimension named melnevex_portals:nowhere"), game.apply("hardhoofportals adopt melnevex_portals:nowhere"));
        // After adoption its list line must no longer say not adopted.
        assertEquals(List.of("Adopted melnevex_portals:space as externally owned"), game.apply("hardhoofportals adopt melnevex_portals:space"));
        assertTrue(game.apply("hardhoofportals list").stream().anyMatch(l -> l.startsWith(" - melnevex_portals:space [external/")
                && !l.contains("not adopted")));
    }

    @Test
    void flatAndNoiseDimensionsAreCreatedFromTheirPresets() {
        for (String kind : List.of("flat", "noise")) {
            // Each kind gives an id named after it, as Created melnevex_portals:flatland_4 (FLAT),
            // and lists as runtime/flat.
            List<String> created = game.apply("hardhoofportals create " + kind + "land " + kind);
            assertTrue(created.getFirst().matches("Created melnevex_portals:" + kind + "land_\\d+ \\(" + kind.toUpperCase() + "\\)"),
                    created.toString());
            String id = created.getFirst().split(" ")[1];
            assertTrue(game.apply("hardhoofportals list").contains(" - " + id + " [runtime/" + kind + "] loaded"));
        }
    }

    /** A world made at the console is saved when the start stops and restored when it starts again in that folder. */
    @Test
    void aRuntimeDimensionIsRestoredWhenTheStartRunsAgainInItsFolder() throws Exception {
        // A fresh temp folder, so the second start finds only what the first one saved there.
        Path folder = Files.createTempDirectory("melnevex-restart");
        List<String> first = console(folder, "hardhoofportals create keep flat");
        // The Created line is looked for among all printed lines; if none is found the error
        // carries the whole output.
        String id = first.stream().filter(l -> l.startsWith("Created ")).findFirst().orElseThrow(() -> new AssertionError(first)).split(" ")[1];
        // The second start in the same folder only lists; the world must come back loaded.
        List<String> second = console(folder, "hardhoofportals list");
        assertTrue(second.contains(" - " + id + " [runtime/flat] loaded"), second.toString());
    }

    /** Runs the example's start in the folder with the line typed at its console, and returns what it printed. */
    private static List<String> console(Path folder, String line) throws Exception {
        // Starts Main in a separate JVM with this test's java and class path, so each call is a
        // whole new game in the folder.
        Process start = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName())
                .directory(folder.toFile()).redirectErrorStream(true).redirectOutput(folder.resolve("console.txt").toFile()).start();
        // The line is written and the input closed, so the start reads one command and then the
        // end of its input.
        start.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        start.getOutputStream().close();
        // Waits up to two minutes and kills the process if it has not ended.
        boolean ended = start.waitFor(2, TimeUnit.MINUTES);
        if (!ended) start.destroyForcibly();
        // Read before asserting, so a timeout's message shows what the start printed.
        List<String> out = Files.readAllLines(folder.resolve("console.txt"));
        assertTrue(ended, out.toString());
        return out;
    }

    /** The planet generator's metal step: a built chunk holds core metal ores (see PlanetDeposits for where). */
    @Test
    void aPlanetChunkIsBuiltWithCoreMetalOres() throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // The same class-loader switch as inGame, done inline and put back in finally.
        thread.setContextClassLoader(game.loader());
        try {
            // PortalsPlanetChunk is loaded through the game's loader so its code runs with the
            // mixins.
            Class<?> chunk = Class.forName(PortalsPlanetChunk.class.getName(), true, game.loader());
            // coreOres returns a long count of ores in a built chunk; any above zero passes.
            long ores = (long) chunk.getMethod("coreOres").invoke(null);
            assertTrue(ores > 0, ores + " ores");
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    /**
     * The generation-side game tests: the dowsing rod finds placed core metal ore, planets hold each metal richest
     * at its home, airless planets grow nothing, a Tall World's gas pockets, aquifers and springs stand where its
     * geology puts them.
     */
    @Test
    @Order(Integer.MAX_VALUE - 2)
    void theGenerationGameTestsPass() throws Exception {
        List<String> ids = List.of("melnevex_portals:materials_dowsing_rod", "melnevex_portals:materials_planet_rates",
                "melnevex_portals_airless:compact", "melnevex_portals_airless:deep", "melnevex_portals_airless:tall",
                "melnevex_portals_geology:underground_on_the_server", "melnevex_portals_geology:spring_holds_still");
        // These run at order MAX_VALUE - 2, after the planet-time tests and before the automatic
        // jobs' tests.
        assertGameTestsPass(ids);
    }

    /** A Tall planet's forest chunks grow the tall forest (its biomes' vanilla trees taken out): grounded logs, living leaves. */
    @Test
    void aTallPlanetsForestsHoldTallForestTrees() throws Exception {
        // The count of logs in a Tall planet's forest chunks; any above zero passes.
        long logs = (long) inGame(PortalsPlanetChunk.class, "tallForestLogs");
        assertTrue(logs > 0, logs + " logs");
    }

    /** A boat resting at the surface of open water rides the sea's swell as the level ticks: it rises from its lowest. */
    @Test
    void aBoatOnTheSwellRises() throws Exception {
        // low starts at the height right after spawning.
        double low = (double) inGame("boatOnAPool");
        double rise = 0;
        for (int i = 0; i < 60; i++) {
            game.run();
            double y = (double) inGame("boatY");
            // Each run, rise is the height above the lowest reading before it: a start of 63.5 and
            // readings 63.45 then 63.48 give a rise of 0.03.
            rise = Math.max(rise, y - low);
            low = Math.min(low, y);
        }
        // More than 0.01 above its lowest point counts as rising.
        assertTrue(rise > 0.01, "the boat rose " + rise);
    }

    /** Planet time: daylight, the sun and burning undead follow each place's local (or solar) time, as the map shows. */
    @Test
    @Order(Integer.MAX_VALUE - 3)
    void planetTimeAndMapGameTestsPass() throws Exception {
        List<String> ids = List.of("melnevex_portals_time:seasons_follow_latitude", "melnevex_portals_time:two_places_two_times",
                "melnevex_portals_time:mobs_follow_local_time", "melnevex_portals_time:time_set_day_here",
                "melnevex_portals_map:map_time_matches_the_sky", "melnevex_portals_map:map_weather_sweep");
        // Order MAX_VALUE - 3 makes these the first of the ordered tests at the end.
        assertGameTestsPass(ids);
    }

    /** Above a planet's space line, where the air is gone, a pig thrown sideways keeps its speed as it falls. */
    @Test
    void aPigThrownSidewaysAboveAPlanetsTopKeepsCoasting() throws Exception {
        String made = game.apply("hardhoofportals planet coast 64").getFirst();
        // The pig is thrown at 0.5 blocks per tick along x on the new planet, whose id loses its
        // trailing colon.
        inGame(Space.class, "throwPig", made.split(" ")[1].replaceAll(":$", ""), 0.5);
        for (int i = 0; i < 5; i++) game.run();
        // After five runs the x speed must still be 0.5 within 0.01; any drag would lower it.
        assertEquals(0.5, (double) inGame(Space.class, "pigSpeed"), 0.01);
    }

    /** A player who logs out inside a runtime world keeps it from a plain delete; with force it goes, and they log back in at their spawn. */
    @Test
    void aWorldAPlayerLoggedOutInsideIsDeletedOnlyWithForceAndTheyLogBackInAtTheirSpawn() throws Exception {
        String id = game.apply("hardhoofportals create lodge void").getFirst().split(" ")[1];
        inGame(Space.class, "logOutInside", id);
        // A plain delete is refused while a player has logged out inside the world.
        List<String> refused = game.apply("hardhoofportals delete " + id);
        assertTrue(refused.getFirst().startsWith("Refused: 1 player(s) logged out inside " + id), refused.toString());
        assertEquals(List.of("Unloaded " + id + " and removed it from the catalog; save files were kept"),
                game.apply("hardhoofportals delete " + id + " force"));
        // After the forced delete the player logs in at 0.5 64.0 0.5 in the overworld.
        assertEquals("minecraft:overworld 0.5 64.0 0.5", inGame(Space.class, "logInAgain"));
    }

    /** The portals jobs' steps that need a second player or an entity (in the game's loader). */
    public static final class Space {
        /**
         * Set by throwPig and read by pigSpeed, so throwPig must run first.
         */
        private static Pig pig;

        /** Throws a pig sideways at {@code speed} 40 blocks above the planet's space line. */
        public static void throwPig(String planet, double speed) {
            ServerLevel level = ServerLifecycleHooks.getCurrentServer().getLevel(
                    ResourceKey.create(Registries.DIMENSION, Identifier.parse(planet)));
            pig = EntityTypes.PIG.create(level, EntitySpawnReason.COMMAND);
            // The height is the planet's space line, worked out from the level's space bands, plus
            // 40.
            pig.snapTo(8.5, new com.melnevex.portals.space.SpaceBands(com.melnevex.portals.space.motion.SpaceMotion.frame(level)).spaceLine() + 40, 8.5);
            pig.setDeltaMovement(speed, 0.0, 0.0);
            level.addFreshEntity(pig);
        }

        public static double pigSpeed() {
            // Only the x part of the motion, the one the throw set.
            return pig.getDeltaMovement().x;
        }

        /** A second player joins, goes into the world and logs out there, as the server takes a leaving player out. */
        public static void logOutInside(String world) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // The UUID comes from the name's bytes, so logInAgain builds the same profile and the
            // server sees the same player.
            CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                    new GameProfile(UUID.nameUUIDFromBytes("Lodger".getBytes(StandardCharsets.UTF_8)), "Lodger"), false);
            ServerPlayer lodger = new ServerPlayer(server, server.overworld(), cookie.gameProfile(), cookie.clientInformation());
            try {
                // A fresh serverbound connection with nothing on its other end.
                server.getPlayerList().placeNewPlayer(new Connection(PacketFlow.SERVERBOUND), lodger, cookie);
            } catch (RuntimeException e) {
                // A login listener of another mod may fail on the stand-in; the player is in, as on the host's start.
            }
            // As a doorway takes the player in.
            lodger.teleportTo(server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(world))), 8.5, 65.0, 8.5,
                    Set.of(), 0.0F, 0.0F, false);
            // Taken out while standing in the world, so the world counts them as logged out inside
            // it.
            server.getPlayerList().remove(lodger);
        }

        /**
         * The second player logs in again where the game loads them when their world is gone (at its coordinates in
         * the overworld); says where they stand once logged in, and logs them out.
         */
        public static String logInAgain() {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                    new GameProfile(UUID.nameUUIDFromBytes("Lodger".getBytes(StandardCharsets.UTF_8)), "Lodger"), false);
            ServerPlayer lodger = new ServerPlayer(server, server.overworld(), cookie.gameProfile(), cookie.clientInformation());
            // Set before login; the test expects the login to leave them at 0.5 64.0 0.5 in the
            // overworld instead.
            lodger.setPos(8.5, 65.0, 8.5);
            try {
                server.getPlayerList().placeNewPlayer(new Connection(PacketFlow.SERVERBOUND), lodger, cookie);
            } catch (RuntimeException e) {
                // A login listener of another mod may fail on the stand-in; the player is in, as on the host's start.
            }
            // Dimension id, x, y and z joined by spaces, as minecraft:overworld 0.5 64.0 0.5.
            String at = lodger.level().dimension().identifier() + " " + lodger.getX() + " " + lodger.getY() + " " + lodger.getZ();
            // Removed again, leaving only the host's player in the list.
            server.getPlayerList().remove(lodger);
            return at;
        }
    }

    @Test
    void theCatalogRestoresAndDiagnosticsAnswer() {
        // How many worlds come back depends on earlier tests, so only the form of the reply is
        // checked.
        assertTrue(game.apply("hardhoofportals restore").getFirst().matches("Restored \\d+ dimension\\(s\\)"));
        assertEquals(List.of("No client diagnostics on this side."), game.apply("hardhoofportals diag"));
    }
}
