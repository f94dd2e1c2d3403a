/*
 * Registers and runs NeoForge game tests for the magic mod's targeting rules and its wards. The
 * static block calls test() once per case, which records the name and tick budget in TESTS and
 * adds a wrapped body to the FUNCTIONS deferred register. install() must be given the mod bus so
 * that register list is bound and register() is heard; register() then turns every recorded name
 * into a test in the shared "wiring" environment, placed in the PEN structure. Each body lays a
 * stone floor, adds players, changes a game rule or an environment modifier, casts a spell and
 * asserts on the result. Each body restores what it changed in a finally block, including after a
 * failed assertion.
 */
package com.melnevex.magic.gametest;

import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.EnvironmentModifier;
import com.melnevex.core.environment.LocalWeather;
import com.melnevex.core.environment.Physics;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.magic.CasterProgress;
import com.melnevex.core.magic.Nerve;
import com.melnevex.core.magic.Tuft;
import com.melnevex.core.team.TeamResult;
import com.melnevex.core.team.TeamRole;
import com.melnevex.core.team.Teams;
import com.melnevex.magic.bend.Wards;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.cast.SpellCaster;
import com.melnevex.magic.cast.SpellPrice;
import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.glyph.Quote;
import com.melnevex.magic.school.electric.Exchange;
import com.melnevex.magic.school.oneiromancy.DreamerState;
import com.melnevex.magic.school.oneiromancy.Incubation;
import com.melnevex.magic.school.space.SpaceContent;
import com.melnevex.magic.school.space.SpaceGlyphs;
import com.melnevex.magic.school.time.Stasis;
import com.melnevex.magic.school.time.TimeContent;
import com.melnevex.magic.school.time.TimeGlyphs;
import com.melnevex.magic.spell.Spell;
import com.melnevex.magic.spell.SpellExamples;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Game tests for the wiring: who a spell may reach, and what a ward does to the place it is cast in. */
public final class WiringGameTests {

    /**
     * Ids of the example ward spells that the ward tests cast by name through castPaid.
     */
    public static final Set<String> EXAMPLES = Set.of("heat_ward", "pressure_ward", "lee");

    /**
     * Structure every test is placed in; each coordinate the tests use is relative to its origin
     * and converted with absolutePos or absoluteVec.
     */
    private static final Identifier PEN = id("pen");
    /**
     * Holds one test function per name passed to test(); the static block fills it before
     * install() can run, because calling install() first initialises this class.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_magic");
    /**
     * Test name to tick budget, in declaration order; register() builds each function key from the
     * same name, so a key here must match a FUNCTIONS entry.
     */
    private static final Map<String, Integer> TESTS = new LinkedHashMap<>();

    private WiringGameTests() {}

    /**
     * Both maps are written under the same name, so a test exists only once it has a function and
     * a budget.
     */
    private static void test(String name, Consumer<GameTestHelper> body, int ticks) {
        TESTS.put(name, ticks);
        FUNCTIONS.register(name, () -> helper -> {
            // swap installs NONE and hands back what was active, so every body starts with no
            // caster progress and the old value is put back even when an assertion throws.
            CasterProgress before = CasterProgress.swap(CasterProgress.NONE);
            try {
                body.accept(helper);
            } finally {
                CasterProgress.swap(before);
            }
        });
    }

    static {
        // Every case gets 20 ticks; each body finishes synchronously and calls succeed() itself,
        // so the budget only bounds a test that never reaches succeed().
        test("wiring_burst_spares_teammate", WiringGameTests::burstSparesTeammate, 20);
        test("wiring_pvp_off_blocks_harmful_bolt", WiringGameTests::pvpOffBlocksHarmfulBolt, 20);
        test("wiring_pvp_off_spares_strangers_debt_boons", WiringGameTests::pvpOffSparesStrangersDebtBoons, 20);
        test("wiring_swap_asks_the_rider", WiringGameTests::swapAsksTheRider, 20);
        test("wiring_stasis_hang_is_saved_on_the_projectile", WiringGameTests::stasisHangIsSavedOnTheProjectile, 20);

        // The ward and Overwhelmed tests use mock or survivor players and pinned environment
        // modifiers, not the teams of the first group.
        test("wiring_heat_ward_in_a_hot_cave", WiringGameTests::heatWardInHotCave, 20);
        test("wiring_pressure_ward_holds_one_atm", WiringGameTests::pressureWard, 20);
        test("wiring_lee_cuts_wind_chill", WiringGameTests::leeCutsWindChill, 20);
        test("wiring_incubation_reads_local_weather", WiringGameTests::incubationReadsLocalWeather, 20);
        test("wiring_overwhelmed_cannot_cast", WiringGameTests::overwhelmedCannotCast, 20);
        // The battery test is registered only if the tech mod is present, because the block it
        // places belongs to that mod; the null check keeps the static block from failing when no
        // mod list exists.
        if (ModList.get() != null && ModList.get().isLoaded("melnevex_tech")) {
            test("wiring_charge_fills_a_battery_bank", WiringGameTests::chargeFillsBatteryBank, 20);
        }
    }

    /**
     * Must be called once on the mod bus during construction: the deferred register has to see the
     * registry event, and the listener has to be in place before tests are gathered.
     */
    public static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(WiringGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        // A single environment that combines no definitions is shared by every test, so no
        // weather, time or rule is set up before a body runs.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("wiring"), new TestEnvironmentDefinition.AllOf());
        // Each test gets its tick budget from TESTS, zero setup ticks, is marked required, and is
        // not rotated, so the relative coordinates inside the bodies stay as written.
        TESTS.forEach((name, ticks) -> event.registerTest(
                id(name), new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData(environment, PEN, ticks, 0, true, Rotation.NONE))));
    }

    /** A harmful burst spares the caster's teammate and reaches a stranger while PvP is on. */
    private static void burstSparesTeammate(GameTestHelper helper) {
        floor(helper);
        // The PvP rule is read first so the finally block can put it back, whatever value the
        // server had.
        MinecraftServer server = helper.getLevel().getServer();
        boolean pvp = helper.getLevel().getGameRules().get(GameRules.PVP);
        // Mate sits 2 blocks east of the caster and the stranger 2 blocks west, so the burst
        // reaches both from the same distance and only team membership tells them apart.
        ServerPlayer caster = survivor(helper, "cst", new Vec3(5.5, 1, 5.5));
        ServerPlayer mate = survivor(helper, "mte", new Vec3(7.5, 1, 5.5));
        ServerPlayer stranger = survivor(helper, "stg", new Vec3(3.5, 1, 5.5));
        Teams teams = Teams.get(server);
        // A negative value means no team was made yet; the finally block disbands only once create
        // succeeded.
        int team = -1;
        try {
            helper.getLevel().getGameRules().set(GameRules.PVP, true, server);
            TeamResult made = teams.create(caster.getUUID(), caster.getGameProfile().name(),
                    "Wiring " + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x10000)), 0x3FD8B0);
            helper.assertTrue(made.ok(), "no team: " + made);
            team = made.team();
            // The caster invites and the mate accepts; both go through assertions, so a refused
            // join ends the test before any cast.
            join(helper, teams, team, caster, mate, TeamRole.MEMBER);

            // A harmful burst passes over the caster's team.
            Tuft.fill(caster);
            Spell burst = Spell.of(Spell.Trigger.CAST, CommonGlyphs.BURST.get(), TimeGlyphs.LAG.get());
            helper.assertTrue(SpellCaster.cast(caster, burst, null, false), "the burst was not cast");
            // Checked first: if the rule spares the team, the teammate has no LAGGED condition
            // even though the stranger beside them is hit.
            helper.assertTrue(!Conditions.has(mate, TimeContent.LAGGED.getId()),
                    "a harmful burst reached the caster's teammate");
            helper.assertTrue(Conditions.has(stranger, TimeContent.LAGGED.getId()),
                    "the burst spared a stranger with PvP on");
            helper.succeed();
        } finally {
            // The order of cleanup is rule, then team, then players; the team is disbanded while
            // the caster is still in the player list.
            helper.getLevel().getGameRules().set(GameRules.PVP, pvp, server);
            if (team >= 0) teams.disband(caster.getUUID(), team);
            leave(helper, caster, mate, stranger);
        }
    }

    /** With PvP off a harmful bolt does not reach a player; with it on, the same bolt does. */
    private static void pvpOffBlocksHarmfulBolt(GameTestHelper helper) {
        floor(helper);
        MinecraftServer server = helper.getLevel().getServer();
        boolean pvp = helper.getLevel().getGameRules().get(GameRules.PVP);
        ServerPlayer caster = survivor(helper, "cst", new Vec3(2.5, 1, 5.5));
        ServerPlayer target = survivor(helper, "tgt", new Vec3(7.5, 1, 5.5));
        try {
            // Caster and target stand 5 blocks apart on the same line, and the aim is at the
            // target's eye height, so a bolt fired straight ahead meets the target.
            look(helper, caster, new Vec3(7.5, 1.6, 5.5));
            Spell bolt = Spell.of(Spell.Trigger.CAST, CommonGlyphs.BOLT.get(), TimeGlyphs.LAG.get());

            // Off: the bolt must not land.
            helper.getLevel().getGameRules().set(GameRules.PVP, false, server);
            Tuft.fill(caster);
            // The return value is not checked with PvP off; only whether the target got the
            // condition matters.
            SpellCaster.cast(caster, bolt, null, false);
            helper.assertTrue(!Conditions.has(target, TimeContent.LAGGED.getId()),
                    "a harmful bolt reached a player with PvP off");

            // On: the same cast now finds him, so the aim is at fault when it misses.
            helper.getLevel().getGameRules().set(GameRules.PVP, true, server);
            Tuft.fill(caster);
            // Tuft is refilled because the first cast may have spent it, and this time the cast
            // itself must succeed.
            helper.assertTrue(SpellCaster.cast(caster, bolt, null, false), "the bolt was not cast with PvP on");
            helper.assertTrue(Conditions.has(target, TimeContent.LAGGED.getId()),
                    "the bolt missed the player with PvP on: the aim is wrong, not the rule");
            helper.succeed();
        } finally {
            helper.getLevel().getGameRules().set(GameRules.PVP, pvp, server);
            leave(helper, caster, target);
        }
    }

    /** With PvP off, boons that carry a debt reach the caster's teammate but not a stranger. */
    private static void pvpOffSparesStrangersDebtBoons(GameTestHelper helper) {
        floor(helper);
        MinecraftServer server = helper.getLevel().getServer();
        boolean pvp = helper.getLevel().getGameRules().get(GameRules.PVP);
        ServerPlayer caster = survivor(helper, "cst", new Vec3(5.5, 1, 5.5));
        ServerPlayer mate = survivor(helper, "mte", new Vec3(7.5, 1, 5.5));
        ServerPlayer stranger = survivor(helper, "stg", new Vec3(3.5, 1, 5.5));
        Teams teams = Teams.get(server);
        int team = -1;
        try {
            // PvP is turned off before the team is made and before any cast, so both boons are
            // tested under the rule being checked.
            helper.getLevel().getGameRules().set(GameRules.PVP, false, server);
            TeamResult made = teams.create(caster.getUUID(), caster.getGameProfile().name(),
                    "Debt " + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x10000)), 0x3FD8B0);
            helper.assertTrue(made.ok(), "no team: " + made);
            team = made.team();
            join(helper, teams, team, caster, mate, TeamRole.MEMBER);
            // The caster is put in creative mode before any boon is cast.
            caster.setGameMode(GameType.CREATIVE);

            // Quicken reaches the teammate but not the stranger.
            Tuft.fill(caster);
            helper.assertTrue(SpellCaster.cast(caster,
                            Spell.of(Spell.Trigger.CAST, CommonGlyphs.BURST.get(), TimeGlyphs.QUICKEN.get()),
                            null, false),
                    "the Quicken burst was not cast");
            helper.assertTrue(Conditions.has(mate, TimeContent.QUICKENED.getId()), "Quicken missed the teammate");
            // The stranger stands 2 blocks from the caster, like the teammate, so only the rule
            // can explain a difference.
            helper.assertTrue(!Conditions.has(stranger, TimeContent.QUICKENED.getId()),
                    "Quicken (and its time debt) reached a stranger with PvP off");

            // Weightless follows the same rule.
            Tuft.fill(caster);
            Spell weightless = Spell.of(Spell.Trigger.CAST, CommonGlyphs.BURST.get(), SpaceGlyphs.WEIGHTLESS.get());
            Place place = Place.of(caster.level(), caster);
            // The price is worked out before the cast with the same place, so the failure message
            // can report the refusal and the up-front cost.
            var price = SpellCaster.price(caster, weightless, place);
            // The message is built before assertTrue runs, so the tuft it reports is read after
            // the cast, not before.
            helper.assertTrue(SpellCaster.cast(caster, weightless, null, false),
                    "the Weightless burst was not cast: problem " + weightless.problem()
                            + ", refusal " + price.refusal()
                            + ", up front " + price.upFront() + " of " + Tuft.get(caster));
            helper.assertTrue(Conditions.has(mate, SpaceContent.WEIGHTLESS.getId()), "Weightless missed the teammate");
            helper.assertTrue(!Conditions.has(stranger, SpaceContent.WEIGHTLESS.getId()),
                    "Weightless (and its weight debt) reached a stranger with PvP off");
            helper.succeed();
        } finally {
            helper.getLevel().getGameRules().set(GameRules.PVP, pvp, server);
            if (team >= 0) teams.disband(caster.getUUID(), team);
            leave(helper, caster, mate, stranger);
        }
    }

    /** Swap on a ridden mount answers to its rider: with PvP off it must not move a stranger's mount. */
    private static void swapAsksTheRider(GameTestHelper helper) {
        floor(helper);
        MinecraftServer server = helper.getLevel().getServer();
        boolean pvp = helper.getLevel().getGameRules().get(GameRules.PVP);
        ServerPlayer caster = survivor(helper, "cst", new Vec3(2.5, 1, 5.5));
        ServerPlayer rider = survivor(helper, "rdr", new Vec3(7.5, 1, 5.5));
        // The pig is spawned where the rider stands, so mounting does not need to move either of
        // them.
        Pig pig = helper.spawn(EntityTypes.PIG, new Vec3(7.5, 1, 5.5));
        try {
            helper.getLevel().getGameRules().set(GameRules.PVP, false, server);
            // Forced mounting is asserted, since a swap on an unridden pig would not test the
            // rider rule at all.
            helper.assertTrue(rider.startRiding(pig, true, false), "the rider did not mount the pig");
            caster.setGameMode(GameType.CREATIVE);
            // Both positions are recorded before any cast; caster at x 2.5 and pig at x 7.5 are 5
            // blocks apart, so the 0.5-block tolerance cleanly tells a swap from a miss.
            Vec3 pigAt = pig.position();
            Vec3 casterAt = caster.position();
            // The aim is at 1.3 blocks height at the pig's position, and the pig is also passed as
            // the explicit target to cast.
            look(helper, caster, new Vec3(7.5, 1.3, 5.5));
            Spell swap = Spell.of(Spell.Trigger.CAST, CommonGlyphs.BOLT.get(), SpaceGlyphs.SWAP.get());

            // PvP off: the rider is a stranger, so Swap leaves the mount and the caster in place.
            Tuft.fill(caster);
            SpellCaster.cast(caster, swap, pig, false);
            // Both must stay within 0.5 blocks; if either one moved, Swap acted on a stranger's
            // mount.
            helper.assertTrue(pig.position().distanceTo(pigAt) < 0.5 && caster.position().distanceTo(casterAt) < 0.5,
                    "Swap moved a mount (and its rider, a stranger with PvP off)");

            // PvP on: the same cast goes through, so the rule is what held it.
            helper.getLevel().getGameRules().set(GameRules.PVP, true, server);
            Tuft.fill(caster);
            SpellCaster.cast(caster, swap, pig, false);
            // After a swap the pig stands where the caster stood, so its distance to casterAt is
            // the check.
            helper.assertTrue(pig.position().distanceTo(casterAt) < 0.5,
                    "Swap missed the pig with PvP on: the aim or the room is wrong, not the rule"
                            + ": pig " + pig.position()
                            + ", caster " + caster.position()
                            + ", rider " + rider.position()
                            + ", was " + casterAt + " / " + pigAt);
            helper.succeed();
        } finally {
            helper.getLevel().getGameRules().set(GameRules.PVP, pvp, server);
            // The rider is dismounted before the pig is discarded, and the pig is removed even if
            // an assertion failed.
            rider.stopRiding();
            pig.discard();
            leave(helper, caster, rider);
        }
    }

    /** A hung projectile keeps its flight on itself, and one that loads hung with no bubble holding it is let go. */
    private static void stasisHangIsSavedOnTheProjectile(GameTestHelper helper) {
        floor(helper);
        Arrow arrow = helper.spawn(EntityTypes.ARROW, new Vec3(5.5, 3, 5.5));
        try {
            // The flight has non-zero parts on all three axes and gravity is left on, so a
            // restored arrow is easy to tell from a hung one, which has zero motion and no
            // gravity.
            Vec3 flight = new Vec3(1.5, 0.25, -0.5);
            arrow.setDeltaMovement(flight);
            arrow.setNoGravity(false);
            Stasis.hang(arrow);
            helper.assertTrue(arrow.getDeltaMovement().equals(Vec3.ZERO) && arrow.isNoGravity(),
                    "the arrow did not hang");
            // The hang has to be kept in the arrow's persistent data under this key, so it
            // survives a save and reload of the entity.
            helper.assertTrue(arrow.getPersistentData().contains("melnevex_magic:stasis_hang"),
                    "the hang was not saved on the arrow");

            // Hanging twice keeps the first flight.
            Stasis.hang(arrow);
            helper.assertTrue(Stasis.loosen(arrow), "the arrow was not hanging");
            helper.assertTrue(arrow.getDeltaMovement().equals(flight) && !arrow.isNoGravity(),
                    "the arrow did not get its flight back: " + arrow.getDeltaMovement()
                            + ", no gravity " + arrow.isNoGravity());
            // loosen reports false once nothing is saved, so releasing twice cannot apply the
            // flight again.
            helper.assertTrue(!Stasis.loosen(arrow), "the arrow was let go twice");

            // Joining the level hung, with no bubble holding it, lets the arrow go.
            Stasis.hang(arrow);
            // Posting the join event directly, with the loaded-from-disk flag set, imitates the
            // arrow being loaded back into the level while hung.
            NeoForge.EVENT_BUS.post(
                    new EntityJoinLevelEvent(arrow, helper.getLevel(), true));
            // After the event the flight, the gravity and the missing key must all match a
            // loosened arrow, because no stasis bubble holds it here.
            helper.assertTrue(arrow.getDeltaMovement().equals(flight) && !arrow.isNoGravity()
                            && !arrow.getPersistentData().contains("melnevex_magic:stasis_hang"),
                    "an arrow that loaded hung, with no bubble holding it, stayed hanging");
            helper.succeed();
        } finally {
            arrow.discard();
        }
    }

    /** An Overwhelmed caster reaches nothing: the cast is refused before a tuft is drawn. */
    private static void overwhelmedCannotCast(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = survivor(helper, "nrv", new Vec3(5.5, 1, 5.5));
        try {
            // Nerve at 0 overwhelms while mind_strain is on.
            Nerve.set(player, 0);
            helper.assertTrue(Nerve.overwhelmed(player), "Nerve at 0 did not overwhelm (is mind_strain off?)");

            Tuft.fill(player);
            // Tuft is read after filling, so a refused cast must leave it exactly equal; any draw,
            // however small, fails the exact float comparison.
            float before = Tuft.get(player);
            helper.assertTrue(!SpellCaster.cast(player, SpellExamples.byId("mend").spell(), null, true),
                    "an Overwhelmed player cast");
            helper.assertTrue(Tuft.get(player) == before, "the refused cast took tuft");
            helper.succeed();
        } finally {
            leave(helper, player);
        }
    }

    /** A Heat Ward keeps the caster's air in band in a hot cave, charges its Carnot price, and springs back when it ends. */
    private static void heatWardInHotCave(GameTestHelper helper) {
        floor(helper);
        // The cave is pinned at 104 °C across the pen; the same value is passed to
        // heatTuftPerSecond below, so both must change together.
        var cave = pinned(helper, 104, 1100);
        EnvironmentModifier.register(cave);
        // The mock stands at x 5.5 and looks east toward x 9, the block the test later reads
        // outside the ward.
        ServerPlayer player = mock(helper, new Vec3(5.5, 1, 5.5), new Vec3(9, 2, 5.5));
        try {
            ServerLevel level = helper.getLevel();
            // Guards the premise: if the cave were not hot, a reading in band would prove nothing
            // about the ward.
            helper.assertTrue(eyes(player).temperatureC() > 100,
                    "the cave is not hot: " + eyes(player).temperatureC());

            castPaid(helper, player, "heat_ward");
            helper.assertTrue(Wards.holds(player, Wards.Kind.HEAT)
                            && Conditions.has(player, Wards.HEAT_WARD.getId()),
                    "no Heat Ward held");
            double inside = eyes(player).temperatureC();
            // The ward must bring the reading at the caster's eyes into 15 to 26 °C, not merely
            // lower it.
            helper.assertTrue(inside >= 15 && inside <= 26,
                    "the reading at the caster left the band: " + inside);

            // 3.5 blocks off the cave is still hot.
            double beside = Environment.read(level, helper.absolutePos(new BlockPos(9, 2, 5))).temperatureC();
            helper.assertTrue(beside > 100, "the ward reached 3.5 blocks off: " + beside);

            // The price is the heat pump's, not a flat charge.
            Tuft.fill(player);
            float tuft = Tuft.get(player);
            double paid = Wards.upkeep(level, player, Wards.Kind.HEAT);
            // The charge must equal the heat-pump price for 104 °C within 1e-6 and also lie
            // between 0.05 and 0.08, which catches a formula that drifted along with the price
            // function.
            helper.assertTrue(Math.abs(paid - Wards.heatTuftPerSecond(104)) < 1e-6 && paid > 0.05 && paid < 0.08,
                    "a second of the ward at 104 °C is not its Carnot price: " + paid);
            // Tuft is a float, so the check allows 1e-3 between the tuft lost and the upkeep
            // returned.
            helper.assertTrue(Math.abs(tuft - Tuft.get(player) - paid) < 1e-3, "the upkeep was not taken from tuft");

            // Ending the ward lets the cave spring back.
            Conditions.end(player, Wards.HEAT_WARD.getId(), EndReason.REMOVED);
            helper.assertTrue(!Wards.holds(player, Wards.Kind.HEAT), "the ward outlived its condition");
            helper.assertTrue(eyes(player).temperatureC() > 100,
                    "the cave did not spring back: " + eyes(player).temperatureC());
            helper.succeed();
        } finally {
            // The modifier is removed and the condition ended again in finally, so a failed
            // assertion does not leave a hot pen or a standing ward to later tests.
            EnvironmentModifier.unregister(cave);
            Conditions.end(player, Wards.HEAT_WARD.getId(), EndReason.REMOVED);
            leave(helper, player);
        }
    }

    /** A Pressure Ward holds 1 atm at the caster under 4 atm of depth. */
    private static void pressureWard(GameTestHelper helper) {
        floor(helper);
        // The modifier sets pressure to 4 atm in kPa and scales oxygen by the same factor, so the
        // share of oxygen stays as it was; unlike pinned(), it applies in any medium.
        var deep = EnvironmentModifier.of(EnvironmentModifier.Source.WORLD, box(helper), (l, p, r) -> new Reading(
                r.medium(), Physics.atmToKpa(4), r.temperatureC(), r.oxygenKpa() * 4, r.depthM(),
                r.altitudeM(), r.zone(), r.salt(), r.floorM(), r.coverM(), r.trend()));
        EnvironmentModifier.register(deep);
        ServerPlayer player = mock(helper, new Vec3(5.5, 1, 5.5), new Vec3(9, 2, 5.5));
        try {
            castPaid(helper, player, "pressure_ward");
            // The reading at the caster's eyes must be exactly 1 atm, to within 1e-6.
            helper.assertTrue(Math.abs(eyes(player).pressureAtm() - 1) < 1e-6,
                    "the ward did not hold 1 atm: " + eyes(player).pressureAtm());

            // Holding back 3 atm costs about 1.8 tuft a second.
            double paid = Wards.upkeep(helper.getLevel(), player, Wards.Kind.PRESSURE);
            helper.assertTrue(Math.abs(paid - 1.82) < 0.03, "3 atm held is not 1.8 tuft a second: " + paid);

            Conditions.end(player, Wards.PRESSURE_WARD.getId(), EndReason.REMOVED);
            // With the ward ended, the eye reading must be back to the modifier's 4 atm.
            helper.assertTrue(Math.abs(eyes(player).pressureAtm() - 4) < 1e-6,
                    "the pressure did not come back: " + eyes(player).pressureAtm());
            helper.succeed();
        } finally {
            EnvironmentModifier.unregister(deep);
            Conditions.end(player, Wards.PRESSURE_WARD.getId(), EndReason.REMOVED);
            leave(helper, player);
        }
    }

    /** A Lee gives cover around the caster within its radius, and leaves the temperature alone. */
    private static void leeCutsWindChill(GameTestHelper helper) {
        floor(helper);
        // Pins -10 °C with no cover, so any cover read later comes from the Lee alone.
        var open = pinned(helper, -10, 0);
        EnvironmentModifier.register(open);
        ServerPlayer player = mock(helper, new Vec3(5.5, 1, 5.5), new Vec3(9, 2, 5.5));
        try {
            // Guards the premise: with cover already present, a positive reading after the cast
            // would prove nothing.
            helper.assertTrue(eyes(player).coverM() == 0, "the pen is not open sky: " + eyes(player).coverM());

            castPaid(helper, player, "lee");
            Reading in = eyes(player);
            // Block x 7 is 2 blocks from the caster's block at x 5 and must be covered; block x
            // 10, 5 blocks away, must not be, so the radius lies between them.
            Reading near = Environment.read(helper.getLevel(), helper.absolutePos(new BlockPos(7, 2, 5)));
            Reading out = Environment.read(helper.getLevel(), helper.absolutePos(new BlockPos(10, 2, 5)));
            // Cover at the caster must be positive but below 1, a partial lee rather than a full
            // roof.
            helper.assertTrue(in.coverM() > 0 && in.coverM() < 1, "the caster is not in the lee: cover " + in.coverM());
            helper.assertTrue(near.coverM() > 0, "the lee does not reach 2 blocks: cover " + near.coverM());
            helper.assertTrue(out.coverM() == 0, "the lee reached past its radius: cover " + out.coverM());

            // There is wind outside the lee for it to cut.
            helper.assertTrue(Wards.windMs(helper.getLevel(), player.blockPosition(), out) > 2,
                    "no wind outside the lee to cut");

            // A Lee changes no temperature.
            helper.assertTrue(in.temperatureC() == -10, "a Lee changed the air's temperature: " + in.temperatureC());

            Conditions.end(player, Wards.WARD_LEE.getId(), EndReason.REMOVED);
            helper.assertTrue(eyes(player).coverM() == 0, "the lee did not spring back");
            helper.succeed();
        } finally {
            EnvironmentModifier.unregister(open);
            Conditions.end(player, Wards.WARD_LEE.getId(), EndReason.REMOVED);
            leave(helper, player);
        }
    }

    /** Incubation answers from the local weather over the bed. */
    private static void incubationReadsLocalWeather(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The previous weather provider, possibly none, is kept so finally can reinstall it.
        LocalWeather before = LocalWeather.installed().orElse(null);
        var storm = new LocalWeather.Conditions(0.9f, 0.8f, 0.7f, 1, 0, 1, 0.97, -0.005);
        // The storm is returned only for this test's level; any other level gets the previous
        // provider's answer, or null when there was none.
        LocalWeather.install((l, x, z) -> l == level ? storm : before == null ? null : before.at(l, x, z));
        try {
            BlockPos bed = helper.absolutePos(new BlockPos(5, 1, 5));
            // A weather question with empty text, timestamped at the level's current game time.
            DreamerState.Question question = new DreamerState.Question("weather", "", level.getGameTime());

            // The non-lucid answer is checked by translation key and argument keys, not rendered
            // text, so the test does not depend on the language.
            Component vague = Incubation.answer(level, bed, question, false);
            helper.assertTrue(key(vague).equals("dream.melnevex_magic.incubation.weather.local"),
                    "the Gate did not read the local sky: " + key(vague));
            // The first argument must be the current-sky key ending in now.storm and the second
            // the pressure-trend key ending in glass.falling.
            Object[] args = ((TranslatableContents) vague.getContents()).getArgs();
            helper.assertTrue(key((Component) args[0]).endsWith("now.storm")
                            && key((Component) args[1]).endsWith("glass.falling"),
                    "the answer is not this place's storm and falling glass: " + vague.getString());

            // Lucidly the tendency is given as a number: -5.1 over three hours.
            Component lucid = Incubation.answer(level, bed, question, true);
            // The lucid answer carries the number in a sibling component whose key ends in
            // weather.detail; its first argument must be the string -5.1.
            Component detail = lucid.getSiblings().stream()
                    .filter(c -> key(c).endsWith("weather.detail")).findFirst().orElse(null);
            helper.assertTrue(detail != null
                            && "-5.1".equals(((TranslatableContents) detail.getContents()).getArgs()[0]),
                    "a lucid answer does not give the 3-hour change (-5.1 hPa): " + lucid);
            helper.succeed();
        } finally {
            // Reinstalls the saved provider, including null, so this storm does not leak into
            // other tests.
            LocalWeather.install(before);
        }
    }

    /**
     * A Battery Bank beside the caster gains 10 kJ for each tuft sold. Only
     * registered when Tech is loaded, since the block is Tech's.
     */
    private static void chargeFillsBatteryBank(GameTestHelper helper) {
        floor(helper);
        // The block is looked up by id at run time, so this class does not refer to the tech mod's
        // types.
        var bank = BuiltInRegistries.BLOCK
                .getOptional(BATTERY_BANK).orElse(null);
        if (bank == null) {
            // fail ends the test; a tech mod without the block is reported instead of being
            // skipped.
            helper.fail("Tech is loaded but has no " + BATTERY_BANK);
            return;
        }
        // The bank is 2.5 blocks east of the caster at x 5.5, and the mock looks at it.
        BlockPos at = new BlockPos(8, 1, 5);
        helper.setBlock(at, bank);
        ServerPlayer player = mock(helper, new Vec3(5.5, 1, 5.5), new Vec3(8, 1.5, 5.5));
        try {
            // The energy capability is looked up with no side, at the bank's absolute position.
            var energy = helper.getLevel().getCapability(
                    Capabilities.Energy.BLOCK,
                    helper.absolutePos(at), null);
            helper.assertTrue(energy != null, "the Battery Bank has no energy capability");
            // The stored energy is taken before the cast, so only the energy gained counts.
            long stored = energy.getAmountAsLong();

            // Static is cleared first, so after the cast staticOf reports only what this cast
            // sold.
            Exchange.setStatic(player, 0);
            castPaid(helper, player, "jump_start");

            long gained = energy.getAmountAsLong() - stored;
            double sold = Exchange.staticOf(player);
            // At least 4.9 tuft must be sold, and each tuft must add 10,000 J within 1 J; for
            // example 5 tuft sold must add 50,000 J.
            helper.assertTrue(sold > 4.9 && Math.abs(gained - sold * 10_000) < 1,
                    "the bank did not gain 10 kJ a tuft sold: " + gained + " J for " + String.format(Locale.ROOT, "%.2f", sold) + " tuft");
            helper.succeed();
        } finally {
            // Static is cleared again, so the mock does not carry a charge into another test.
            Exchange.setStatic(player, 0);
            leave(helper, player);
        }
    }

    // --- Infrastructure -----------------------------------------------------

    /** Casts an example spell and checks that it took its quoted price. */
    private static void castPaid(GameTestHelper helper, ServerPlayer player, String id) {
        // byId is followed by spell() with no check, so an unknown id fails here before any tuft
        // is spent.
        Spell spell = SpellExamples.byId(id).spell();
        Tuft.fill(player);
        float before = Tuft.get(player);
        // The price is worked out for the same player and place the cast uses, so the quote
        // matches what cast() will charge up front.
        var price = SpellPrice.of(player, spell, Place.of(helper.getLevel(), player));
        helper.assertTrue(price.refusal() == null, id + " was refused here: "
                + (price.refusal() == null ? "" : price.refusal().getString()));
        helper.assertTrue(SpellCaster.cast(player, spell, null, false), id + " was not cast");
        // Spent is the fall in tuft across the cast, widened to double before the comparison.
        double spent = before - Tuft.get(player);
        double upFront = price.upFront();
        // Per-target work is charged after the cast, so then the up-front price
        // is only the least that is taken.
        boolean later = price.lines().stream().anyMatch(l -> l.quote().kind()
                == Quote.Kind.PER_TARGET && l.quote().work() > 0);
        // With an up-front price of 2.0 and no per-target work, spent must lie strictly between
        // 1.99 and 2.01; with per-target work, anything from 1.99 up passes.
        helper.assertTrue(later ? spent >= upFront - 0.01 : Math.abs(spent - upFront) < 0.01,
                id + " took " + spent + " tuft, not its price " + upFront);
    }

    /** A modifier that pins the air's temperature and cover over the pen. */
    private static EnvironmentModifier pinned(GameTestHelper helper, double temperatureC, double coverM) {
        // Only readings in air are rewritten; other media pass through unchanged, and pressure,
        // oxygen and trend are kept from the incoming reading.
        return EnvironmentModifier.of(EnvironmentModifier.Source.WORLD, box(helper),
                (l, p, r) -> r.medium() != Reading.Medium.AIR ? r : new Reading(
                        r.medium(), r.pressureKpa(), temperatureC, r.oxygenKpa(), r.depthM(),
                        r.altitudeM(), r.zone(), r.salt(), r.floorM(), coverM, r.trend()));
    }

    /** The pen as a modifier's reach, so it covers a player standing in it. */
    private static EnvironmentModifier.Reach box(GameTestHelper helper) {
        // The reach runs from relative (0, 0, 0) to (10, 6, 10) in the test's own dimension,
        // covering the floor and the height where players stand.
        return EnvironmentModifier.Reach.blocks(helper.getLevel().dimension(),
                helper.absolutePos(new BlockPos(0, 0, 0)),
                helper.absolutePos(new BlockPos(10, 6, 10)));
    }

    /**
     * Reads at the block containing the eyes rather than the feet, so ward checks see the air the
     * player breathes.
     */
    private static Reading eyes(ServerPlayer player) {
        return Environment.read(player.level(), BlockPos.containing(player.getEyePosition()));
    }

    /**
     * Gives the translation key of a component, so assertions compare keys rather than rendered
     * text.
     */
    private static String key(Component c) {
        return c.getContents() instanceof TranslatableContents t ? t.getKey() : "";
    }

    /**
     * Resolved only when the battery test runs, and only looked up in the block registry.
     */
    private static final Identifier BATTERY_BANK =
            Identifier.fromNamespaceAndPath("melnevex_tech", "battery_bank_1");

    /**
     * An 11 by 11 stone floor at relative y 0 under the same x and z range as box(), so players
     * placed at y 1 stand on it.
     */
    private static void floor(GameTestHelper helper) {
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
            }
        }
    }

    /** A mock player with full tuft, standing at {@code feet} and looking at {@code look}. */
    private static ServerPlayer mock(GameTestHelper helper, Vec3 feet, Vec3 look) {
        // The player starts with full tuft and is then teleported, with zero motion and zero
        // rotation, to the absolute position of feet.
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        Tuft.fill(player);
        player.teleport(new TeleportTransition(helper.getLevel(), helper.absoluteVec(feet),
                Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
        // look runs after the teleport, because turning toward a point depends on where the eyes
        // are.
        look(helper, player, look);
        return player;
    }

    /** A survival player placed in the player list through an embedded connection. */
    private static ServerPlayer survivor(GameTestHelper helper, String prefix, Vec3 feet) {
        MinecraftServer server = helper.getLevel().getServer();
        // A random name, so runs do not reuse one.
        String name = prefix + Integer.toHexString(
                ThreadLocalRandom.current().nextInt(0x1000, 0xFFFF));
        GameProfile profile =
                new GameProfile(UUID.randomUUID(), name);
        // The listener cookie built from the profile supplies both the profile and the client
        // information the player is built with.
        var cookie = CommonListenerCookie
                .createInitial(profile, false);
        ServerPlayer player = new ServerPlayer(server, helper.getLevel(),
                cookie.gameProfile(), cookie.clientInformation());
        // The connection is given an in-memory Netty channel as a handler, so the player list can
        // place the player without a network socket.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        // Placing the player lists them on the server, where team and PvP checks look up players;
        // leave() removes them again.
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        // Survival mode is set after placing, so the player is never treated as creative when
        // rules are checked.
        player.setGameMode(GameType.SURVIVAL);
        player.teleport(new TeleportTransition(helper.getLevel(), helper.absoluteVec(feet),
                Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
        return player;
    }

    private static void look(GameTestHelper helper, ServerPlayer player, Vec3 at) {
        // Converts the relative point to absolute and turns the player's eyes toward it.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, helper.absoluteVec(at));
    }

    private static void join(GameTestHelper helper, Teams teams, int team,
                             ServerPlayer by, ServerPlayer who, TeamRole role) {
        // The invite and the accept both use the current wall-clock time, and each result is
        // asserted, so a refusal fails the test with its reason.
        TeamResult invited = teams.invite(by.getUUID(), team, who.getUUID(),
                who.getGameProfile().name(), role, System.currentTimeMillis());
        helper.assertTrue(invited.ok(), "invite refused: " + invited);
        TeamResult joined = teams.accept(who.getUUID(), who.getGameProfile().name(),
                team, System.currentTimeMillis());
        helper.assertTrue(joined.ok(), "join refused: " + joined);
    }

    private static void leave(GameTestHelper helper, ServerPlayer... players) {
        MinecraftServer server = helper.getLevel().getServer();
        // A player is removed only if the list still holds that same object under its UUID, so one
        // already removed or replaced is left alone.
        for (ServerPlayer p : players) {
            if (server.getPlayerList().getPlayer(p.getUUID()) == p) server.getPlayerList().remove(p);
        }
    }

    private static Identifier id(String path) {
        // Every test, function, environment and structure id of this class is in the
        // melnevex_magic namespace.
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }
}
