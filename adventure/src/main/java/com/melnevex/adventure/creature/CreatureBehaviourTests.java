/*
 * Registers game tests for the mod's creatures and runs each one as a function against live mobs
 * placed in a pen that the test builds inside the shared structure. The static block fills a
 * deferred register of test functions keyed by name. install attaches that register to the mod bus
 * and subscribes register, which then declares each named test in one of two environments with its
 * tick budget. Each test is declared under the same id its function was registered under, so the
 * two pair up. Most tests build a pen, spawn creatures, act on them, and then either assert at
 * once or poll with succeedWhen until the budget runs out.
 */
package com.melnevex.adventure.creature;

import com.melnevex.adventure.MelneVexAdventure;
import com.melnevex.adventure.creature.mob.Gazelle;
import com.melnevex.adventure.creature.mob.HoneyBadger;
import com.melnevex.adventure.creature.mob.LeopardSeal;
import com.melnevex.adventure.creature.mob.Meerkat;
import com.melnevex.adventure.creature.mob.Seabunny;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Predicate;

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
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * Game tests for the creatures themselves, run against live mobs spawned into a small pen.
 */
public final class CreatureBehaviourTests {
    /**
     * Structure every test runs in; the pen blocks themselves are placed into it by pen() at the
     * start of each test.
     */
    private static final Identifier PEN = Identifier.fromNamespaceAndPath("melnevex_adventure", "creature_pen");

    /**
     * Test functions keyed by test name in the mod's namespace; the static block adds every entry
     * when the class loads, which is before install can run, so all entries exist by the time the
     * register is attached to the bus.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_adventure");

    // Ticks the waiting meerkat gets on bare stone before the sand is uncovered.
    private static final int MEERKAT_WAIT = 100;

    // Test names and how many ticks each may run before it is given up on.
    private static final Map<String, Integer> TESTS = Map.of(
            "seabunny_bucket", 40,
            "seabunny_poisons_biters", 40,
            "honey_badger_ignores_poison", 40,
            "honey_badger_raids_hive", 1600,
            "leopard_seal_trusts_feeder", 40,
            "gazelle_herd_bolts", 200,
            "meerkats_take_cover", 200,
            "water_depth_bands", 20,
            "creature_world_nearest", 20);

    // Tests that set the game clock, kept in an environment of their own.
    private static final Map<String, Integer> NIGHT_TESTS = Map.of(
            "meerkat_burrows_at_night", 420);

    static {
        // Each name here also needs an entry in TESTS or NIGHT_TESTS, since only those maps drive
        // test registration in register.
        FUNCTIONS.register("seabunny_bucket", () -> CreatureBehaviourTests::seabunnyBucket);
        FUNCTIONS.register("seabunny_poisons_biters", () -> CreatureBehaviourTests::seabunnyPoisons);
        FUNCTIONS.register("honey_badger_ignores_poison", () -> CreatureBehaviourTests::badgerIgnoresPoison);
        FUNCTIONS.register("honey_badger_raids_hive", () -> CreatureBehaviourTests::badgerRaidsHive);
        FUNCTIONS.register("leopard_seal_trusts_feeder", () -> CreatureBehaviourTests::sealTrustsFeeder);
        FUNCTIONS.register("gazelle_herd_bolts", () -> CreatureBehaviourTests::gazelleHerdBolts);
        FUNCTIONS.register("meerkats_take_cover", () -> CreatureBehaviourTests::meerkatsTakeCover);
        FUNCTIONS.register("water_depth_bands", () -> CreatureBehaviourTests::waterDepthBands);
        FUNCTIONS.register("creature_world_nearest", () -> CreatureBehaviourTests::nearestMatchesFullScan);
        FUNCTIONS.register("meerkat_burrows_at_night", () -> CreatureBehaviourTests::meerkatBurrowsAtNight);
    }

    /**
     * Must be given the mod event bus: it puts the functions into the test function registry and
     * arranges for register to run on RegisterGameTestsEvent.
     */
    public static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(CreatureBehaviourTests::register);
    }

    /**
     * Both environments are an AllOf with no members, so neither applies any setup of its own;
     * they differ only by id.
     */
    private static void register(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("creature_behaviour"), new TestEnvironmentDefinition.AllOf());
        Holder<TestEnvironmentDefinition<?>> night = event.registerEnvironment(
                id("creature_night"), new TestEnvironmentDefinition.AllOf());
        // Map.of gives no fixed iteration order, so the order in which tests are declared can vary
        // between runs.
        TESTS.forEach((name, ticks) -> registerTest(event, environment, name, ticks));
        NIGHT_TESTS.forEach((name, ticks) -> registerTest(event, night, name, ticks));
    }

    private static void registerTest(
            RegisterGameTestsEvent event, Holder<TestEnvironmentDefinition<?>> environment,
            String name, int ticks) {
        // The function key is built from the same id as the test, which binds the test to the
        // function the static block registered under that name; ticks becomes the test's time
        // limit and the pen structure is used unrotated.
        event.registerTest(id(name), new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                new TestData<>(environment, PEN, ticks, 0, true, Rotation.NONE)));
    }

    /** A square pen with {@code floor} at y 0 and walls two high; a water pen gets stone walls and is filled with water. */
    private static void pen(GameTestHelper helper, int size, Block floor, boolean water) {
        // For size 5, the floor covers x and z 0..4; cells at 0 or 4 on either axis get walls at y
        // 1 and 2, and a water pen fills the inner 3x3 at those heights, giving a pool two blocks
        // deep. A dry pen leaves the interior above the floor untouched.
        for (int x = 0; x < size; x++) {
            for (int z = 0; z < size; z++) {
                helper.setBlock(x, 0, z, floor);
                boolean edge = x == 0 || z == 0 || x == size - 1 || z == size - 1;
                for (int y = 1; y <= 2; y++) {
                    if (edge) {
                        helper.setBlock(x, y, z, water ? Blocks.STONE : Blocks.OAK_FENCE);
                    } else if (water) {
                        helper.setBlock(x, y, z, Blocks.WATER);
                    }
                }
            }
        }
    }

    /**
     * A survival mock player, so items used on a mob are consumed from the hand, which the seal
     * test relies on when it checks that the cod is gone.
     */
    private static Player holding(GameTestHelper helper, ItemStack stack) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return player;
    }

    private static void seabunnyBucket(GameTestHelper helper) {
        pen(helper, 5, Blocks.STONE, true);
        Seabunny bunny = helper.spawn(Creatures.SEABUNNY.type(), new BlockPos(2, 1, 2));
        Player player = holding(helper, new ItemStack(Items.WATER_BUCKET));
        // The player's right-click on the entity, so the result can be checked in the same tick.
        player.interactOn(bunny, InteractionHand.MAIN_HAND, Vec3.ZERO);
        // Both outcomes of scooping are checked: the held bucket turned into the mod's item, and
        // the mob was removed from the world.
        helper.assertTrue(
                player.getMainHandItem().is(CreatureItems.SEABUNNY_BUCKET.get()),
                "the water bucket did not become a Bucket of Seabunny");
        helper.assertTrue(bunny.isRemoved(), "the Seabunny stayed in the water after it was scooped up");
        helper.succeed();
    }

    private static void seabunnyPoisons(GameTestHelper helper) {
        pen(helper, 5, Blocks.STONE, true);
        Seabunny bunny = helper.spawn(Creatures.SEABUNNY.type(), new BlockPos(2, 1, 2));
        Player player = holding(helper, ItemStack.EMPTY);
        // Damage is dealt straight through a player-attack source without the player swinging; the
        // assertion follows in the same tick, so the poison is expected to land on the attacker
        // during this call.
        bunny.hurtServer(helper.getLevel(), helper.getLevel().damageSources().playerAttack(player), 1.0F);
        helper.assertTrue(player.hasEffect(MobEffects.POISON), "striking a Seabunny did not poison the attacker");
        helper.succeed();
    }

    private static void badgerIgnoresPoison(GameTestHelper helper) {
        pen(helper, 5, Blocks.GRASS_BLOCK, false);
        HoneyBadger badger = helper.spawn(Creatures.HONEY_BADGER.type(), new BlockPos(2, 1, 2));
        // The check comes right after addEffect with no ticks between, so the badger is expected
        // to refuse the effect when it is added rather than shed it later.
        badger.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
        helper.assertTrue(!badger.hasEffect(MobEffects.POISON), "poison took on a honey badger");
        helper.succeed();
    }

    private static void badgerRaidsHive(GameTestHelper helper) {
        pen(helper, 7, Blocks.GRASS_BLOCK, false);
        // Badger and hive sit on the same row three blocks apart inside a 7-wide pen; honey level
        // 5 is the full level for a vanilla hive.
        BlockPos hive = new BlockPos(5, 1, 3);
        helper.setBlock(hive, Blocks.BEEHIVE.defaultBlockState().setValue(BeehiveBlock.HONEY_LEVEL, 5));
        HoneyBadger badger = helper.spawn(Creatures.HONEY_BADGER.type(), new BlockPos(2, 1, 3));
        // Polled each tick until the hive's honey level reads 0, for up to 1600 ticks; the message
        // records the badger's position, action and life, and the hive's absolute position, to
        // show why a raid never happened.
        helper.succeedWhen(() -> helper.assertTrue(
                helper.getBlockState(hive).getValue(BeehiveBlock.HONEY_LEVEL) == 0,
                "the hive is still full (badger at " + badger.blockPosition()
                        + ", hive at " + helper.absolutePos(hive)
                        + ", action " + badger.action() + ", alive " + badger.isAlive() + ")"));
    }

    private static void sealTrustsFeeder(GameTestHelper helper) {
        pen(helper, 5, Blocks.STONE, true);
        LeopardSeal seal = helper.spawn(Creatures.LEOPARD_SEAL.type(), new BlockPos(2, 1, 2));
        Player player = holding(helper, new ItemStack(Items.COD));
        // Trust is checked before feeding so that a seal which trusts everyone cannot pass.
        helper.assertTrue(!seal.trusts(player), "a stranger was trusted before feeding it");
        player.interactOn(seal, InteractionHand.MAIN_HAND, Vec3.ZERO);
        helper.assertTrue(seal.trusts(player), "feeding it a cod did not make it trust the feeder");
        // The stack held a single cod, so one feed in survival leaves the hand empty.
        helper.assertTrue(player.getMainHandItem().isEmpty(), "the cod was not eaten");
        helper.succeed();
    }

    private static void gazelleHerdBolts(GameTestHelper helper) {
        pen(helper, 9, Blocks.GRASS_BLOCK, false);
        // The adult and the fawn stand side by side in one corner of a 9-wide pen; the creeper
        // starts at 6,1,6, about 5.7 blocks horizontally from the adult at 2,1,2.
        Gazelle adult = helper.spawn(Creatures.GAZELLE.type(), new BlockPos(2, 1, 2));
        Gazelle fawn = helper.spawn(Creatures.GAZELLE.type(), new BlockPos(3, 1, 2));
        fawn.setBaby(true);
        Creeper creeper = helper.spawn(EntityTypes.CREEPER, new BlockPos(6, 1, 6));
        // Retried each tick until both hold: the adult is alarmed and the fawn is resting. The
        // failure text gathers distance, line of sight, the threat check and daylight to narrow
        // down which condition failed.
        helper.succeedWhen(() -> {
            helper.assertTrue(adult.isAlarmed(),
                    "the gazelle did not notice the creeper (creeper alive " + creeper.isAlive()
                            + ", " + String.format("%.1f", adult.distanceTo(creeper)) + " blocks, in sight "
                            + adult.hasLineOfSight(creeper) + ", a threat "
                            + CreatureWorld.threatens(adult, creeper) + ", day "
                            + helper.getLevel().isBrightOutside() + ")");
            helper.assertTrue(fawn.action() == CreatureAction.REST, "the fawn did not drop down to hide");
        });
    }

    private static void meerkatsTakeCover(GameTestHelper helper) {
        pen(helper, 9, Blocks.SAND, false);
        // Three meerkats in an L on a sand floor, kept in a list so the checks can stream over
        // them.
        List<Meerkat> mob = List.of(
                helper.spawn(Creatures.MEERKAT.type(), new BlockPos(2, 1, 2)),
                helper.spawn(Creatures.MEERKAT.type(), new BlockPos(3, 1, 2)),
                helper.spawn(Creatures.MEERKAT.type(), new BlockPos(2, 1, 3)));
        Creeper creeper = helper.spawn(EntityTypes.CREEPER, new BlockPos(6, 1, 6));
        // Passes once at least one meerkat is alarmed and every meerkat is in HIDE; the second
        // message lists each one's action, alarm state, whether it is on the ground, and the block
        // beneath it.
        helper.succeedWhen(() -> {
            helper.assertTrue(mob.stream().anyMatch(Meerkat::isAlarmed),
                    "no meerkat raised the alarm (creeper alive " + creeper.isAlive()
                            + ", actions "
                            + mob.stream().map(Meerkat::action).toList()
                            + ", day " + helper.getLevel().isBrightOutside() + ")");
            helper.assertTrue(mob.stream().allMatch(m -> m.action() == CreatureAction.HIDE),
                    "not every meerkat went down its burrow: " + mob.stream()
                            .map(m -> m.action() + (m.isAlarmed() ? " alarmed" : " calm")
                                    + (m.onGround() ? " on " : " off ")
                                    + m.level().getBlockState(m.blockPosition().below()).getBlock())
                            .toList());
        });
    }

    /**
     * At night a meerkat on bare stone rests between burrow searches instead of searching every pass,
     * and once sand is uncovered both it and a newcomer get under within their budgets.
     */
    private static void meerkatBurrowsAtNight(GameTestHelper helper) {
        // A sand strip along one side, roofed over with stone until the first check.
        pen(helper, 9, Blocks.STONE, false);
        // The strip covers x 6..7 and z 1..7, inside the fence of the 9-wide pen; sand at y 1 sits
        // on the stone floor, and the stone at y 2 covers it until the roof is removed.
        for (int z = 1; z <= 7; z++) {
            for (int x = 6; x <= 7; x++) {
                helper.setBlock(x, 1, z, Blocks.SAND);
                helper.setBlock(x, 2, z, Blocks.STONE);
            }
        }
        // Starts two blocks from the strip, on stone, with no reachable sand while the roof is in
        // place.
        Meerkat waiting = helper.spawn(Creatures.MEERKAT.type(), new BlockPos(4, 1, 4));
        // Set the clock to midnight of the current day; at the end it is put back to where it would
        // have been had the test not touched it.
        long before = helper.getLevel().getDefaultClockTime();
        // The test tick at the moment the clock is changed, so the restore in morning can add the
        // ticks spent in the test.
        long start = helper.getTick();
        // Example: before 30000 gives 30000 - 6000 + 18000 = 42000, that is, 18000 ticks into the
        // same day.
        helper.setTime(before - before % 24000L + 18000L);
        // Continuing the example, if the test ends 350 ticks after start, the clock is set to
        // 30350.
        Runnable morning = () -> helper.setTime(before + helper.getTick() - start);
        // Registered so that the clock is restored when the test ends, whether it passes or fails;
        // a passing run also calls it itself before finishing.
        helper.runBeforeTestEnd(morning);
        // One-element arrays let the lambdas below write these values, because lambdas can only
        // capture effectively final locals; -1 means not yet recorded.
        Meerkat[] newcomer = new Meerkat[1];
        long[] uncovered = {-1L};
        long[] newcomerDown = {-1L};
        long[] waitingDown = {-1L};
        // After MEERKAT_WAIT ticks: check how the waiting meerkat behaved on bare stone, then
        // remove the roof, spawn the newcomer and record that tick.
        helper.runAfterDelay(MEERKAT_WAIT, () -> {
            int searches = waiting.burrowSearches();
            MelneVexAdventure.LOGGER.info(
                    "meerkat_burrows_at_night: {} burrow searches in {} ticks on bare stone at night"
                            + " (one every pass: {})", searches, MEERKAT_WAIT, 50);
            // At most 10 searches in 100 ticks; the logged figure is shown for comparison.
            helper.assertTrue(searches <= 10,
                    "a meerkat on bare stone searched " + searches + " times in "
                            + MEERKAT_WAIT + " ticks; it should rest between misses");
            helper.assertTrue(waiting.action() != CreatureAction.HIDE, "a meerkat went down on bare stone");

            // Removing the stone roof exposes the sand strip.
            for (int z = 1; z <= 7; z++) {
                for (int x = 6; x <= 7; x++) {
                    helper.setBlock(x, 2, z, Blocks.AIR);
                }
            }
            // newcomer is set before uncovered in the same callback, so the per-tick hook, which
            // returns while uncovered is negative, never reads a null newcomer.
            newcomer[0] = helper.spawn(Creatures.MEERKAT.type(), new BlockPos(3, 1, 4));
            uncovered[0] = helper.getTick();
        });
        // Stores the first tick at which each meerkat is in HIDE, so the budgets measure time to
        // first getting under even if its action changes afterwards.
        helper.onEachTick(() -> {
            if (uncovered[0] < 0) {
                return;
            }
            if (newcomerDown[0] < 0 && newcomer[0].action() == CreatureAction.HIDE) {
                newcomerDown[0] = helper.getTick();
            }
            if (waitingDown[0] < 0 && waiting.action() == CreatureAction.HIDE) {
                waitingDown[0] = helper.getTick();
            }
        });
        // Retried each tick until both meerkats have a recorded time. A budget check that fails
        // keeps failing, because the stored ticks never change, so the test then times out with
        // that message. Example: roof removed at tick 100 and the waiting meerkat down at 350
        // gives 250, within its 300; 100 + 300 also fits inside the 420-tick limit.
        helper.succeedWhen(() -> {
            helper.assertTrue(uncovered[0] >= 0 && newcomerDown[0] >= 0 && waitingDown[0] >= 0,
                    "not every meerkat is under yet (night " + helper.getLevel().isDarkOutside()
                            + ", waiting " + waiting.action() + " at " + helper.relativePos(waiting.blockPosition())
                            + (newcomer[0] == null ? "" : ", newcomer " + newcomer[0].action() + " at "
                            + helper.relativePos(newcomer[0].blockPosition())) + ")");
            MelneVexAdventure.LOGGER.info(
                    "meerkat_burrows_at_night: newcomer under after {} ticks ({} searches), the waiting one after {} ({} searches in all)",
                    newcomerDown[0] - uncovered[0], newcomer[0].burrowSearches(),
                    waitingDown[0] - uncovered[0], waiting.burrowSearches());
            helper.assertTrue(newcomerDown[0] - uncovered[0] <= 200,
                    "the newcomer took " + (newcomerDown[0] - uncovered[0]) + " ticks to get under (budget 200)");
            helper.assertTrue(waitingDown[0] - uncovered[0] <= 300,
                    "the waiting meerkat took " + (waitingDown[0] - uncovered[0]) + " ticks to get under (budget 300)");
            morning.run();
        });
    }

    /**
     * {@link CreatureWorld#nearest}, both plain and with section skipping, finds the same block as a
     * full scan, asked from random places in boxes of several sizes.
     */
    private static void nearestMatchesFullScan(GameTestHelper helper) {
        // A fixed seed makes the jumble and the probe points the same on every run.
        RandomSource random = RandomSource.create(20260924L);
        // A random jumble of blocks, mostly air.
        Block[] jumble = {
                Blocks.AIR, Blocks.AIR, Blocks.AIR, Blocks.AIR,
                Blocks.STONE, Blocks.DIRT, Blocks.CLAY, Blocks.OAK_LEAVES, Blocks.OAK_LOG
        };
        // Fills an 11x4x11 block with picks from the table below; 4 of its 9 entries are air, so
        // about four blocks in nine end up empty.
        for (int x = 0; x < 11; x++) {
            for (int y = 0; y < 4; y++) {
                for (int z = 0; z < 11; z++) {
                    helper.setBlock(x, y, z, jumble[random.nextInt(jumble.length)]);
                }
            }
        }
        ServerLevel level = helper.getLevel();
        // Three target kinds. The jumble itself places no beehive, so within it the third kind can
        // only check that all three searches agree on finding nothing.
        List<Predicate<BlockState>> kinds = List.of(
                (Predicate<BlockState>) CreatureWorld::diggable,
                (Predicate<BlockState>) state -> state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS),
                (Predicate<BlockState>) state -> state.is(BlockTags.BEEHIVES));
        // Block above must be air; the search is given this separately from the kind predicate.
        BiPredicate<Level, BlockPos> roomAbove = (l, p) -> l.isEmptyBlock(p.above());
        // Each pair is horizontal and vertical half-extents; for example {8, 3} covers a 17x7x17
        // box around the center.
        int[][] boxes = {{8, 3}, {8, 6}, {12, 4}, {2, 1}};
        int found = 0;
        // 20 centers, 3 kinds and 4 boxes give 240 comparisons in total.
        for (int i = 0; i < 20; i++) {
            BlockPos center = helper.absolutePos(
                    new BlockPos(random.nextInt(11), random.nextInt(4), random.nextInt(11)));
            for (Predicate<BlockState> kind : kinds) {
                // The full scan and the plain search take the combined test, while the
                // section-skipping call below receives kind and roomAbove separately.
                BiPredicate<Level, BlockPos> whole = (l, p) -> kind.test(l.getBlockState(p)) && roomAbove.test(l, p);
                for (int[] box : boxes) {
                    BlockPos expected = fullScan(level, center, box[0], box[1], whole);
                    BlockPos plain = CreatureWorld.nearest(level, center, box[0], box[1], whole);
                    BlockPos skipping = CreatureWorld.nearest(level, center, box[0], box[1], kind, roomAbove);
                    // Objects.equals lets a null result from all three, meaning nothing was found,
                    // count as agreement.
                    helper.assertTrue(Objects.equals(expected, plain) && Objects.equals(expected, skipping),
                            "from " + helper.relativePos(center) + " in " + box[0] + "x" + box[1]
                                    + ": a full scan finds " + expected + ", nearest " + plain
                                    + ", with section skipping " + skipping);
                    if (expected != null) {
                        found++;
                    }
                }
            }
        }
        // Without at least one non-null result, every comparison could have been null against
        // null.
        helper.assertTrue(found > 0, "the jumble held nothing to find, so the test proves nothing");
        helper.succeed();
    }

    /** Scans the whole box and takes the match nearest by squared distance; the first one in walk order wins ties. */
    private static @Nullable BlockPos fullScan(
            Level level, BlockPos center, int h, int v, BiPredicate<Level, BlockPos> test) {
        // For h 2 and v 1, the loop below visits 5x3x5 = 75 positions.
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        // betweenClosed hands out one mutable position that is reused on each step, so a kept
        // match must be copied with immutable().
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-h, -v, -h), center.offset(h, v, h))) {
            double distance = pos.distSqr(center);
            // The cheap distance comparison runs before the block test; because it is a strict
            // less-than, an equally near match found later does not replace the first.
            if (distance < bestDistance && test.test(level, pos)) {
                best = pos.immutable();
                bestDistance = distance;
            }
        }
        return best;
    }

    /** Water depth readings in a two-deep pool, and a depth band's spawn check built on them. */
    private static void waterDepthBands(GameTestHelper helper) {
        pen(helper, 5, Blocks.STONE, true);
        // The pool is two blocks deep, at y 1 and y 2, over the stone floor at y 0.
        BlockPos top = helper.absolutePos(new BlockPos(2, 2, 2));
        BlockPos bottom = helper.absolutePos(new BlockPos(2, 1, 2));
        ServerLevel level = helper.getLevel();
        helper.assertTrue(WaterDepth.at(level, top, 64) == 1,
                "the top water block should be 1 m down, not " + WaterDepth.at(level, top, 64));
        helper.assertTrue(WaterDepth.at(level, bottom, 64) == 2,
                "the block under it should be 2 m down, not " + WaterDepth.at(level, bottom, 64));
        helper.assertTrue(WaterDepth.at(level, bottom.below(), 64) == 0, "the stone floor is not in water");
        // With a limit of 1, the 2-deep reading at the bottom still comes back as 2.
        helper.assertTrue(WaterDepth.at(level, bottom, 1) == 2, "a reading past its limit is the limit plus one");
        // A band from 2 to 40; the next two checks show that 1 is outside it and 2 is inside, so
        // the lower bound is inclusive.
        SpawnConditions deep = new SpawnConditions(Optional.of(new DepthBand(2, 40)), 0, 15);
        helper.assertTrue(!deep.allows(level, top, EntitySpawnReason.NATURAL),
                "a 2-40 m band let a spawn through 1 m down");
        helper.assertTrue(deep.allows(level, bottom, EntitySpawnReason.NATURAL),
                "a 2-40 m band refused a spawn 2 m down");
        helper.succeed();
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private CreatureBehaviourTests() {}
}
