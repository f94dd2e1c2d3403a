/*
 * Runs three server game tests of the first-time tier moments that TierFirsts detects. Each test
 * function is queued in a deferred TEST_FUNCTION registry when the class loads. install attaches
 * that registry to the mod bus and listens for RegisterGameTestsEvent, where every name in TESTS
 * becomes a test instance whose key matches its function. Two tests subscribe through
 * TierFirsts.listen, keep only their own player's moments and drive a furnace over timed steps.
 * The third calls TierFirsts.firstLight directly while it toggles the announcement rule.
 */
package com.melnevex.tech.tier;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.machine.furnace.ElectricFurnaceBlockEntity;
import com.melnevex.tech.machine.furnace.FactoryContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Game tests for reaching an age first: the moment, the stamp on the machine,
 * the announcement, and the stamp following the machine when it is broken and
 * placed again.
 */
public final class TierFirstsGameTests {

    /**
     * The vanilla empty structure; each test builds its own blocks with setBlock.
     */
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_tech");

    /**
     * Positions are relative to the test origin, one block up, because place() lays a stone floor
     * beneath each of them.
     */
    private static final BlockPos FIRST = new BlockPos(1, 1, 1);
    private static final BlockPos SECOND = new BlockPos(3, 1, 1);
    private static final BlockPos AGAIN = new BlockPos(1, 1, 3);

    /** Ticks between the checks of a sequence. */
    private static final int WAIT = 20;

    /**
     * This is the single list of test names. The static block binds functions by index, and
     * register() builds one instance per entry under the same id, so reordering the list means
     * reordering those three calls too.
     */
    private static final List<String> TESTS = List.of(
            "tier_first_light_stamps_and_announces",
            "tier_first_waits_for_the_rebuild",
            "tier_first_announcement_follows_the_rule");

    static {
        FUNCTIONS.register(TESTS.get(0), () -> TierFirstsGameTests::firstLightStampsAndAnnounces);
        FUNCTIONS.register(TESTS.get(1), () -> TierFirstsGameTests::waitsForTheRebuild);
        FUNCTIONS.register(TESTS.get(2), () -> TierFirstsGameTests::announcementFollowsTheRule);
    }

    private TierFirstsGameTests() {
    }

    /**
     * Must be called with the mod bus while the mod is constructed, as TierContent does, so the
     * function registry is attached before the registries are filled.
     */
    static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(TierFirstsGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        // One shared environment: an empty AllOf, which prepares nothing before the tests run.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("tier_firsts"), new TestEnvironmentDefinition.AllOf());
        for (String name : TESTS) {
            // Each test gets a 300-tick limit, no setup ticks, is required to pass and is not
            // rotated. The sequences below need only 60 ticks.
            TestData<Holder<TestEnvironmentDefinition<?>>> data = new TestData<>(
                    environment, EMPTY_STRUCTURE, 300, 0, true, Rotation.NONE);
            event.registerTest(id(name), new FunctionGameTestInstance(
                    ResourceKey.create(Registries.TEST_FUNCTION, id(name)), data));
        }
    }

    /**
     * One player, two Steam Age furnaces. The first furnace runs and firsts and
     * stamps and announces; the second runs and does neither; the stamped one
     * is broken down, drops carrying the mark, and placed again carries it on.
     */
    private static void firstLightStampsAndAnnounces(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = helper.makeMockServerPlayer(GameType.SURVIVAL);
        UUID id = player.getUUID();
        List<TierFirsts.Reached> seen = new ArrayList<>();
        // The listener is global and can hear other players' moments, so it keeps only this mock
        // player's; stop removes it after the last check.
        Runnable stop = TierFirsts.listen(r -> {
            if (r.moment().player().equals(id)) {
                seen.add(r);
            }
        });

        // place() returns the BlockItem result, which consumes the action only when the furnace
        // block was actually set.
        helper.assertTrue(place(helper, player, furnaceItem(Tier.T2), FIRST).consumesAction(),
                "the furnace was not placed");
        // A fresh T2 furnace for a player without the T2 first light must be watched. The message
        // adds the block and the ledger state, to tell a failed placement apart from a ledger that
        // already holds the first.
        helper.assertTrue(TierFirsts.watching(level, helper.absolutePos(FIRST)),
                "a placed T2 furnace is not watched; the block there is " + helper.getBlockState(FIRST)
                        + ", the ledger has T2: "
                        + ledger(helper).has(id, Tier.T2, FirstsLedger.Beat.FIRST_LIGHT));
        ElectricFurnaceBlockEntity first = helper.getBlockEntity(FIRST, ElectricFurnaceBlockEntity.class);
        // Eight raw iron give the furnace work, so that power alone decides when it starts
        // running.
        first.slots().setStack(0, new ItemStack(Items.RAW_IRON, 8));

        // Each step runs WAIT ticks after the previous one, so the checks fall at 20, 40 and 60
        // ticks.
        helper.startSequence()
                .thenExecuteAfter(WAIT, () -> {
                    helper.assertTrue(seen.isEmpty(), "an unpowered furnace reached the Steam Age");
                    // Placing alone must not reach the age.
                    helper.assertFalse(ledger(helper).has(id, Tier.T2, FirstsLedger.Beat.FIRST_LIGHT),
                            "reached on placing, not on power");
                    // Power it.
                    first.power().setStoredMillijoules(first.power().capacityMillijoules());
                })
                .thenExecuteAfter(WAIT, () -> {
                    // Exactly one moment is expected after a full WAIT with power; a second one
                    // would mean the watch was not dropped after it fired.
                    helper.assertValueEqual(seen.size(), 1, "moments for this player");
                    TierFirsts.Reached reached = seen.getFirst();
                    helper.assertTrue(reached.moment().tier() == Tier.T2
                                    && reached.moment().beat() == FirstsLedger.Beat.FIRST_LIGHT,
                            "the moment is not the Steam Age's first light: " + reached.moment());
                    helper.assertTrue(ledger(helper).has(id, Tier.T2, FirstsLedger.Beat.FIRST_LIGHT),
                            "the first is not in the ledger");
                    // Reached once: the machine stops being watched.
                    helper.assertFalse(TierFirsts.watching(level, helper.absolutePos(FIRST)),
                            "still watched after first light");
                    // The moment stamps the machine.
                    helper.assertTrue(reached.stamped(), "the machine was not stamped");
                    // The stamp is read from the block at FIRST rather than from the Reached
                    // record, to prove that it landed on the machine.
                    FirstStamps stamps = TierFirsts.stampsAt(level, helper.absolutePos(FIRST));
                    helper.assertValueEqual(stamps.stamps().size(), 1, "stamps on the first furnace");
                    FirstStamps.Stamp stamp = stamps.stamps().getFirst();
                    helper.assertTrue(stamp.tier() == Tier.T2 && stamp.maker().equals(reached.moment().maker()),
                            "the stamp is wrong: " + stamp);
                    // Announced, with the rule on.
                    helper.assertTrue(reached.announcement() != null, "no announcement with the rule on");
                    helper.assertTrue(mentions(reached.announcement(), reached.moment().maker()),
                            "the announcement does not name the company: " + reached.announcement().getString());
                    // And kept for the player who was not there.
                    helper.assertTrue(ledger(helper).takeUnseen(id).size() == 1,
                            "the toast was not kept for the absent player");
                    // A second T2 furnace for the same player is not watched.
                    helper.assertTrue(place(helper, player, furnaceItem(Tier.T2), SECOND).consumesAction(),
                            "the second furnace was not placed");
                    helper.assertFalse(TierFirsts.watching(level, helper.absolutePos(SECOND)),
                            "a second T2 furnace is watched");
                    // The second furnace is loaded and powered exactly like the first, so that if
                    // it were wrongly watched, the next step would see a second moment.
                    ElectricFurnaceBlockEntity second = helper.getBlockEntity(SECOND, ElectricFurnaceBlockEntity.class);
                    second.slots().setStack(0, new ItemStack(Items.RAW_IRON, 8));
                    second.power().setStoredMillijoules(second.power().capacityMillijoules());
                })
                .thenExecuteAfter(WAIT, () -> {
                    // Same age, same player: no moment, no stamp, no announcement.
                    helper.assertValueEqual(seen.size(), 1, "moments after the second furnace ran");
                    helper.assertTrue(TierFirsts.stampsAt(level, helper.absolutePos(SECOND)).isEmpty(),
                            "the second furnace was stamped");
                    // A direct firstLight call for the same player and age must also come back
                    // empty, not only the watched path.
                    helper.assertTrue(TierFirsts.firstLight(level, helper.absolutePos(SECOND), id,
                            "test-mock-player").isEmpty(), "a second first light of the same age");
                    // Break the stamped furnace: the mark follows the machine.
                    level.destroyBlock(helper.absolutePos(FIRST), true);
                    // Breaking with drops spawns the furnace item near the block. The 1.5
                    // inflation covers where it lands, and the filter ignores any other dropped
                    // items.
                    List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class,
                            new AABB(helper.absolutePos(FIRST)).inflate(1.5),
                            e -> e.getItem().is(furnaceItem(Tier.T2).getItem()));
                    helper.assertValueEqual(drops.size(), 1, "dropped T2 furnaces");
                    // The stack is copied before the entities are discarded, so the stack placed
                    // again is not the one held by a removed entity.
                    ItemStack dropped = drops.getFirst().getItem().copy();
                    FirstStamps carried = dropped.getOrDefault(TierContent.FIRST_STAMPS.get(), FirstStamps.EMPTY);
                    helper.assertTrue(carried.stamps().size() == 1
                                    && carried.stamps().getFirst().tier() == Tier.T2,
                            "the drop lost its stamp: " + carried);
                    drops.forEach(Entity::discard);
                    // Place it again: the mark comes back on the machine.
                    helper.assertTrue(place(helper, player, dropped, AGAIN).consumesAction(),
                            "the stamped furnace was not placed again");
                    // Equality with the dropped stamps checks that the whole list, tier and maker
                    // included, survived the round trip.
                    helper.assertTrue(TierFirsts.stampsAt(level, helper.absolutePos(AGAIN)).equals(carried),
                            "placing it again lost the stamp");
                    stop.run();
                })
                .thenSucceed();
    }

    /**
     * Rebuilding is not running: the age is not reached until the rebuild
     * started by a kit has finished.
     */
    private static void waitsForTheRebuild(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = helper.makeMockServerPlayer(GameType.SURVIVAL);
        UUID id = player.getUUID();
        List<TierFirsts.Reached> seen = new ArrayList<>();
        Runnable stop = TierFirsts.listen(r -> {
            if (r.moment().player().equals(id)) {
                seen.add(r);
            }
        });

        // The T1 furnace is loaded and fully powered before the kit is applied. Any moment seen
        // during the rebuild would then come from running, not from reaching T2 alone.
        helper.setBlock(FIRST, FactoryContent.FURNACES.block(Tier.T1).orElseThrow().get());
        ElectricFurnaceBlockEntity before = helper.getBlockEntity(FIRST, ElectricFurnaceBlockEntity.class);
        before.slots().setStack(0, new ItemStack(Items.RAW_IRON, 8));
        before.power().setStoredMillijoules(before.power().capacityMillijoules());
        BlockPos pos = helper.absolutePos(FIRST);

        // The player carries the T1 heating coil, the part the electric furnace wears, when the T2
        // kit is applied to the top face through TierUpgrade.apply.
        player.getInventory().add(new ItemStack(
                TierContent.part(SignaturePart.HEATING_COIL, Tier.T1).orElseThrow().get()));
        TierUpgrade.Outcome used = TierUpgrade.apply(level, pos, player, Direction.UP,
                new ItemStack(TierContent.kit(Tier.T2).orElseThrow().get()));
        helper.assertTrue(used.upgraded(), "the kit was refused: " + used);
        // Upgrading to T2 must put the furnace under watch at once, while it is still rebuilding.
        helper.assertTrue(TierFirsts.watching(level, pos), "the rebuilt furnace is not watched");

        helper.startSequence()
                .thenExecuteAfter(WAIT, () -> {
                    helper.assertTrue(helper.getBlockEntity(FIRST, ElectricFurnaceBlockEntity.class)
                            .rebuild().active(), "not rebuilding");
                    helper.assertTrue(seen.isEmpty(), "reached the age while rebuilding");
                })
                .thenExecuteAfter(WAIT * 2, () -> {
                    // Forty more ticks, sixty in all, give the rebuild time to finish and the
                    // furnace time to run; exactly one T2 moment must follow.
                    helper.assertValueEqual(seen.size(), 1, "moments after the rebuild");
                    helper.assertTrue(seen.getFirst().moment().tier() == Tier.T2,
                            "the moment is not Steam: " + seen.getFirst().moment());
                    helper.assertTrue(TierFirsts.stampsAt(level, pos).stamps().size() == 1,
                            "the rebuilt furnace was not stamped");
                    stop.run();
                })
                .thenSucceed();
    }

    /**
     * The rule turns the announcement off without losing anything else: the
     * first is still reached, still kept, still on the machine.
     */
    private static void announcementFollowsTheRule(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // This T3 furnace is never powered; both firsts here come from direct firstLight calls at
        // its position.
        helper.setBlock(FIRST, FactoryContent.FURNACES.block(Tier.T3).orElseThrow().get());
        BlockPos pos = helper.absolutePos(FIRST);
        // Two random UUIDs stand for two players who have not reached T3, so each call can be a
        // first.
        UUID quiet = UUID.randomUUID();
        UUID loud = UUID.randomUUID();
        // Game rules are shared by the whole server, so the current value is saved and restored in
        // finally, even when an assertion throws.
        boolean was = level.getGameRules().get(TierFirsts.ANNOUNCE);
        try {
            level.getGameRules().set(TierFirsts.ANNOUNCE, false, level.getServer());
            // With the rule off, the first is still returned and recorded; only its announcement
            // is null.
            TierFirsts.Reached off = TierFirsts.firstLight(level, pos, quiet, "quiet").orElse(null);
            helper.assertTrue(off != null, "no first with the rule off");
            helper.assertTrue(off.announcement() == null, "announced with the rule off");
            helper.assertTrue(ledger(helper).has(quiet, Tier.T3, FirstsLedger.Beat.FIRST_LIGHT),
                    "the first was not kept with the rule off");

            level.getGameRules().set(TierFirsts.ANNOUNCE, true, level.getServer());
            TierFirsts.Reached on = TierFirsts.firstLight(level, pos, loud, "loud").orElse(null);
            helper.assertTrue(on != null, "no first with the rule on");
            // The announcement must name the second player, whose name was passed as loud.
            helper.assertTrue(on.announcement() != null && mentions(on.announcement(), "loud"),
                    "not announced with the rule on");
        } finally {
            level.getGameRules().set(TierFirsts.ANNOUNCE, was, level.getServer());
        }
        // The mark lands whether or not the moment is announced.
        helper.assertValueEqual(TierFirsts.stampsAt(level, pos).stamps().size(), 2,
                "stamps from two players' firsts");
        helper.succeed();
    }

    /**
     * The ledger is reached through the server, so tests running on the same server share it; that
     * is why every check is keyed by a player UUID.
     */
    private static FirstsLedger ledger(GameTestHelper helper) {
        return TierFirstsData.of(helper.getLevel().getServer()).ledger();
    }

    private static ItemStack furnaceItem(Tier tier) {
        return new ItemStack(FactoryContent.FURNACES.item(tier).orElseThrow().get());
    }

    /**
     * Places a block item as if the player clicked the top of a fresh stone floor: the spot is
     * cleared to air, the stack goes in the main hand, and the hit lands at the centre of the
     * floor's top face.
     */
    private static InteractionResult place(GameTestHelper helper, ServerPlayer player,
                                           ItemStack stack, BlockPos at) {
        helper.setBlock(at.below(), Blocks.STONE);
        helper.setBlock(at, Blocks.AIR);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Click the top face of the floor block, in absolute coordinates.
        BlockPos floor = helper.absolutePos(at.below());
        BlockHitResult hit = new BlockHitResult(
                Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false);
        BlockPlaceContext context = new BlockPlaceContext(
                player, InteractionHand.MAIN_HAND, stack, hit);
        // Checks, before placing, that the click resolves to the cleared spot above the floor and
        // not to the floor itself.
        helper.assertTrue(context.getClickedPos().equals(helper.absolutePos(at)),
                "the click would place at " + context.getClickedPos() + ", not " + helper.absolutePos(at));
        // The cast needs a BlockItem; every stack passed here is a furnace item.
        return ((BlockItem) stack.getItem()).place(context);
    }

    /**
     * True when the rendered text contains who. Otherwise it is true when the line is a
     * translation and one of its arguments is who as a string, or a component whose text is
     * exactly who.
     */
    private static boolean mentions(Component line, String who) {
        if (line.getString().contains(who)) {
            return true;
        }
        return line.getContents() instanceof TranslatableContents t
                && Arrays.stream(t.getArgs())
                .anyMatch(a -> who.equals(a)
                        || a instanceof Component c && c.getString().equals(who));
    }

    /**
     * Tests, functions and the environment all use the mod namespace, so each test's key matches
     * its function's key.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_tech", path);
    }
}
