/*
 * Registers two familiar game tests with the NeoForge test framework and defines what each one
 * checks. CASES is the single source for both event handlers: registerFunctions turns each entry
 * into a test function, and registerTests registers a test that points back to that function under
 * the same identifier. Every test shares one environment with time stopped and runs on the
 * creature_pen structure with a 200-tick limit. Each test builds its pen, places a caster through
 * SummonTesting and summons a familiar. It then runs a GameTestHelper sequence that polls until a
 * condition holds, makes its final checks and then succeeds.
 */
package com.melnevex.adventure.creature.mob;

import com.melnevex.adventure.creature.Creatures;
import com.melnevex.core.bond.SummonTesting;
import com.melnevex.core.bond.Summons;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRuleMap;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Game tests for summoned familiars. Each test builds its own fenced stone pen in
 * {@link #pen(GameTestHelper)} and runs with time stopped.
 */
@EventBusSubscriber(modid = "melnevex_adventure")
public final class FamiliarGameTests {

    private static final Identifier PEN = id("creature_pen");
    /**
     * Both handlers iterate this map, so a new entry is registered as a function and as a test.
     * The LinkedHashMap keeps insertion order for both passes.
     */
    private static final Map<String, Consumer<GameTestHelper>> CASES = new LinkedHashMap<>();

    static {
        CASES.put("familiar_lampwisp_lights_and_clears",
                (Consumer<GameTestHelper>) FamiliarGameTests::lampwispLights);
        CASES.put("familiar_tallymite_gathers_for_its_caster",
                (Consumer<GameTestHelper>) FamiliarGameTests::tallymiteGathers);
    }

    private FamiliarGameTests() {
    }

    @SubscribeEvent
    public static void registerFunctions(RegisterEvent event) {
        // The key registered here must equal the ResourceKey built in registerTests, or the test
        // will not find its function. Both are made from id(name).
        event.register(Registries.TEST_FUNCTION,
                helper -> CASES.forEach((name, test) -> helper.register(id(name), test)));
    }

    @SubscribeEvent
    public static void registerTests(RegisterGameTestsEvent event) {
        // The environment is registered once and its holder is shared by every test, so every test
        // runs with ADVANCE_TIME off.
        Holder<TestEnvironmentDefinition<?>> stopped = event.registerEnvironment(id("familiar_still"),
                (TestEnvironmentDefinition<?>) new TestEnvironmentDefinition.SetGameRules(
                        new GameRuleMap.Builder().set(GameRules.ADVANCE_TIME, false).build()));
        // Reading TestData's fields in order: the shared environment, the PEN structure, 200 max
        // ticks, 0 setup ticks, a required test, and no rotation.
        CASES.forEach((name, test) -> event.registerTest(id(name),
                new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData<>(stopped, PEN, 200, 0, true, Rotation.NONE))));
    }

    private static void lampwispLights(GameTestHelper helper) {
        pen(helper);
        // Relative (5.5, 1, 5.5) is the centre of block (5, 1, 5), the middle of the 11x11 pen and
        // standing on its floor.
        ServerPlayer caster = SummonTesting.caster(helper, "wisp", new Vec3(5.5, 1, 5.5));
        Mob wisp = SummonTesting.summon(helper, caster, Creatures.LAMPWISP.type(),
                new BlockPos(3, 2, 3), Summons.Terms.lasting(0).returning());

        // A one-element array lets the polling step store the light's position and the next step
        // read it.
        BlockPos[] light = new BlockPos[1];
        helper.startSequence()
                .thenWaitUntil(() -> {
                    // thenWaitUntil reruns this each tick until it stops throwing. A failed
                    // assertTrue therefore means "not yet" until the tick limit runs out.
                    light[0] = lightNear(helper, wisp);
                    helper.assertTrue(light[0] != null, "the Lampwisp lit nothing");
                })
                .thenExecute(() -> {
                    BlockState state = helper.getLevel().getBlockState(light[0]);
                    // LightBlock.LEVEL runs from 0 to 15, and this accepts 6 or brighter.
                    helper.assertTrue(state.getValue(LightBlock.LEVEL) >= 6,
                            "the Lampwisp's light is too dim: " + state);

                    // Recalled, the light is taken back up with it.
                    Summons.dismiss(wisp);
                    // The block is checked in the same tick as dismiss, so the light must be
                    // removed as part of the dismissal itself.
                    helper.assertTrue(!helper.getLevel().getBlockState(light[0]).is(Blocks.LIGHT),
                            "the Lampwisp left its light behind");
                    SummonTesting.leave(helper, caster);
                })
                .thenSucceed();
    }

    private static void tallymiteGathers(GameTestHelper helper) {
        pen(helper);
        ServerPlayer caster = SummonTesting.caster(helper, "tally", new Vec3(5.5, 1, 5.5));

        // The cast lets where() read carried() and the mite's navigation in the failure message.
        Tallymite mite = (Tallymite) SummonTesting.summon(helper, caster, Creatures.TALLYMITE.type(),
                new BlockPos(4, 1, 5), Summons.Terms.lasting(0).returning());

        // Loose wheat the Tallymite should bring to its caster.
        ItemEntity drop = new ItemEntity(helper.getLevel(), helper.absoluteVec(new Vec3(8.5, 1, 8.5)).x,
                helper.absoluteVec(new Vec3(8.5, 1, 8.5)).y, helper.absoluteVec(new Vec3(8.5, 1, 8.5)).z,
                new ItemStack(Items.WHEAT, 3));
        // Without this call the item would carry the default pickup delay, and a quick pickup
        // could be blocked for reasons unrelated to the familiar.
        drop.setNoPickUpDelay();
        helper.getLevel().addFreshEntity(drop);

        // A stack the caster threw is not to be fetched.
        ItemEntity thrown = new ItemEntity(helper.getLevel(), helper.absoluteVec(new Vec3(2.5, 1, 8.5)).x,
                helper.absoluteVec(new Vec3(2.5, 1, 8.5)).y, helper.absoluteVec(new Vec3(2.5, 1, 8.5)).z,
                new ItemStack(Items.FLINT));
        thrown.setNoPickUpDelay();
        // The flint is marked as thrown by the caster, which is the case the Tallymite must skip.
        thrown.setThrower(caster);
        helper.getLevel().addFreshEntity(thrown);

        // A drop held for someone else is to be left alone.
        var heldAt = helper.absoluteVec(new Vec3(8.5, 1, 2.5));
        ItemEntity held = new ItemEntity(helper.getLevel(), heldAt.x, heldAt.y, heldAt.z,
                new ItemStack(Items.FEATHER));
        held.setNoPickUpDelay();
        // A random UUID reserves the feather for an entity that is not in the test.
        held.setTarget(UUID.randomUUID());
        helper.getLevel().addFreshEntity(held);

        // Whatever the first assertion ends the test on must not outlive it into the next.
        helper.runBeforeTestEnd(() -> {
            SummonTesting.leave(helper, caster);
            thrown.discard();
            held.discard();
        });

        helper.startSequence()
                .thenWaitUntil(() -> {
                    // The count must be exactly 3, the size of the dropped stack. fail throws, so
                    // the wait keeps retrying, and on timeout the last message, with where()'s
                    // positions, is reported.
                    int wheat = caster.getInventory().countItem(Items.WHEAT);
                    if (wheat != 3) {
                        helper.fail("the Tallymite did not bring the wheat (" + wheat
                                + " in the pack): " + where(helper, mite, drop));
                    }
                })
                .thenExecute(() -> {
                    // The finally block runs the cleanup even when an assertion throws. The same
                    // cleanup is also registered with runBeforeTestEnd.
                    try {
                        // Each check needs the item both still in the world and absent from the
                        // caster's inventory.
                        helper.assertTrue(thrown.isAlive() && caster.getInventory().countItem(Items.FLINT) == 0,
                                "the Tallymite took what its caster threw");
                        helper.assertTrue(held.isAlive() && caster.getInventory().countItem(Items.FEATHER) == 0,
                                "the Tallymite took a drop held for someone else");
                    } finally {
                        SummonTesting.leave(helper, caster);
                        thrown.discard();
                        held.discard();
                    }
                })
                .thenSucceed();
    }

    /** Where the mite and the wheat are, and how far apart, for the failure message. */
    private static String where(GameTestHelper helper, Tallymite mite, ItemEntity drop) {
        // relativeVec converts to structure-relative coordinates, so the message matches the
        // positions used to set up the test.
        var at = helper.relativeVec(mite.position());
        var wheat = helper.relativeVec(drop.position());
        // Locale.ROOT keeps a dot as the decimal mark whatever the server locale is. The final 1.5
        // is a literal printed as-is.
        return String.format(Locale.ROOT,
                "the Tallymite last stood at (%.2f, %.2f, %.2f) carrying %s, its path %s; "
                        + "the wheat %s (%.2f, %.2f, %.2f), %.2f blocks from it (it takes at %.1f)",
                at.x, at.y, at.z, mite.carried(),
                mite.getNavigation().isDone() ? "done" : "not done",
                drop.isAlive() ? "lies at" : "is gone from",
                wheat.x, wheat.y, wheat.z,
                mite.distanceTo(drop), 1.5);
    }

    /**
     * Scans the 5x5x5 cube around the wisp's block, 125 positions, and returns the first light
     * block found, or null when there is none.
     */
    private static BlockPos lightNear(GameTestHelper helper, Mob wisp) {
        for (BlockPos p : BlockPos.betweenClosed(wisp.blockPosition().offset(-2, -2, -2),
                wisp.blockPosition().offset(2, 2, 2))) {
            if (helper.getLevel().getBlockState(p).is(Blocks.LIGHT)) {
                // betweenClosed reuses one mutable position, so it is copied before being
                // returned.
                return p.immutable();
            }
        }
        return null;
    }

    // An 11x11 stone floor, fenced two high around its edge.
    private static void pen(GameTestHelper helper) {
        // Stone covers all 121 cells at y 0. A cell with x or z equal to 0 or 10 is on the border,
        // which gives 40 cells with corners counted once, and each of these gets fences at y 1 and
        // y 2.
        for (int x = 0; x < 11; x++) {
            for (int z = 0; z < 11; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
                if (x == 0 || z == 0 || x == 10 || z == 10) {
                    helper.setBlock(x, 1, z, Blocks.OAK_FENCE);
                    helper.setBlock(x, 2, z, Blocks.OAK_FENCE);
                }
            }
        }
    }

    /**
     * Every identifier uses the melnevex_adventure namespace, the same as the modid on the event
     * subscriber.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
    }
}
