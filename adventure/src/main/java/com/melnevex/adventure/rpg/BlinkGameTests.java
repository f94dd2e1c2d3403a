package com.melnevex.adventure.rpg;

import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesSkills;
import com.melnevex.adventure.species.SpeciesState;
import com.melnevex.adventure.species.waking.Omen;
import com.melnevex.core.magic.SafeBlink;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Game tests for the Bunny's Burrow: it stops short of a wall, does not come up inside a
 * one-high tunnel, and a cancelled one neither moves the Bunny nor starts the cooldown.
 *
 * <p>Each mock player is created and removed inside the test that owns it.
 */
public final class BlinkGameTests {

  /** The structure every test runs in. */
  private static final Identifier PEN = Identifier.fromNamespaceAndPath("melnevex_adventure", "creature_pen");

  /**
   * Test functions are registered by name in this registry, and the test instances refer to them
   * by that same name.
   */
  private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
      DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_adventure");

  /** Test name -> tick budget. */
  private static final Map<String, Integer> TESTS = Map.of(
      "blink_stops_before_wall", 20,
      "blink_avoids_low_gap", 20,
      "blink_refused_costs_nothing", 20);

  /** Standing eye height of a player. */
  private static final double EYE = 1.62;

  static {
    // These names must match the keys of TESTS, because each test instance looks its function up
    // by the same id.
    FUNCTIONS.register("blink_stops_before_wall", () -> BlinkGameTests::stopsBeforeWall);
    FUNCTIONS.register("blink_avoids_low_gap", () -> BlinkGameTests::avoidsLowGap);
    FUNCTIONS.register("blink_refused_costs_nothing", () -> BlinkGameTests::refusedCostsNothing);
  }

  public static void install(IEventBus modBus) {
    FUNCTIONS.register(modBus);
    // The functions must be registered on the mod bus before the tests that name them are
    // registered.
    modBus.addListener(BlinkGameTests::register);
  }

  private static void register(RegisterGameTestsEvent event) {
    var env = event.registerEnvironment(id("blink"),
        new TestEnvironmentDefinition.AllOf());
    // Every test shares the one environment and the pen structure, with its own tick budget.
    TESTS.forEach((name, timeout) -> event.registerTest(id(name),
        new FunctionGameTestInstance(
            ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
            new TestData<>(env, PEN, timeout, 0, true, Rotation.NONE))));
  }

  // --- The tests ------------------------------------------------------------------------------

  /** A wall blocks the path: the Burrow stops in front of it, on the floor. */
  private static void stopsBeforeWall(GameTestHelper helper) {
    floor(helper);
    // A three-high wall across the lane, up past eye level, so there is no stepping over it.
    for (int y = 1; y <= 3; y++) {
      for (int z = 0; z <= 10; z++) {
        helper.setBlock(7, y, z, Blocks.STONE);
      }
    }
    var start = new Vec3(2.5, 1.0, 5.5);
    // Aimed at eye height, 1.0 + 1.62, so the look is level along the lane.
    var player = bunny(helper, start, new Vec3(10.5, 2.62, 5.5));
    try {
      SpeciesSkills.key(player, true);
      var at = helper.relativeVec(player.position());
      var box = player.getBoundingBox();
      // The wall's near face in absolute coordinates, which is where the box is compared against.
      double wall = helper.absoluteVec(new Vec3(7, 0, 0)).x;
      // A move of at least three blocks shows the Burrow went forward rather than failing on the
      // spot.
      helper.assertTrue(at.x - start.x >= 3,
          "the Bunny did not burrow toward the wall: at " + text(at));
      // The whole facing edge of the box, not the centreline.
      helper.assertTrue(box.maxX <= wall + 1.0E-6,
          "the Bunny came up in the wall: box reaches x " + text(box.maxX - wall) + " into it");
      helper.assertTrue(helper.getLevel().noCollision(player, box),
          "the Bunny's box collides where it came up, at " + text(at));
      helper.assertTrue(Math.abs(at.y - start.y) < 1.0E-6,
          "the Bunny left the floor: at " + text(at));
      // A Burrow that goes through must push the ready time past the current tick.
      helper.assertTrue(SpeciesData.state(player).skillReadyAt() > helper.getLevel().getGameTime(),
          "the Burrow went through but is not on cooldown");
    } finally {
      //  Must not leave a mock on the level between tests.
      leave(helper, player);
    }
    helper.succeed();
  }

  /** A one-high tunnel ahead: the Burrow stops at its mouth, standing on the floor. */
  private static void avoidsLowGap(GameTestHelper helper) {
    floor(helper);
    // A one-high tunnel from x 6 to 9: only the bottom layer is open, too low to stand in.
    for (int z = 0; z <= 10; z++) {
      for (int x = 6; x <= 9; x++) {
        helper.setBlock(x, 2, z, Blocks.STONE);
        helper.setBlock(x, 3, z, Blocks.STONE);
      }
      // And a wall closing the tunnel's far end.
      for (int y = 1; y <= 3; y++) {
        helper.setBlock(10, y, z, Blocks.STONE);
      }
    }
    var start = new Vec3(1.5, 1.0, 5.5);
    // Aimed down-forward into the tunnel.
    var aim = new Vec3(10.0, 1.3, 5.5);
    var player = bunny(helper, start, aim);
    try {
      SpeciesSkills.key(player, true);
      var at = helper.relativeVec(player.position());
      var box = player.getBoundingBox();
      double mouth = helper.absoluteVec(new Vec3(6, 0, 0)).x;
      helper.assertTrue(at.x - start.x >= 3,
          "the Bunny's Burrow did not move toward the tunnel: at " + text(at));
      // The box must end at the tunnel mouth, because standing inside the one-high gap does not
      // fit the player.
      helper.assertTrue(box.maxX <= mouth + 1.0E-6,
          "the Bunny's Burrow came up in the one-high tunnel: at " + text(at));
      helper.assertTrue(helper.getLevel().noCollision(player, box),
          "the Bunny's Burrow came up inside blocks, at " + text(at));
      // And it came up standing on the floor.
      helper.assertTrue(Math.abs(at.y - 1.0) < 1.0E-6,
          "the Bunny's Burrow did not come up standing on the floor: at " + text(at));
    } finally {
      //  Must not leave a mock on the level between tests.
      leave(helper, player);
    }
    helper.succeed();
  }

  /** A cancelled Burrow neither moves the Bunny nor starts the cooldown. */
  private static void refusedCostsNothing(GameTestHelper helper) {
    floor(helper);
    for (int y = 1; y <= 3; y++) {
      for (int z = 0; z <= 10; z++) {
        helper.setBlock(9, y, z, Blocks.STONE);
      }
    }
    var start = new Vec3(2.5, 1.0, 5.5);
    var player = bunny(helper, start, new Vec3(10.5, 2.62, 5.5));
    List<EntityTeleportEvent> seen = new ArrayList<>();
    // Only this test's player is cancelled, so teleports from other tests running at the same time
    // pass untouched.
    Consumer<EntityTeleportEvent> claim = event -> {
      if (event.getEntity() != player) {
        return;
      }
      seen.add(event);
      event.setCanceled(true);
    };
    // Registered on the global bus, so it must be unregistered in finally or it would cancel later
    // teleports.
    NeoForge.EVENT_BUS.addListener(EntityTeleportEvent.class, claim);
    try {
      var from = player.position();
      long ready = SpeciesData.state(player).skillReadyAt();
      SpeciesSkills.key(player, true);
      // The ability posts exactly one teleport event, marked as coming from the ability.
      helper.assertTrue(seen.size() == 1
              && seen.getFirst() instanceof SafeBlink.BlinkEvent blink
              && blink.getSource() == SafeBlink.Source.ABILITY,
          "the Bunny's Burrow posted no teleport event: " + seen);
      helper.assertTrue(player.position().equals(from),
          "a refused Burrow moved the Bunny to " + text(helper.relativeVec(player.position())));
      helper.assertTrue(SpeciesData.state(player).skillReadyAt() == ready,
          "a refused Burrow started the cooldown");
    } finally {
      NeoForge.EVENT_BUS.unregister(claim);
      //  Must not leave a mock on the level between tests.
      leave(helper, player);
    }
    helper.succeed();
  }

  // --- Helpers --------------------------------------------------------------------------------

  private static void floor(GameTestHelper helper) {
    for (int x = 0; x <= 10; x++) {
      for (int z = 0; z <= 10; z++) {
        // An eleven by eleven stone floor at y 0, so the player stands at a relative y of 1.
        helper.setBlock(x, 0, z, Blocks.STONE);
      }
    }
  }

  private static ServerPlayer bunny(GameTestHelper helper, Vec3 feet, Vec3 look) {
    var player = helper.makeMockServerPlayerInLevel();
    // Sets the Bunny species directly on a new state, with the current game time passed in.
    SpeciesData.set(player, SpeciesState.NEW
        .withSpecies(Species.BUNNY, 0, Omen.UNMARKED, false, helper.getLevel().getGameTime()));
    place(helper, player, feet, look);
    return player;
  }

  /** Moves the mock to {@code feet} and turns it to look at {@code look}. */
  private static void place(GameTestHelper helper, ServerPlayer player, Vec3 feet, Vec3 look) {
    // Zero velocity and zero rotation, then the lookAt call sets the facing.
    player.teleport(new TeleportTransition(helper.getLevel(),
        helper.absoluteVec(feet), Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
    player.lookAt(EntityAnchorArgument.Anchor.EYES, helper.absoluteVec(look));
  }

  /** Removes the mock player from the server's player list. */
  private static void leave(GameTestHelper helper, ServerPlayer player) {
    // Taking the mock off the player list removes it from the level between tests.
    helper.getLevel().getServer().getPlayerList().remove(player);
  }

  private static String text(Vec3 v) {
    // Locale.ROOT keeps the decimal point a dot whatever the host locale is.
    return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", v.x, v.y, v.z);
  }

  private static String text(double d) {
    return String.format(Locale.ROOT, "%.2f", d);
  }

  private static Identifier id(String path) {
    return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
  }

  private BlinkGameTests() {
  }
}
