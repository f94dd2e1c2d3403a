/*
 * Registers nine game tests for the Construct's frame and runs each one against mock server
 * players placed in the creature_pen structure. Every test builds its players through player(),
 * which sets the species, applies stats and wakes the kit. It then fits parts through
 * ConstructFrame or by using the item, and checks the results against the numbers in FrameMath.
 * Each player it made is removed in leave() whether the checks pass or fail. install() must attach
 * both the function register and the test listener to the mod bus, since each test finds its
 * function under the same id as its own name.
 */
package com.melnevex.adventure.species.frame;

import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.rpg.Skill;
import com.melnevex.adventure.spec.Specialization;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesState;
import com.melnevex.adventure.species.SpeciesStats;
import com.melnevex.adventure.species.kit.Construct;
import com.melnevex.adventure.species.waking.Omen;
import com.melnevex.core.trait.PlayerTraits;
import com.melnevex.core.vein.VeinMiner;
import com.melnevex.core.vein.VeinRules;
import com.melnevex.core.vein.VeinSettings;
import com.melnevex.core.vein.VeinShape;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Game tests for the Construct's frame: nine checks run against a mock
 * player in a live level, with real items and attributes.
 */
public final class FrameGameTests {

    /**
     * The structure every test is placed in; the player spot at (5,1,5) and the ore row at (1,2,8)
     * are positions relative to it.
     */
    private static final Identifier PEN = Identifier.fromNamespaceAndPath("melnevex_adventure", "creature_pen");

    /**
     * Holds the test bodies; the ids registered here must match the ids register() gives each
     * test, because FunctionGameTestInstance looks its function up by that key.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_adventure");

    /**
     * Test name to body. Map.of rejects a duplicate name when the class loads and gives no
     * iteration order, so nothing may depend on the order in which tests are registered.
     */
    private static final Map<String, Consumer<GameTestHelper>> TESTS = Map.of(
            "frame_fit_and_swap", FrameGameTests::fitAndSwap,
            "frame_cell_stores_and_feeds", FrameGameTests::cell,
            "frame_plating_turns_hurt", FrameGameTests::plating,
            "frame_drill_digs_as_iron", FrameGameTests::drill,
            "frame_drill_mines_a_vein", FrameGameTests::drillVein,
            "frame_drill_vein_keeps_last_point", FrameGameTests::drillVeinKeepsLastPoint,
            "frame_hull_and_coil", FrameGameTests::hullAndCoil,
            "frame_worn_out_stops", FrameGameTests::wornOut,
            "frame_service", FrameGameTests::service);

    static {
        // Runs when the class loads, before install() attaches the register to the bus; the
        // supplier hands back the same consumer each time.
        TESTS.forEach((name, test) -> FUNCTIONS.register(name, () -> test));
    }

    /**
     * Both steps are needed: a test without its registered function, or a function with no
     * declared test, never runs.
     */
    static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(FrameGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        // One environment shared by all nine tests; an AllOf with no entries adds no setup of its
        // own.
        Holder<TestEnvironmentDefinition<?>> environment =
                event.registerEnvironment(id("frame"), new TestEnvironmentDefinition.AllOf());
        // TestData gives the pen structure, a 20-tick limit, no setup ticks, a required test and
        // no rotation; the limit must stay above the 10-tick delay the vein tests wait before
        // checking.
        TESTS.keySet().forEach(name -> event.registerTest(id(name), new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                new TestData(environment, PEN, 20, 0, true, Rotation.NONE))));
    }

    /**
     * Every id here sits in the melnevex_adventure namespace, the same one FUNCTIONS registers
     * under.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
    }

    /**
     * Makes a new single stack on each call, so a test that sets damage on one part never touches
     * another.
     */
    private static ItemStack stack(FramePart part) {
        return new ItemStack(FrameItems.PARTS.get(part).get());
    }

    /**
     * Use a part the way a hand uses it: put it in the main hand and let the
     * item's own use handler act on it.
     */
    private static void use(GameTestHelper helper, ServerPlayer player, ItemStack part) {
        // The part goes in the main hand first so that, after use, the hand shows whether the part
        // was taken, swapped back or left alone.
        player.setItemInHand(InteractionHand.MAIN_HAND, part);
        // Calls the item's own use handler directly and ignores its result; the checks read the
        // frame and the hand instead.
        part.getItem().use(helper.getLevel(), player, InteractionHand.MAIN_HAND);
    }

    /**
     * Both players are removed in nested finally blocks, the Goat first, so a failed assertion
     * still removes each one.
     */
    private static void fitAndSwap(GameTestHelper helper) {
        ServerPlayer player = player(helper, Species.CONSTRUCT);
        try {
            use(helper, player, stack(FramePart.CAPACITOR_BANK));
            helper.assertTrue(ConstructFrame.fitted(player, FramePart.Slot.CORE) == FramePart.CAPACITOR_BANK,
                    "the bank was not fitted");
            // An empty hand after fitting is what lets the swap below hand the old bank back into
            // it.
            helper.assertTrue(player.getMainHandItem().isEmpty(), "the bank stayed in hand");

            // the accumulator fits the same slot as the bank, so the bank comes back...
            use(helper, player, stack(FramePart.ACCUMULATOR));
            helper.assertTrue(ConstructFrame.fitted(player, FramePart.Slot.CORE) == FramePart.ACCUMULATOR,
                    "the accumulator was not fitted");
            helper.assertTrue(player.getMainHandItem().is(FrameItems.PARTS.get(FramePart.CAPACITOR_BANK).get()),
                    "the bank did not come back");
            // ...and a Construct's own fitting leaves the part untuned
            helper.assertFalse(ConstructFrame.tuned(ConstructFrame.part(player, FramePart.Slot.CORE)),
                    "a Construct's own fitting tuned it");

            // a Goat cannot fit a part at all
            ServerPlayer other = player(helper, Species.GOAT);
            try {
                ItemStack plating = stack(FramePart.TRAUMA_PLATING);
                use(helper, other, plating);
                // A count still at 1 means the Goat's plating was never taken from the hand.
                helper.assertTrue(other.getMainHandItem().getCount() == 1, "a Goat fitted a frame part");
            } finally {
                leave(helper, other);
            }
            helper.succeed();
        } finally {
            leave(helper, player);
        }
    }

    /** Coal fills the core first, then the cell, and drawing on the cell wears the part that stores it. */
    private static void cell(GameTestHelper helper) {
        ServerPlayer player = player(helper, Species.CONSTRUCT);
        try {
            ConstructFrame.set(player, FramePart.Slot.CORE, stack(FramePart.CAPACITOR_BANK)); // cell 10
            FoodData food = player.getFoodData();
            // A core at 16 of 20 leaves exactly four points of room, which fixes the split checked
            // below.
            food.setFoodLevel(16);

            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.COAL, 2));
            // The next check expects what FrameMath.split gives for eight points, core 16 of 20
            // and an empty cell of 10: toCore = min(8, 4) = 4, then toCell = min(8 − 4, 10) = 4.
            helper.assertTrue(Construct.feed(player, InteractionHand.MAIN_HAND), "coal refused");
            ItemStack bank = ConstructFrame.part(player, FramePart.Slot.CORE);
            // the core took four to reach 20, the cell took the other four
            helper.assertTrue(food.getFoodLevel() == 20 && ConstructFrame.stored(bank) == 4,
                    "coal split to core " + food.getFoodLevel() + " and cell " + ConstructFrame.stored(bank));

            // a full core still takes coal while there is room in the cell
            helper.assertTrue(Construct.feed(player, InteractionHand.MAIN_HAND),
                    "a full core with room in the cell refused coal");
            // The capacitor bank's capacity is 10; the part is read from the slot again rather
            // than reusing the earlier bank stack.
            helper.assertTrue(ConstructFrame.stored(ConstructFrame.part(player, FramePart.Slot.CORE)) == 10,
                    "the cell did not fill to 10");

            // and with no room at all it takes nothing
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.COAL));
            // With the core at 20 and the cell at 10, FrameMath.split gives {0, 0} for any amount,
            // so feed is expected to refuse and leave the coal.
            helper.assertFalse(Construct.feed(player, InteractionHand.MAIN_HAND),
                    "a full core and full cell took coal");

            // filling the core from the cell wears it
            food.setFoodLevel(15);
            // With the core one below full, a single work call is expected to move one point: core
            // 15 to 16, cell 10 to 9, and the bank's damage 0 to 1.
            ConstructFrame.work(player);
            // Read back so the stored value and damage reflect what work() left in the slot.
            bank = ConstructFrame.part(player, FramePart.Slot.CORE);
            helper.assertTrue(food.getFoodLevel() == 16 && ConstructFrame.stored(bank) == 9
                            && bank.getDamageValue() == 1,
                    "a second gave core " + food.getFoodLevel() + ", cell " + ConstructFrame.stored(bank)
                            + ", wear " + bank.getDamageValue());
            helper.succeed();
        } finally {
            leave(helper, player);
        }
    }

    private static void plating(GameTestHelper helper) {
        ServerPlayer player = player(helper, Species.CONSTRUCT);
        try {
            ConstructFrame.set(player, FramePart.Slot.CASING, stack(FramePart.TRAUMA_PLATING));
            // FrameMath.plated(8) = 8 × 0.75 = 6 and plateWear(8) = round(8 × 0.25) = 2; 6.0 is
            // exact in float, so the == compare holds.
            float left = ConstructFrame.absorb(player, helper.getLevel().damageSources().fall(), 8.0F);
            ItemStack plate = ConstructFrame.part(player, FramePart.Slot.CASING);
            helper.assertTrue(left == 6.0F, "a plated fall of 8 left " + left);
            helper.assertTrue(plate.getDamageValue() == 2, "plating wore " + plate.getDamageValue());
            // starving is not something plating turns aside
            helper.assertFalse(ConstructFrame.plates(helper.getLevel().damageSources().starve()),
                    "plating turned starving aside");
            helper.succeed();
        } finally {
            leave(helper, player);
        }
    }

    private static void drill(GameTestHelper helper) {
        ServerPlayer player = player(helper, Species.CONSTRUCT);
        try {
            // Used only as the position for speed and harvest queries; no block is placed there.
            BlockPos pos = helper.absolutePos(new BlockPos(5, 1, 6));
            BlockState stone = Blocks.STONE.defaultBlockState();
            // grounded, so the airborne slowdown does not enter the measurement
            player.setOnGround(true);
            // Measured before the arm is fitted, so the ratio below shows the drill alone.
            float bare = player.getDestroySpeed(stone, pos);
            ConstructFrame.set(player, FramePart.Slot.ARM, stack(FramePart.DRILL_ARM));

            // six times the bare-handed speed
            float drilled = player.getDestroySpeed(stone, pos);
            // DRILL_SPEED is 6; the 0.001 tolerance absorbs float rounding in the product.
            helper.assertTrue(Math.abs(drilled - bare * 6.0F) < 0.001,
                    "drill speed " + drilled + " against bare " + bare);
            // Iron ore needs a stone-tier pickaxe and obsidian a diamond one, so this pair pins
            // the drill's tier between them.
            helper.assertTrue(player.hasCorrectToolForDrops(Blocks.IRON_ORE.defaultBlockState(), helper.getLevel(), pos),
                    "the drill cannot harvest iron ore");
            helper.assertFalse(player.hasCorrectToolForDrops(Blocks.OBSIDIAN.defaultBlockState(), helper.getLevel(), pos),
                    "the drill harvests obsidian");

            // the drill only works with an empty hand
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
            // drills() is asked directly with the stone state; a stick in the main hand must turn
            // it off.
            helper.assertFalse(ConstructFrame.drills(player, stone), "the drill works with a full hand");
            helper.succeed();
        } finally {
            leave(helper, player);
        }
    }

    /**
     * Breaking one block of a row of ore with the drill arm and vein mining on
     * takes out the whole row, and the arm wears one point per block broken.
     */
    private static void drillVein(GameTestHelper helper) {
        ServerPlayer player = player(helper, Species.CONSTRUCT);
        // Placed before the try so the catch below can clear the row if setup throws.
        List<BlockPos> ore = oreRow(helper, 6);
        try {
            ConstructFrame.set(player, FramePart.Slot.ARM, stack(FramePart.DRILL_ARM));
            player.getFoodData().setFoodLevel(20);
            VeinMiner.set(player, new VeinSettings(true, VeinShape.SHAPELESS, 64, 1, true));

            // Breaks through the player's game mode, the same path a real break takes, so vein
            // mining can follow from it.
            player.gameMode.destroyBlock(ore.getFirst());
            // the vein is broken over several ticks, so check after a delay
            helper.runAfterDelay(10, () -> {
                try {
                    for (BlockPos p : ore) {
                        helper.assertTrue(helper.getLevel().getBlockState(p).isAir(),
                                "the drill left ore at " + p);
                    }
                    int wear = ConstructFrame.part(player, FramePart.Slot.ARM).getDamageValue();
                    // one point of wear per broken block
                    helper.assertTrue(wear == ore.size(),
                            "the arm took " + wear + " wear for " + ore.size() + " blocks");
                    helper.succeed();
                } finally {
                    clear(helper, ore);
                    leave(helper, player);
                }
            });
        } catch (RuntimeException | Error e) {
            clear(helper, ore);
            leave(helper, player);
            throw e;
        }
    }

    /**
     * The vein stops before the arm wears out: with five points left, the
     * budget allows three blocks beyond the broken one, and one point is kept.
     */
    private static void drillVeinKeepsLastPoint(GameTestHelper helper) {
        ServerPlayer player = player(helper, Species.CONSTRUCT);
        List<BlockPos> ore = oreRow(helper, 8);
        try {
            // five points left works out to a budget of three beyond the broken block
            ItemStack arm = stack(FramePart.DRILL_ARM);
            // Damage of max − 5 leaves five points before the arm is worn out.
            arm.setDamageValue(arm.getMaxDamage() - 5);
            ConstructFrame.set(player, FramePart.Slot.ARM, arm);
            player.getFoodData().setFoodLevel(20);
            // The expected 3 is what FrameMath.drillBudget gives for five wear left with the
            // broken block not yet paid: 5 − 2 = 3, as long as the charge limit and the cap are
            // larger.
            helper.assertTrue(VeinRules.budget(player) == 3,
                    "an arm with 5 points left may take " + VeinRules.budget(player) + " more, not 3");
            VeinMiner.set(player, new VeinSettings(true, VeinShape.SHAPELESS, 64, 1, true));

            player.gameMode.destroyBlock(ore.getFirst());
            helper.runAfterDelay(10, () -> {
                try {
                    long gone = ore.stream().filter(p -> helper.getLevel().getBlockState(p).isAir()).count();
                    // the broken block plus the three the budget allowed
                    helper.assertTrue(gone == 4, gone + " blocks came out of the vein, not 4");
                    ItemStack after = ConstructFrame.part(player, FramePart.Slot.ARM);
                    // Four blocks taken from five points leaves the one point the budget held
                    // back.
                    helper.assertTrue(after.getMaxDamage() - after.getDamageValue() == 1,
                            "the arm has " + (after.getMaxDamage() - after.getDamageValue()) + " points left, not 1");
                    helper.succeed();
                } finally {
                    clear(helper, ore);
                    leave(helper, player);
                }
            });
        } catch (RuntimeException | Error e) {
            clear(helper, ore);
            leave(helper, player);
            throw e;
        }
    }

    /** Row iron ore eastward from a fixed point and remember where it stands. */
    private static List<BlockPos> oreRow(GameTestHelper helper, int length) {
        // Both vein tests start here, so each must clear its row before another test uses the pen.
        BlockPos start = helper.absolutePos(new BlockPos(1, 2, 8));
        List<BlockPos> row = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            BlockPos p = start.east(i);
            // Each step places one block further east; a length of 6 fills relative x 1 to 6.
            helper.getLevel().setBlockAndUpdate(p, Blocks.IRON_ORE.defaultBlockState());
            row.add(p);
        }
        return row;
    }

    /**
     * Sets every listed position to air, broken or not, so calling it twice does no harm.
     */
    private static void clear(GameTestHelper helper, List<BlockPos> blocks) {
        for (BlockPos p : blocks) {
            helper.getLevel().setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
        }
    }

    private static void hullAndCoil(GameTestHelper helper) {
        ServerPlayer player = player(helper, Species.CONSTRUCT);
        try {
            // Read with no hull fitted, so the difference below shows the hull alone.
            double before = player.getAttributeValue(PlayerTraits.PRESSURE_TOLERANCE);
            ConstructFrame.set(player, FramePart.Slot.CASING, stack(FramePart.PRESSURE_HULL));
            double after = player.getAttributeValue(PlayerTraits.PRESSURE_TOLERANCE);
            // HULL_ATM is 40, so the difference must be exactly 40.0.
            helper.assertTrue(after - before == 40.0, "the hull added " + (after - before) + " atm");

            // Setting EMPTY takes the hull out, and the attribute must fall back to its earlier
            // value.
            ConstructFrame.set(player, FramePart.Slot.CASING, ItemStack.EMPTY);
            helper.assertTrue(player.getAttributeValue(PlayerTraits.PRESSURE_TOLERANCE) == before,
                    "the hull's atm stayed after it came out");

            // a Construct's arc reaches 8 without a coil fitted, 12 with one
            helper.assertTrue(Construct.reach(player) == 8.0, "the arc reaches " + Construct.reach(player) + " without a coil");
            // COIL_REACH is 12, so fitting the coil must lift the reach from 8 to exactly 12.
            ConstructFrame.set(player, FramePart.Slot.ARM, stack(FramePart.ARC_COIL));
            helper.assertTrue(Construct.reach(player) == 12.0, "the coil's arc reaches " + Construct.reach(player));
            helper.succeed();
        } finally {
            leave(helper, player);
        }
    }

    private static void wornOut(GameTestHelper helper) {
        ServerPlayer player = player(helper, Species.CONSTRUCT);
        try {
            ItemStack hull = stack(FramePart.PRESSURE_HULL);
            hull.setDamageValue(hull.getMaxDamage() - 1); // one point from gone
            ConstructFrame.set(player, FramePart.Slot.CASING, hull);
            // With one point of wear left the hull still counts as active.
            helper.assertTrue(ConstructFrame.active(player, FramePart.PRESSURE_HULL), "a hull with wear left is off");

            // the next point of wear leaves it worn out and inactive
            ConstructFrame.wear(player, FramePart.Slot.CASING, 1);
            // Checked on the part read back from the slot after wear() changed it.
            helper.assertTrue(ConstructFrame.wornOut(ConstructFrame.part(player, FramePart.Slot.CASING)),
                    "the hull did not wear out");
            helper.assertFalse(ConstructFrame.active(player, FramePart.PRESSURE_HULL), "a worn-out hull works");
            helper.assertTrue(player.getAttributeValue(PlayerTraits.PRESSURE_TOLERANCE) < 100.0,
                    "a worn-out hull kept its atm");
            helper.succeed();
        } finally {
            leave(helper, player);
        }
    }

    private static void service(GameTestHelper helper) {
        ServerPlayer construct = player(helper, Species.CONSTRUCT);
        ServerPlayer engineer = player(helper, Species.GOAT);
        try {
            ItemStack plating = stack(FramePart.TRAUMA_PLATING);
            // Trauma plating has 400 wear, so damage 300 leaves 100 before it is worn out.
            plating.setDamageValue(300);
            ConstructFrame.set(construct, FramePart.Slot.CASING, plating);

            // a Construct can service themselves, but restores less and leaves the part untuned
            ItemStack kits = new ItemStack(FrameItems.MAINTENANCE_KIT.get(), 3);
            // FrameMath.restored(400, false) = ceil(400 × 0.25) = 100, taking damage 300 to 200
            // and using one of the three kits.
            helper.assertTrue(MaintenanceKitItem.serviceBy(construct, construct, kits), "a Construct could not service themselves");
            ItemStack after = ConstructFrame.part(construct, FramePart.Slot.CASING);
            helper.assertTrue(after.getDamageValue() == 200 && !ConstructFrame.tuned(after),
                    "self-service left wear " + after.getDamageValue());
            helper.assertTrue(kits.getCount() == 2, "self-service used " + (3 - kits.getCount()) + " kits");

            // an Engineer restores it fully, tunes it, and earns Engineering
            long now = helper.getLevel().getGameTime();
            // Gives the Goat the Engineer specialization at the current game time, so serviceBy
            // treats it as an Engineer.
            SpeciesData.update(engineer, s -> s.withSpec(Specialization.ENGINEER, now, 0L));
            // Read before the service so the check below can see a rise.
            long xp = RpgData.rpg(engineer).xp(Skill.ENGINEERING);
            // restored(400, true) = 400, more than the 200 of damage left, so the damage must
            // reach 0.
            helper.assertTrue(MaintenanceKitItem.serviceBy(engineer, construct, kits), "an Engineer could not service a Construct");
            after = ConstructFrame.part(construct, FramePart.Slot.CASING);
            helper.assertTrue(after.getDamageValue() == 0 && ConstructFrame.tuned(after),
                    "an Engineer's service left wear " + after.getDamageValue() + ", tuned " + ConstructFrame.tuned(after));
            helper.assertTrue(RpgData.rpg(engineer).xp(Skill.ENGINEERING) > xp,
                    "the Engineer earned no Engineering");

            // a fresh, tuned frame takes no further service and no further kit
            helper.assertFalse(MaintenanceKitItem.serviceBy(engineer, construct, kits), "a fresh, tuned frame took another service");
            helper.assertTrue(kits.getCount() == 1, "the services used " + (3 - kits.getCount()) + " kits");
            helper.succeed();
        } finally {
            leave(helper, construct);
            leave(helper, engineer);
        }
    }

    /**
     * Order matters: the species state first, then stats applied from it, then the kit's wake
     * hook, then the move into the pen.
     */
    private static ServerPlayer player(GameTestHelper helper, Species species) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // Gives the mock player the abilities of survival play.
        GameType.SURVIVAL.updatePlayerAbilities(player.getAbilities());
        long now = helper.getLevel().getGameTime();
        // The current game time is stored with the new species.
        SpeciesData.set(player, SpeciesState.NEW.withSpecies(species, 0, Omen.UNMARKED, false, now));
        SpeciesStats.apply(player);
        species.kit().onWake(player);
        BlockPos at = helper.absolutePos(new BlockPos(5, 1, 5));
        // The 0.5 offsets put the player in the centre of block (5,1,5).
        player.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        return player;
    }

    private static void leave(GameTestHelper helper, ServerPlayer player) {
        // Removes the mock player from the server's player list; each test calls this for every
        // player it made, on success or failure.
        helper.getLevel().getServer().getPlayerList().remove(player);
    }

    private FrameGameTests() {}
}
