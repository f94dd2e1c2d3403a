package com.melnevex.adventure.magic;

import com.melnevex.adventure.rpg.Race;
import com.melnevex.adventure.rpg.RaceAbilities;
import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.rpg.Skill;
import com.melnevex.adventure.rpg.Tuft;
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
 * Game tests for the Blink: the Elf's racial ability and the Bolt, Blink spell, run by a
 * mock player against real blocks.
 *
 * <p>Each test builds a stone floor, adds walls or a low tunnel, aims the player into them
 * and checks where the player ended up, what it cost, and that a cancelled teleport event
 * leaves everything as it was.
 */
public final class BlinkGameTests {

    private static final Identifier PEN = Identifier.fromNamespaceAndPath("melnevex_adventure", "creature_pen");

    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_adventure");

    /**
     * Test name to its time limit in ticks; every name here needs a matching function registered
     * below, or the test has nothing to run.
     */
    private static final Map<String, Integer> TESTS = Map.of(
            "blink_stops_before_wall", 20,
            "blink_avoids_low_gap", 20,
            "blink_refused_costs_nothing", 20);

    /**
     * Standing eye height of a player, so aims given as 1 + EYE point level with the eyes.
     */
    private static final double EYE = 1.62;

    private static final Spell BOLT_BLINK = Spell.of(Spell.Trigger.CAST, Glyph.BOLT, Glyph.BLINK);

    static {
        FUNCTIONS.register("blink_stops_before_wall", () -> BlinkGameTests::stopsBeforeWall);
        FUNCTIONS.register("blink_avoids_low_gap", () -> BlinkGameTests::avoidsLowGap);
        FUNCTIONS.register("blink_refused_costs_nothing", () -> BlinkGameTests::refusedCostsNothing);
    }

    public static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(BlinkGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        // One shared environment for all three tests, with no extra conditions.
        Holder<TestEnvironmentDefinition<?>> env =
                event.registerEnvironment(id("blink"), new TestEnvironmentDefinition.AllOf());
        // Each test runs in the creature_pen structure, unrotated, with zero setup ticks; the true
        // flag marks it required.
        TESTS.forEach((name, ticks) -> event.registerTest(
                id(name),
                new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData(env, PEN, ticks, 0, true, Rotation.NONE))));
    }

    // --- A wall closes the corridor. The Elf stops short of it, not inside it. ---

    private static void stopsBeforeWall(GameTestHelper helper) {
        floor(helper);
        // A wall across the whole corridor.
        for (int y = 1; y <= 3; y++) {
            for (int z = 0; z <= 10; z++) {
                // Columns x 7, y 1 to 3, across all of z 0 to 10, so no path around the wall
                // exists.
                helper.setBlock(7, y, z, Blocks.STONE);
            }
        }

        Vec3 start = new Vec3(2.5, 1, 5.5);
        // The aim point lies past the wall at eye height, so the line of sight hits the wall's
        // face.
        ServerPlayer player = elf(helper, start, new Vec3(10.5, 1 + EYE, 5.5));
        try {
            RaceAbilities.use(player);

            Vec3 at = helper.relativeVec(player.position());
            AABB box = player.getBoundingBox();
            // The wall's near face in absolute x; block 7 spans 7 to 8, so its face is at 7.
            double wall = helper.absoluteVec(new Vec3(7, 0, 0)).x;

            // A move of at least three blocks rules out a Blink that stayed put or fell back near
            // the start.
            helper.assertTrue(at.x - start.x >= 3.0,
                    "the Elf did not blink toward the wall: at " + text(at));

            // A millionth of a block of slack. Touching the stones is fine; being sunk in
            // them is not.
            helper.assertTrue(box.maxX <= wall + 1.0e-6,
                    "the Elf landed in the wall: box reaches x " + text(box.maxX - wall) + " into it");
            // Checks the whole box, not only its x extent, against every block.
            helper.assertTrue(helper.getLevel().noCollision(player, box),
                    "the Elf's box collides where it landed, at " + text(at));

            // We did not take a step UP the face of it, or off the edge.
            helper.assertTrue(Math.abs(at.y - start.y) < 1.0e-6,
                    "the Elf left the floor: at " + text(at));

            // A Blink that went through starts the cooldown.
            helper.assertTrue(RpgData.rpg(player).abilityReadyAt() > helper.getLevel().getGameTime(),
                    "the Blink went through but is not on cooldown");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    // --- A one-high gap is too low to stand in, so we land short of it. -------

    /**
     * Stone at heights 2 and 3 from x 6 to 9 leaves a tunnel one block high, closed at its
     * far end by a wall at x 10. Aimed into the tunnel, both the spell and the Elf's Blink
     * must stop at its mouth, standing on the floor.
     */
    private static void avoidsLowGap(GameTestHelper helper) {
        floor(helper);
        // The tunnel roof, x 6 to 9.
        for (int z = 0; z <= 10; z++) {
            for (int x = 6; x <= 9; x++) {
                // Roof at heights 2 and 3 leaves only y 1 open, too low for a player box about 1.8
                // high.
                helper.setBlock(x, 2, z, Blocks.STONE);
                helper.setBlock(x, 3, z, Blocks.STONE);
            }
            // A wall closing the far end of the tunnel.
            for (int y = 1; y <= 3; y++) {
                helper.setBlock(10, y, z, Blocks.STONE);
            }
        }

        Vec3 start = new Vec3(1.5, 1, 5.5);
        // The aim sits 1.3 up, inside the one-high opening, so the line enters the tunnel rather
        // than striking the roof.
        Vec3 aim = new Vec3(10, 1.3, 5.5);   // inside the tunnel, at its far wall

        ServerPlayer player = elf(helper, start, aim);
        try {
            // The spell first; a cast that moves the caster must also take tuft.
            float tuft = Tuft.get(player);
            // null and false are passed straight to the caster; the test depends only on the Bolt,
            // Blink spell being cast by a filled-up Elf.
            helper.assertTrue(SpellCaster.cast(player, BOLT_BLINK, null, false),
                    "the Bolt, Blink spell was not cast");
            outsideGap(helper, player, start, "the spell");
            // Tuft was filled in elf(), so any spend shows as a drop.
            helper.assertTrue(Tuft.get(player) < tuft, "the spell moved the caster but took no tuft");

            // Back to the start, then the Elf's own Blink.
            place(helper, player, start, aim);
            // Re-placing also resets the look, since the spell's move left the player facing
            // elsewhere.
            RaceAbilities.use(player);
            outsideGap(helper, player, start, "the Elf's Blink");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    /** We made it as far as the gap — and not a step across the lip of it. */
    private static void outsideGap(GameTestHelper helper, ServerPlayer player, Vec3 start, String what) {
        Vec3 at = helper.relativeVec(player.position());
        AABB box = player.getBoundingBox();

        // Block 6 is the first roof column, so its west face at x 6 is the tunnel's mouth.
        double mouth = helper.absoluteVec(new Vec3(6, 0, 0)).x;
        helper.assertTrue(at.x - start.x >= 3.0,
                what + " did not move toward the tunnel: at " + text(at));
        helper.assertTrue(box.maxX <= mouth + 1.0e-6,
                what + " landed in the one-high tunnel: at " + text(at));
        helper.assertTrue(helper.getLevel().noCollision(player, box),
                what + " landed inside blocks, at " + text(at));
        // Feet exactly on the floor top at y 1; 1.0e-6 absorbs rounding only.
        helper.assertTrue(Math.abs(at.y - 1) < 1.0e-6,
                what + " did not land standing on the floor: at " + text(at));
    }

    // --- Refused leaves everything exactly as it found it. ------------------------------

    /**
     * A cancelled {@link SafeBlink.BlinkEvent} must leave the player where they were, with
     * no cooldown started and no tuft spent, both for the Elf's Blink and for the spell.
     */
    private static void refusedCostsNothing(GameTestHelper helper) {
        floor(helper);
        for (int y = 1; y <= 3; y++) {
            for (int z = 0; z <= 10; z++) {
                // The wall sits farther out than in the first test, at x 9, so a real landing spot
                // exists and only the event's cancellation stops the move.
                helper.setBlock(9, y, z, Blocks.STONE);
            }
        }

        Vec3 start = new Vec3(2.5, 1, 5.5);
        ServerPlayer player = elf(helper, start, new Vec3(10.5, 1 + EYE, 5.5));

        // Cancel every teleport event for this player, and keep them to check.
        List<EntityTeleportEvent> seen = new ArrayList<>();
        // Filters by player so teleports of other entities during the test are neither counted nor
        // cancelled.
        Consumer<EntityTeleportEvent> claim = event -> {
            if (event.getEntity() != player) return;
            seen.add(event);
            event.setCanceled(true);
        };
        NeoForge.EVENT_BUS.addListener(EntityTeleportEvent.class, claim);
        try {
            Vec3 from = player.position();
            long ready = RpgData.rpg(player).abilityReadyAt();
            float tuft = Tuft.get(player);

            RaceAbilities.use(player);
            // Exactly one event, from the ability; a second or a plain teleport event fails the
            // check.
            helper.assertTrue(seen.size() == 1 && seen.getFirst() instanceof SafeBlink.BlinkEvent blink
                            && blink.getSource() == SafeBlink.Source.ABILITY,
                    "the Elf's Blink posted no teleport event: " + seen);
            // Vec3 equality is exact: even a tiny nudge counts as a move.
            helper.assertTrue(player.position().equals(from), "a refused Blink moved the Elf to "
                    + text(helper.relativeVec(player.position())));
            helper.assertTrue(RpgData.rpg(player).abilityReadyAt() == ready,
                    "a refused Blink started the cooldown");

            // The spell must be refused the same way, and cost nothing.
            helper.assertTrue(!SpellCaster.cast(player, BOLT_BLINK, null, false),
                    "a refused Bolt, Blink spell still counted as cast");
            // The spell's event must be the second one seen, carrying the SPELL source.
            helper.assertTrue(seen.size() == 2
                            && seen.get(1) instanceof SafeBlink.BlinkEvent blink1
                            && blink1.getSource() == SafeBlink.Source.SPELL,
                    "the spell posted no teleport event: " + seen);
            helper.assertTrue(player.position().equals(from),
                    "a refused spell moved the caster to " + text(helper.relativeVec(player.position())));
            helper.assertTrue(Tuft.get(player) == tuft,
                    "a refused spell took tuft: " + tuft + " before, " + Tuft.get(player) + " after");
        } finally {
            // Unregistered before leave, so later tests' teleports are not cancelled by this
            // listener.
            NeoForge.EVENT_BUS.unregister(claim);
            leave(helper, player);
        }
        helper.succeed();
    }

    // --- helpers -------------------------------------------------------------------------

    private static void floor(GameTestHelper helper) {
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
            }
        }
    }

    private static ServerPlayer elf(GameTestHelper helper, Vec3 feet, Vec3 look) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // Race ELF gives the racial Blink; the Arcana total for level 8 is what lets the spell be
        // cast.
        player.setData(RpgData.RPG, RpgData.rpg(player)
                .withRace(Race.ELF).plusSkill(Skill.ARCANA, Skill.totalForLevel(8)));
        Tuft.fill(player);
        place(helper, player, feet, look);
        return player;
    }

    private static void place(GameTestHelper helper, ServerPlayer player, Vec3 feet, Vec3 look) {
        // Stand the player at feet and turn their eyes toward look.
        player.teleport(new TeleportTransition(helper.getLevel(), helper.absoluteVec(feet),
                Vec3.ZERO, 0f, 0f, TeleportTransition.DO_NOTHING));
        player.lookAt(EntityAnchorArgument.Anchor.EYES, helper.absoluteVec(look));
    }

    private static void leave(GameTestHelper helper, ServerPlayer player) {
        // Removes the mock player from the server so it does not linger into other tests.
        helper.getLevel().getServer().getPlayerList().remove(player);
    }

    /** The vector as {@code (x, y, z)} with two decimals. */
    private static String text(Vec3 v) {
        return String.format(java.util.Locale.ROOT, "(%.2f, %.2f, %.2f)", v.x, v.y, v.z);
    }

    private static String text(double d) {
        return String.format(java.util.Locale.ROOT, "%.2f", d);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
    }

    private BlinkGameTests() { }
}
