/*
 * Registers six game tests for the Delver Calling and runs each against a throwaway server player.
 * The static block puts every test function into a TEST_FUNCTION DeferredRegister; install
 * attaches that register to the mod bus and adds the RegisterGameTestsEvent listener, which
 * declares one test per function under the same id. Each test calls delver to spawn a woken goat
 * Delver with a chosen Mining level, places blocks, then breaks them or queries Delver and
 * PlayerTraits directly and asserts the results. Cleanup always resets the placed blocks or clears
 * dropped items, and tests that spawn a player remove it through leave.
 */
package com.melnevex.adventure.spec;

import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.progression.AdventureLevels;
import com.melnevex.adventure.progression.AdventureProfile;
import com.melnevex.adventure.progression.AdventureStat;
import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.rpg.RpgState;
import com.melnevex.adventure.rpg.Skill;
import com.melnevex.adventure.spec.kit.Delver;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesState;
import com.melnevex.adventure.species.SpeciesStats;
import com.melnevex.adventure.species.waking.Omen;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Game tests for the Delver Calling: its yields, Motherlode, Survey, Vein Sealing and its traits.
 */
final class DelverGameTests {

    /**
     * Passed as the structure argument of every test's TestData in register.
     */
    private static final Identifier EMPTY = Identifier.withDefaultNamespace("empty");

    private static final DeferredRegister<java.util.function.Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_adventure");

    /**
     * Keys are the ids shared by each test function and its test instance; Map.of rejects
     * duplicate keys, so the ids cannot collide.
     */
    private static final java.util.Map<String, java.util.function.Consumer<GameTestHelper>> TESTS =
            java.util.Map.of(
                    "delver_rich_seams", DelverGameTests::richSeams,
                    "delver_motherlode", DelverGameTests::motherlode,
                    "delver_survey_counts_bodies", DelverGameTests::survey,
                    "delver_survey_nearest_first", DelverGameTests::surveyNearest,
                    "delver_sealing_plugs_water", DelverGameTests::sealing,
                    "delver_pit_sense", DelverGameTests::pitSense);

    static {
        // Runs when the class loads, before install can call FUNCTIONS.register, so every entry is
        // queued before the register is attached to the bus.
        TESTS.forEach((name, test) -> FUNCTIONS.register(name, () -> test));
    }

    private DelverGameTests() {
    }

    static void install(final IEventBus modBus) {
        // Adds the function entries to the TEST_FUNCTION registry; the listener added next refers
        // to them by key, so both steps are needed.
        FUNCTIONS.register(modBus);
        modBus.addListener(DelverGameTests::register);
    }

    /**
     * The raw cast of AllOf to TestEnvironmentDefinition causes the unchecked and raw-type
     * warnings silenced here.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void register(final RegisterGameTestsEvent event) {
        // One shared environment, an AllOf given no parts, serves all six tests.
        final Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("delver"), (TestEnvironmentDefinition) new TestEnvironmentDefinition.AllOf());
        // Each test instance points at the function key built from the same name, which is how a
        // test finds its body; 60 is passed as the tick limit and true marks the test required.
        TESTS.keySet().forEach(name -> event.registerTest(id(name), new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                new TestData(environment, EMPTY, 60, 0, true, Rotation.NONE))));
    }

    private static Identifier id(final String path) {
        return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
    }

    /**
     * Mining 50 yields more: four iron ores give six raws or more, and copper gives gold.
     */
    private static void richSeams(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        // Ores go east of base and the player stands three blocks south, so all drops land inside
        // the 4-block box that count searches.
        final BlockPos base = helper.absolutePos(new BlockPos(1, 2, 1));
        final ServerPlayer player = delver(helper, base.south(3), 50);
        try {
            // Each ore is placed and broken in turn at east(i), so the four breaks use four
            // separate positions.
            for (int i = 0; i < 4; i++) {
                level.setBlockAndUpdate(base.east(i), Blocks.IRON_ORE.defaultBlockState());
                player.gameMode.destroyBlock(base.east(i));
            }
            final int raw = count(level, base, Items.RAW_IRON);
            // Without a bonus, four iron ores give four raw iron; six or more shows the Mining 50
            // yield.
            helper.assertTrue(raw >= 6, "four iron ore at Mining 50 gave " + raw
                    + " raw iron, not six or more");
            // Clearing the iron drops here keeps items from piling up before the copper round.
            clearItems(level, base);

            // Gold from copper is a roll, so break twenty copper ores and demand at least one nugget.
            for (int i = 0; i < 20; i++) {
                // The same position is refilled and broken twenty times, so every nugget drops
                // near base.
                level.setBlockAndUpdate(base, Blocks.COPPER_ORE.defaultBlockState());
                player.gameMode.destroyBlock(base);
            }
            final int gold = count(level, base, Items.GOLD_NUGGET);
            helper.assertTrue(gold >= 1, "twenty copper ores freed " + gold
                    + " gold nuggets, not one");
            helper.succeed();
        } finally {
            clearItems(level, base);
            leave(helper, player);
        }
    }

    /**
     * Motherlode takes the <em>whole</em> connected seam, not the look area — the difference
     * between the skill and a stronger Vein Miner — and spends no tool wear.
     */
    private static void motherlode(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final BlockPos base = helper.absolutePos(new BlockPos(1, 2, 1));
        // Mining level 0, so the six-block seam is broken with no Mining bonus.
        final ServerPlayer player = delver(helper, base.south(3), 0);
        // A winding seam, its last block joined to the rest only by an edge.
        final List<BlockPos> vein = List.of(base, base.east(), base.east(2),
                base.east(2).above(), base.east(3).above(), base.east(4).above(2));
        try {
            for (final BlockPos p : vein) {
                level.setBlockAndUpdate(p, Blocks.IRON_ORE.defaultBlockState());
            }
            // Vein Miner is off, so only Motherlode can take the seam.
            com.melnevex.core.vein.VeinMiner.set(player,
                    new com.melnevex.core.vein.VeinSettings(false,
                    com.melnevex.core.vein.VeinShape.SHAPELESS, 64, 1, true));

            SpecTechniques.key(player, true);
            helper.assertTrue(Delver.primed(player), "Z did not prime Motherlode");

            // Wear is read before the break so it can be compared once the delayed check runs.
            final int wear = player.getMainHandItem().getDamageValue();
            player.gameMode.destroyBlock(base);

            // Drops spawn after the break: check two ticks later.
            helper.runAfterDelay(2, () -> {
                try {
                    for (final BlockPos p : vein) {
                        helper.assertTrue(level.getBlockState(p).isAir(),
                                "Motherlode left ore at " + p);
                    }
                    final int after = player.getMainHandItem().getDamageValue();
                    helper.assertTrue(after == wear, "the pick took " + (after - wear)
                            + " wear from a Motherlode");
                    // The raw iron lands at the Delver's feet.
                    int feet = 0;
                    // The box is the player's own, inflated by 1.5, and the player stands three
                    // blocks south of the seam, so raw iron counted here came to the feet rather
                    // than falling at the ore.
                    for (final var item : level.getEntitiesOfClass(ItemEntity.class,
                            player.getBoundingBox().inflate(1.5))) {
                        if (item.getItem().is(Items.RAW_IRON)) {
                            feet += item.getItem().getCount();
                        }
                    }
                    helper.assertTrue(feet >= 5, "only " + feet + " raw iron at the Delver's feet");
                    // Priming lasts for one vein only: after the seam breaks, Delver must report
                    // it unprimed.
                    helper.assertFalse(Delver.primed(player), "Motherlode stayed primed after its vein");
                    helper.succeed();
                } finally {
                    // The 4-block box around base also reaches the player three blocks south, so
                    // items gathered at the feet are removed too.
                    clearItems(level, base);
                    leave(helper, player);
                }
            });
        } catch (final RuntimeException | Error e) {
            leave(helper, player);
            throw e;
        }
    }

    /** Survey counts ore bodies and sizes them. */
    private static void survey(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        // No player is needed: Delver.bodies is called directly on the level.
        final BlockPos base = helper.absolutePos(new BlockPos(2, 2, 2));
        // An L of three iron, and two lone coal ores: three bodies.
        final List<BlockPos> placed = List.of(
                base, base.east(), base.east().above(),
                base.south(4), base.south(4).east(4));
        try {
            level.setBlockAndUpdate(placed.get(0), Blocks.IRON_ORE.defaultBlockState());
            level.setBlockAndUpdate(placed.get(1), Blocks.IRON_ORE.defaultBlockState());
            level.setBlockAndUpdate(placed.get(2), Blocks.DEEPSLATE_IRON_ORE.defaultBlockState());
            level.setBlockAndUpdate(placed.get(3), Blocks.COAL_ORE.defaultBlockState());
            level.setBlockAndUpdate(placed.get(4), Blocks.COAL_ORE.defaultBlockState());

            // The L starts at base itself, so with bodies ordered nearest first the iron body is
            // expected first, which the next size check relies on.
            final List<Delver.Body> bodies = Delver.bodies(level, base, 8);
            helper.assertTrue(bodies.size() == 3, "Survey found " + bodies.size()
                    + " bodies, not 3: " + bodies);
            // The L, deepslate iron included, is one body, sized as one.
            helper.assertTrue(bodies.getFirst().blocks().size() == 3, "the iron body is "
                    + bodies.getFirst().blocks().size() + " blocks, not 3");
            helper.succeed();
        } finally {
            // Cleanup sets every placed position to air, whether or not Survey saw it.
            for (final BlockPos p : placed) {
                level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
            }
        }
    }

    /**
     * Bodies come nearest first, not largest first, each with its nearest block, and the outline
     * takes the nearest ore.
     */
    private static void surveyNearest(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final BlockPos base = helper.absolutePos(new BlockPos(2, 2, 2));
        // One coal block one step west: a single-block body nearer than any iron.
        final BlockPos coal = base.west();               // the nearest block of any body, 1 away
        final java.util.List<BlockPos> iron = new java.util.ArrayList<>();
        // A 2x2 iron face at x 2..3, y 0..1: the larger body, starting two blocks east.
        for (int x = 2; x <= 3; x++) {
            for (int y = 0; y <= 1; y++) {
                iron.add(base.offset(x, y, 0));          // the bigger body, and farther off
            }
        }
        try {
            level.setBlockAndUpdate(coal, Blocks.COAL_ORE.defaultBlockState());
            for (final BlockPos p : iron) {
                level.setBlockAndUpdate(p, Blocks.IRON_ORE.defaultBlockState());
            }

            // Two bodies are expected: the four touching iron ores are one body and the lone coal
            // another.
            final List<Delver.Body> bodies = Delver.bodies(level, base, 4);
            helper.assertTrue(bodies.size() == 2, "Survey found " + bodies.size()
                    + " bodies, not 2: " + bodies);
            helper.assertTrue(bodies.getFirst().kind() == Blocks.COAL_ORE,
                    "the first body is " + bodies.getFirst().kind()
                    + ", not the coal beside the Delver");
            // The iron block nearest base is offset(2,0,0), two blocks away.
            helper.assertTrue(bodies.get(1).nearest().equals(base.offset(2, 0, 0)),
                    "the iron's nearest block is " + bodies.get(1).nearest());

            // And the outline takes the nearer ore, not the far iron.
            final List<Long> shown = Delver.shown(bodies, base, 3);
            helper.assertTrue(shown.size() == 3, "the outline shows " + shown.size() + " blocks, not 3");
            helper.assertTrue(shown.getFirst() == coal.asLong(),
                    "the coal beside the Delver is not outlined first: " + shown);
            helper.assertFalse(shown.contains(base.offset(3, 0, 0).asLong()),
                    "the far iron is outlined before nearer ore: " + shown);
            helper.succeed();
        } finally {
            level.setBlockAndUpdate(coal, Blocks.AIR.defaultBlockState());
            for (final BlockPos p : iron) {
                level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
            }
        }
    }

    /**
     * Vein Sealing: the Delver's tunnel plugs water beside it with stone.
     */
    private static void sealing(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final BlockPos base = helper.absolutePos(new BlockPos(1, 2, 1));
        // A block of stone to mine in, with water set in it beside the tunnel's path.
        final BlockPos far = base.offset(6, 3, 3);
        // Flag 2 sends each change to clients without neighbour updates, so the stone box, x 0..6,
        // y 0..3, z 0..3 from base, fills without block reactions.
        for (final BlockPos p : BlockPos.betweenClosed(base, far)) {
            level.setBlock(p, Blocks.STONE.defaultBlockState(), 2);
        }
        // start is inside the box, one up and one south of base; the tunnel is expected to run
        // east from it.
        final BlockPos start = base.offset(0, 1, 1);
        // The water sits two blocks east and one block south of start, just beside the tunnel's
        // path.
        final BlockPos water = start.east(2).south();
        level.setBlockAndUpdate(water, Blocks.WATER.defaultBlockState());

        // The player stands one block west of start, outside the stone.
        final ServerPlayer player = delver(helper, start.west(), 0);
        try {
            helper.assertTrue(com.melnevex.core.trait.PlayerTraits.has(player,
                    com.melnevex.core.trait.PlayerTraits.VEIN_SEALING), "the Delver does not seal");

            // A yaw of -90 degrees faces positive x, east along the tunnel.
            player.setYRot(-90f);   // facing east, into the stone
            player.setYHeadRot(-90f);
            com.melnevex.core.vein.VeinMiner.set(player,
                    new com.melnevex.core.vein.VeinSettings(true,
                    com.melnevex.core.vein.VeinShape.TUNNEL, 5, 1, true));

            // The plan on its own, before the break.
            final com.melnevex.core.vein.VeinSettings settings = new com.melnevex.core.vein.VeinSettings(true,
                    com.melnevex.core.vein.VeinShape.TUNNEL, 5, 1, true);
            // The plan is computed with the west face, the side a player standing west would hit;
            // the message prints stops and canStart so a failure shows why the plan was short.
            final com.melnevex.core.vein.VeinPlan direct = com.melnevex.core.vein.VeinRules.plan(
                    player, level, start, level.getBlockState(start), Direction.WEST, settings);
            helper.assertTrue(direct.count() >= 8, "the Delver's tunnel plans " + direct.count()
                    + " blocks, stops " + direct.stops() + ", can start "
                    + com.melnevex.core.vein.VeinRules.canStart(player, level, start,
                    level.getBlockState(start), settings));

            // Breaking start with Vein Miner set to TUNNEL is what triggers the tunnel and the
            // sealing.
            player.gameMode.destroyBlock(start);

            // Twenty ticks give the tunnel and the plug time to finish before the checks.
            helper.runAfterDelay(20, () -> {
                try {
                    // The first five blocks east of start, start included, must be air.
                    for (int i = 0; i < 5; i++) {
                        helper.assertTrue(level.getBlockState(start.east(i)).isAir(),
                                "the tunnel stopped before block " + i);
                    }
                    final BlockState plug = level.getBlockState(water);
                    helper.assertTrue(plug.is(Blocks.STONE), "the water beside the tunnel is "
                            + plug + ", not plugged with stone");
                    helper.succeed();
                } finally {
                    // Cleanup reaches two blocks further west and one block further north and
                    // south than the stone box, so blocks set just outside it are cleared too.
                    for (final BlockPos p : BlockPos.betweenClosed(base.offset(-2, 0, -1),
                            far.offset(0, 0, 1))) {
                        level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
                    }
                    clearItems(level, base);
                    leave(helper, player);
                }
            });
        } catch (final RuntimeException | Error e) {
            leave(helper, player);
            throw e;
        }
    }

    /** The resistant-and-sensitive pair: half the bad air, and Deep-born's heat tolerance. */
    private static void pitSense(final GameTestHelper helper) {
        final BlockPos base = helper.absolutePos(new BlockPos(1, 2, 1));
        final ServerPlayer delver = delver(helper, base, 0);
        try {
            // 1.0 is passed as the fallback value; the Delver must report 0.5.
            final double uptake = com.melnevex.core.trait.PlayerTraits.value(delver,
                    com.melnevex.core.trait.PlayerTraits.BAD_AIR_UPTAKE, 1.0);
            // Doubles are compared within 1e-9 rather than with ==.
            helper.assertTrue(Math.abs(uptake - 0.5) < 1.0e-9, "the Delver takes up " + uptake
                    + " of bad air, not half");
            helper.assertTrue(com.melnevex.core.trait.PlayerTraits.value(delver,
                    com.melnevex.core.trait.PlayerTraits.HEAT_TOLERANCE, 0) >= 6,
                    "Deep-born's heat is gone");
            helper.succeed();
        } finally {
            leave(helper, delver);
        }
    }

    // --- Scaffolding ---

    private static ServerPlayer delver(final GameTestHelper helper, final BlockPos feet,
            final int miningLevel) {
        final var server = helper.getLevel().getServer();
        // A random four-digit hex suffix gives each test's player its own name, and
        // UUID.randomUUID its own id.
        final String name = "delver" + Integer.toHexString(
                java.util.concurrent.ThreadLocalRandom.current().nextInt(0x1000, 0xffff));
        final CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), name), false);
        final ServerPlayer player = new ServerPlayer(server, helper.getLevel(),
                cookie.gameProfile(), cookie.clientInformation());
        // The Connection is bound to an in-memory Netty channel so placeNewPlayer can run with no
        // socket.
        final Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        // The replacement listener's send drops every packet, so nothing is written for this
        // player.
        player.connection = new ServerGamePacketListenerImpl(server, connection, player, cookie) {
            @Override
            public void send(final net.minecraft.network.protocol.Packet<?> packet) {
            }
        };
        player.setGameMode(GameType.SURVIVAL);
        player.snapTo(Vec3.atBottomCenterOf(feet), -90f, 0f);
        // Every technique in this class needs a pick, and survival starts empty-handed.
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                new net.minecraft.world.item.ItemStack(Items.IRON_PICKAXE));

        // A woken goat that chose Delver long enough ago; Mining set to what the test needs.
        final long now = helper.getLevel().getGameTime();
        // The Calling is dated 24,001 ticks back, one past the 24,000-tick span Calling.set uses
        // for retraining, and its ready time is 0, as for a first choice.
        SpeciesData.set(player, SpeciesState.NEW
                .withSpecies(Species.GOAT, 0, Omen.UNMARKED, false, now)
                .withSpec(Specialization.DELVER, now - 24000L - 1L, 0L));
        // Adventure level 12 clears the level-10 gate Calling applies; the stat array is all
        // zeros.
        player.setData(AdventureData.PROFILE, new AdventureProfile(
                AdventureLevels.totalForLevel(12), new int[AdventureStat.COUNT]));
        // Mining is set through its total for the requested level, so 0 and 50 both produce a
        // matching skill state.
        player.setData(RpgData.RPG, RpgState.NEW
                .plusSkill(Skill.MINING, Skill.totalForLevel(miningLevel)));
        // Stats are applied after the species, Calling and Mining level are all set, so the
        // Delver's traits take effect at once.
        SpeciesStats.apply(player);
        return player;
    }

    private static int count(final ServerLevel level, final BlockPos near, final Item item) {
        int n = 0;
        // new AABB(near).inflate(4.0) covers the block at near plus four blocks on every side, a
        // 9x9x9 box, and stack sizes are summed, not entities.
        for (final ItemEntity e : level.getEntitiesOfClass(ItemEntity.class,
                new AABB(near).inflate(4.0))) {
            if (e.getItem().is(item)) {
                n += e.getItem().getCount();
            }
        }
        return n;
    }

    private static void clearItems(final ServerLevel level, final BlockPos near) {
        for (final ItemEntity e : level.getEntitiesOfClass(ItemEntity.class,
                new AABB(near).inflate(4.0))) {
            // discard removes the entity outright, so no drop is left to count in a later check.
            e.discard();
        }
    }

    private static void leave(final GameTestHelper helper, final ServerPlayer player) {
        final var server = helper.getLevel().getServer();
        // Removal happens only while the player list still holds this exact player, so a second
        // call for a player already removed does nothing.
        if (server.getPlayerList().getPlayer(player.getUUID()) == player) {
            server.getPlayerList().remove(player);
        }
    }
}
