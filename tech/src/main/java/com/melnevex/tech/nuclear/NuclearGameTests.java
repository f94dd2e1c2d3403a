package com.melnevex.tech.nuclear;

import com.melnevex.core.condition.RadiationSickness;
import com.melnevex.core.material.CoreMaterials;
import com.melnevex.core.material.Metal;
import com.melnevex.tech.steam.BoilerBlockEntity;
import com.melnevex.tech.steam.SteamContent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/**
 * Game tests over the whole loop, from an empty vessel to steam.
 *
 * <p>{@code pile_hall} builds a small pile against one boiler and proves that the heat the core
 * gives out is the heat the boiler holds: {@code 1.5} J for every millibucket of steam, plus the
 * heat still waiting in it.
 *
 * <p>{@code radiation_range} proves the physics with nothing in the way: the inverse square, the
 * shielding by stacked halvings, and that stands behind concrete or lead take no dose at all
 * while an unshielded one does.
 */
public final class NuclearGameTests {

    private static final Identifier PILE_HALL =
        Identifier.fromNamespaceAndPath("melnevex_tech", "pile_hall");
    private static final Identifier RANGE =
        Identifier.fromNamespaceAndPath("melnevex_tech", "radiation_range");

    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
        DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_tech");

    /**
     * Keyed by test name, each entry holds the structure id and the tick budget, in that order;
     * register casts them back by position, so a different order or type fails at the cast. The
     * linked map keeps registration in declaration order.
     */
    private static final Map<String, Object[]> TESTS = new LinkedHashMap<>();

    static {
        test("pile_goes_critical_and_raises_steam", PILE_HALL, 9000, NuclearGameTests::criticalRaisesSteam);
        test("pile_scram_names_the_trip", PILE_HALL, 400, NuclearGameTests::scramNamesTheTrip);
        test("pile_hopper_takes_only_spent_fuel", PILE_HALL, 200, NuclearGameTests::channelsKeepBurningFuel);
        test("radiation_dose_behind_shielding", RANGE, 200, NuclearGameTests::doseBehindShielding);
    }

    /**
     * Registers the body as a test function and records how to build the test; both must happen
     * before the mod bus fires, which the static block guarantees.
     */
    private static void test(String name, Identifier structure, int ticks, Consumer<GameTestHelper> body) {
        FUNCTIONS.register(name, () -> body);
        TESTS.put(name, new Object[]{structure, ticks});
    }

    private NuclearGameTests() {
    }

    static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(NuclearGameTests::register);
    }

    /**
     * Every test shares one environment with no conditions, and each test's function key has the
     * same id as the test, which is what the registration in test relies on.
     */
    private static void register(RegisterGameTestsEvent event) {
        var environment =
            event.registerEnvironment(id("nuclear"), new TestEnvironmentDefinition.AllOf());
        TESTS.forEach((name, spec) -> event.registerTest(id(name),
            new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                new TestData(environment, (Identifier) spec[0], (int) spec[1], 0, true, Rotation.NONE))));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_tech", path);
    }

    // -----------------------------------------------------------------------------------------
    // The plant: a 12 m chassis, four fuel columns, the rest graphite with two rods to move.
    // -----------------------------------------------------------------------------------------

    /** The lower corner of the pile's lattice inside the hall. */
    static final BlockPos PILE = new BlockPos(3, 2, 3);
    static final BlockPos CONTROLLER = new BlockPos(2, 4, 5);
    static final BlockPos BOILER = new BlockPos(9, 4, 5);
    static final int SIDE = 6;

    /**
     * The lead shell is 12 by 10 by 12 with the 6-block lattice inside it at offset 3, so the pile
     * sits one block clear of the walls on every side. Slugs are set in a second pass because a
     * channel's block entity exists only after every block is placed.
     */
    static PileControllerBlockEntity build(GameTestHelper helper) {
        var lead = CoreMaterials.LEAD.block(Metal.Form.BLOCK).get().defaultBlockState();
        for (int x = 0; x < SIDE * 2; x++) {
            for (int y = 0; y < SIDE + 4; y++) {
                for (int z = 0; z < SIDE * 2; z++) {
                    boolean shell = x == 0 || x == SIDE * 2 - 1
                        || y == 0 || y == SIDE + 3
                        || z == 0 || z == SIDE * 2 - 1;
                    if (shell) helper.setBlock(new BlockPos(x, y, z), lead);
                }
            }
        }
        for (int x = 0; x < SIDE; x++) {
            for (int y = 0; y < SIDE; y++) {
                for (int z = 0; z < SIDE; z++) {
                    BlockState s = fuel(x, z)
                        ? NuclearContent.FUEL_CHANNEL.get().defaultBlockState()
                        : rod(x, z)
                            ? NuclearContent.CONTROL_ROD.get().defaultBlockState()
                            : NuclearContent.GRAPHITE_BLOCK.get().defaultBlockState();
                    helper.setBlock(PILE.offset(x, y, z), s);
                }
            }
        }
        for (int x = 0; x < SIDE; x++) {
            for (int y = 0; y < SIDE; y++) {
                for (int z = 0; z < SIDE; z++) {
                    if (fuel(x, z)) {
                        ((FuelChannelBlockEntity) helper
                            .getBlockEntity(PILE.offset(x, y, z), FuelChannelBlockEntity.class))
                            .setSlug(new ItemStack(NuclearContent.URANIUM_SLUG.get()));
                    }
                }
            }
        }
        // The controller at x 2 faces west and the boiler at x 9 faces east, one block outside
        // each side of the lattice, which spans x 3 to 8.
        helper.setBlock(CONTROLLER, NuclearContent.PILE_CONTROLLER.get().defaultBlockState()
            .setValue(AbstractFurnaceBlock.FACING, Direction.WEST));
        helper.setBlock(BOILER, SteamContent.BOILER_1.get().defaultBlockState()
            .setValue(AbstractFurnaceBlock.FACING, Direction.EAST));

        var pile = (PileControllerBlockEntity) helper.getBlockEntity(CONTROLLER, PileControllerBlockEntity.class);
        var boiler = (BoilerBlockEntity) helper.getBlockEntity(BOILER, BoilerBlockEntity.class);

        /* Every tick the controller is kept powered and the boiler full of water. */
        helper.onEachTick(() -> {
            // Power and water are topped up every tick, so the scram and steam checks never hinge
            // on a starved controller or a dry boiler.
            pile.power().setStoredMillijoules(6_000_000L);
            boiler.water().add(Fluids.WATER, boiler.water().room());
        });
        return pile;
    }

    /** A 2x2 grid of columns with graphite between. */
    static boolean fuel(int x, int z) {
        // Columns at 1 and 4 on both axes give four columns; six high, that is the 24 channels the
        // steam test expects.
        return (x == 1 || x == 4) && (z == 1 || z == 4);
    }

    /** Two control rods between the columns. */
    static boolean rod(int x, int z) {
        // The rods sit on one diagonal of the centre square, between the columns.
        return (x == 2 && z == 2) || (x == 3 && z == 3);
    }

    /** The percentage of withdrawal that holds {@code k}. */
    static double rodsFor(PileControllerBlockEntity pile, double k) {
        var lattice = pile.lattice();
        // Works out k with the rods fully out, then how much rod worth must go back in to bring it
        // down to the target. For example, out 1.10, target 1.004 and worth 0.20 give 0.48, that
        // is 48 percent. The clamp keeps it within 0 and 100 when the target cannot be reached.
        double out = ReactorModel.budget(lattice, pile.fuel(), 0, 20).k();
        return Math.clamp((out - k) / lattice.rodWorth(), 0, 1) * 100;
    }

    // -----------------------------------------------------------------------------------------

    /** Take the pile just past critical and heat has to come out - into a boiler, as steam, and nowhere else. */
    private static void criticalRaisesSteam(GameTestHelper helper) {
        var pile = build(helper);
        var boiler = (BoilerBlockEntity) helper.getBlockEntity(BOILER, BoilerBlockEntity.class);
        // Sixty ticks give the controller time to scan and form before the rods are drawn; k just
        // over 1 keeps the rise slow enough to stay under the trip within the 9000-tick budget.
        helper.runAfterDelay(60, () -> {
            helper.assertTrue(pile.scan().formed(), "the pile did not form: " + pile.scan().problem());
            helper.assertValueEqual(pile.lattice().channels(), 24, "fuel channels");
            helper.assertValueEqual(pile.scan().boilers().size(), 1, "boilers against the pile");
            helper.assertTrue(pile.fuel().fuelled() == 24, "slugs loaded: " + pile.fuel().fuelled());
            helper.assertTrue(pile.model().k() < 1, "rods in, it is subcritical: " + pile.model().k());
            pile.call("rods", List.of(rodsFor(pile, 1.004)));
        });
        helper.succeedWhen(() -> {
            ReactorModel m = pile.model();
            helper.assertTrue(m.trip() == ReactorModel.Trip.NONE, "tripped: " + m.trip() + " " + m);
            helper.assertTrue(m.everCritical(), "not critical yet: " + m);
            helper.assertTrue(pile.fuel().burnup() > 0, "no fuel burnt");
            helper.assertTrue(boiler.steam().amount() > 0,
                "no steam yet: " + m + ", core " + m.coreC());

            /* The Boiler is a pure consumer: it boils and it is lit - but by the pile, never by
               coal. Not one slot filled, not one fuel tick left. */
            helper.assertValueEqual(boiler.status(), BoilerBlockEntity.Status.BOILING, "the Boiler's status");
            helper.assertTrue(helper.getBlockState(BOILER).getValue(AbstractFurnaceBlock.LIT),
                "the Boiler boils but is not lit");
            helper.assertTrue(boiler.slots().stack(0).isEmpty() && boiler.fuelLeft() == 0,
                "the Boiler has coal: the steam must be the pile's");

            /* Every millibucket holds 1.5 J, and the steam plus the heat still waiting in the
               Boiler is the heat that left the core. */
            double inBoiler = (boiler.steam().amount() * (PileHeat.STEAM_J_PER_MB * 1000)
                + boiler.heatIn()) / 1000;
            // steam in mB times 1500 mJ a mB, plus the mJ still waiting, divided by 1000 gives
            // joules; for example, 100 mB and 300 mJ give 150.3 J.
            helper.assertTrue(Math.abs(inBoiler - m.heatOutJ()) < 0.01,
                "1.5 J a mB: the Boiler holds " + boiler.steam().amount() + " mB and "
                    + boiler.heatIn() + " mJ waiting, " + inBoiler
                    + " J, but the pile gave out " + m.heatOutJ() + " J");

            /* W and mB/s are the same flow. */
            helper.assertTrue(Math.abs(pile.steamMbPerS() * PileHeat.STEAM_J_PER_MB - pile.heatOutW()) < 1e-6,
                "the readouts: " + pile.steamMbPerS() + " mB/s from " + pile.heatOutW() + " W");
        });
    }

    /** Draw the rods, scram, reset - and past the hot limit the trip is overheat and will not reset. */
    private static void scramNamesTheTrip(GameTestHelper helper) {
        var pile = build(helper);
        // A one-element array so that lambdas running later can read the fission power saved at
        // tick 100.
        double[] before = new double[1];
        helper.runAfterDelay(60, () -> {
            helper.assertTrue(pile.scan().formed(), "the pile did not form: " + pile.scan().problem());
            pile.call("rods", List.of(60.0));
        });
        helper.runAfterDelay(100, () -> {
            helper.assertTrue(pile.model().rods() < 0.99,
                "the rods did not move: " + pile.model().rods());
            // Forces a known power and temperature before the scram so that the drop has a fixed
            // baseline.
            pile.model().force(4000, 150);
            before[0] = pile.model().fissionW();

            @SuppressWarnings("unchecked")
            var status = (Map<String, Object>) pile.call("scram", List.of());
            helper.assertValueEqual(status.get("trip"), "manual", "trip");
            helper.assertValueEqual(pile.model().rods(), 1.0, "rods in");
            // The scram must cut fission at once to a tenth of the forced power or less, then keep
            // it falling by tick 140.
            helper.assertTrue(pile.model().fissionW() <= before[0] * 0.1 + 1e-6,
                "no prompt drop: " + pile.model().fissionW());
        });
        helper.runAfterDelay(140, () -> {
            helper.assertTrue(pile.model().fissionW() < before[0] * 0.1,
                "fission did not keep falling: " + pile.model().fissionW());
            helper.assertValueEqual(pile.call("reset", List.of()), true, "reset");

            /* Push the core past the hot limit. */
            pile.model().force(pile.model().fissionW(), 450);
        });
        helper.runAfterDelay(170, () -> {
            @SuppressWarnings("unchecked")
            var status = (Map<String, Object>) pile.call("status", List.of());
            helper.assertValueEqual(status.get("trip"), "overheat", "trip");
            helper.assertValueEqual(status.get("status"), "tripped", "status");
            helper.assertValueEqual(status.get("resettable"), false, "resettable while hot");
            helper.succeed();
        });
    }

    /** From below a channel gives up spent fuel only, and the slug above falls into its place. */
    private static void channelsKeepBurningFuel(GameTestHelper helper) {
        var pile = build(helper);
        // The bottom slug of the column at lattice 1,1, so the slug that falls into its place
        // comes from the same column.
        var bottom = PILE.offset(1, 0, 1);
        var channel = (FuelChannelBlockEntity) helper.getBlockEntity(bottom, FuelChannelBlockEntity.class);
        var items = channel.items(Direction.DOWN);
        helper.runAfterDelay(20, () -> {
            // The first transaction is never committed, so a fresh slug that is wrongly handed out
            // still stays in the channel.
            try (var tx = Transaction.openRoot()) {
                helper.assertValueEqual(
                    items.extract(0, items.getResource(0), 1, tx), 0, "fresh fuel taken");
            }
            channel.setSlug(SpentSlugItem.at(
                new ItemStack(NuclearContent.SPENT_SLUG.get()), helper.getLevel().getGameTime()));
            try (var tx = Transaction.openRoot()) {
                helper.assertValueEqual(
                    items.extract(0, items.getResource(0), 1, tx), 1, "spent fuel taken");
                tx.commit();
            }
            helper.assertTrue(channel.slug().isEmpty(), "the spent slug is still there");
        });
        helper.runAfterDelay(60, () -> {
            /* The slug above fell into the empty place: */
            helper.assertTrue(!channel.slug().isEmpty(), "the slug above did not fall into the empty place");
            // Twenty-four slugs less the one taken out; the fall moves a slug down and does not
            // bring in a new one.
            helper.assertTrue(pile.fuel().fuelled() == 23,
                "the column is one short: " + pile.fuel().fuelled());
            helper.succeed();
        });
    }

    // -----------------------------------------------------------------------------------------
    // The rays themselves.
    // -----------------------------------------------------------------------------------------

    /**
     * One source, three stands: one in the open for the inverse square, one behind two blocks of
     * concrete, and one behind a block of lead.
     */
    private static void doseBehindShielding(GameTestHelper helper) {
        BlockPos core = new BlockPos(6, 1, 4);
        BlockPos open = new BlockPos(2, 1, 4);
        BlockPos concrete = new BlockPos(10, 1, 4);
        BlockPos lead = new BlockPos(6, 1, 8);

        /* Two blocks of concrete between the core and one stand, lead before another. */
        for (int y = 1; y <= 2; y++) {
            helper.setBlock(new BlockPos(8, y, 4), Blocks.CONCRETE.pick(DyeColor.GRAY).defaultBlockState());
            helper.setBlock(new BlockPos(9, y, 4), Blocks.CONCRETE.pick(DyeColor.GRAY).defaultBlockState());
            helper.setBlock(new BlockPos(6, y, 6), CoreMaterials.LEAD.block(Metal.Form.BLOCK).get().defaultBlockState());
        }
        // The floor is laid after the shields; the two loops touch different cells, so the order
        // does not matter.
        for (int x = 0; x < 13; x++) {
            for (int z = 0; z < 9; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE.defaultBlockState());
            }
        }
        helper.setBlock(core, NuclearContent.GRAPHITE_BLOCK.get().defaultBlockState());

        ArmorStand a = helper.spawn(EntityTypes.ARMOR_STAND, open);
        ArmorStand b = helper.spawn(EntityTypes.ARMOR_STAND, concrete);
        ArmorStand c = helper.spawn(EntityTypes.ARMOR_STAND, lead);

        ServerLevel level = helper.getLevel();
        BlockPos at = helper.absolutePos(core);
        AABB box = new AABB(at);
        // The source key comes from the core position, and the same key must be used to hold and
        // to release the source.
        long key = at.asLong() ^ 0x5eedL;
        boolean[] live = {false};

        helper.onEachTick(() -> {
            if (live[0]) {
                // The source is held again each tick while the flag is set; clearing the flag and
                // then releasing it stops the dose.
                Radiation.hold(level, key, box, 50, 8, Radiation.Kind.PILE, at);
            }
        });
        helper.runAfterDelay(5, () -> {
            live[0] = true;
            Radiation.hold(level, key, box, 50, 8, Radiation.Kind.PILE, at);

            var src = Radiation.sources(level).stream()
                .filter(s -> s.origin().equals(at)).findFirst().orElseThrow();
            double ra = Radiation.rateFrom(level, src, a.getBoundingBox().getCenter());
            double rb = Radiation.rateFrom(level, src, b.getBoundingBox().getCenter());
            double rc = Radiation.rateFrom(level, src, c.getBoundingBox().getCenter());

            Vec3 face = Radiation.nearest(box, b.getBoundingBox().getCenter());
            double h = Radiation.shielding(level, b.getBoundingBox().getCenter(), face, box);
            // Two blocks giving 32 halvings means each concrete block counts for 16.
            helper.assertTrue(Math.abs(h - 32) < 0.5,
                "two blocks of concrete are 32 halvings: " + h);
            /* In the open at 3.5 m: 50 / 3.5^2 Sv/h. */
            helper.assertTrue(Math.abs(ra - 50.0 / 12.25) < 0.05,
                "in the open at 3.5 m, 50 / 3.5\u00b2 Sv/h: " + ra);
            helper.assertTrue(rb < ra * 1e-9, "two blocks of concrete: " + rb + " Sv/h");
            helper.assertTrue(rc <= rb, "one block of lead does better: " + rc + " Sv/h");
        });
        helper.runAfterDelay(85, () -> {
            live[0] = false;
            Radiation.release(level, key);

            /* The open stand took its dose; the shielded ones took exactly none. */
            double da = RadiationSickness.doseSv(a);
            // The floor is 50 over 3.5 squared, divided by 1333.33; the stand is therefore
            // expected to have stood in the beam for more than a single second.
            helper.assertTrue(da > 0.003061224489795918, "the open stand took its dose: " + da + " Sv");
            helper.assertTrue(RadiationSickness.doseSv(b) == 0 && RadiationSickness.doseSv(c) == 0,
                "the shielded stands took none: " + RadiationSickness.doseSv(b) + ", " + RadiationSickness.doseSv(c));
            helper.succeed();
        });
    }
}
