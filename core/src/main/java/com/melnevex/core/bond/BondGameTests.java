/*
 * Defines in-world game tests for the bond and allegiance rules, using spawned mobs and players
 * joined through in-memory connections. registerFunctions puts each test body into the
 * test-function registry. register then adds a test for each name that points back at that
 * function by the same id, inside a shared structure and an environment with no parts. Each body
 * lays a stone floor, spawns what it needs and asserts through Allegiance, Bonds and Teams. Each
 * removes its players in a finally block, so a failed assertion still takes them off the server.
 */
package com.melnevex.core.bond;

import com.melnevex.core.team.TeamResult;
import com.melnevex.core.team.TeamRole;
import com.melnevex.core.team.Teams;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The bond tests, run in-world with real mobs and players.
 */
final class BondGameTests {

    /**
     * The structure every test runs in. The floor and all spawn positions below are relative to
     * it.
     */
    private static final Identifier ROOM = BondKinds.id("nerve_room");

    /** The tests and their tick budgets. */
    private static final Map<String, Integer> TESTS = Map.of(
            "bond_pet_and_owner", 40,
            "bond_team_members", 40,
            "bond_summon_survives_reload", 40);

    /** The function bodies, keyed by test name. */
    private static final Map<String, Supplier<Consumer<GameTestHelper>>> FUNCTIONS = Map.of(
            "bond_pet_and_owner", () -> BondGameTests::petAndOwner,
            "bond_team_members", () -> BondGameTests::teamMembers,
            "bond_summon_survives_reload", () -> BondGameTests::summonSurvivesReload);

    private BondGameTests() {}

    /**
     * Each supplier is called here, producing the method reference that is stored under the test's
     * id. The names must match those in TESTS, since register refers to each function by the same
     * id.
     */
    static void registerFunctions(RegisterEvent event) {
        event.register(Registries.TEST_FUNCTION, helper -> FUNCTIONS.forEach(
                (name, fn) -> helper.register(BondKinds.id(name), fn.get())));
    }

    static void register(RegisterGameTestsEvent event) {
        // An AllOf given no definitions, so this environment adds no setup of its own.
        Holder<TestEnvironmentDefinition<?>> environment =
                event.registerEnvironment(BondKinds.id("bonds"), new TestEnvironmentDefinition.AllOf());
        // Each test gets its 40 ticks to pass, no setup delay, counts as required and runs
        // unrotated. A name missing from FUNCTIONS would point at a function that was never
        // registered.
        TESTS.forEach((name, ticks) -> event.registerTest(BondKinds.id(name),
                new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, BondKinds.id(name)),
                        new TestData(environment, ROOM, ticks, 0, true, Rotation.NONE))));
    }

    /** The wolf stands with its owner: tamed, served, and standing with no one else. */
    private static void petAndOwner(GameTestHelper helper) {
        floor(helper);
        ServerPlayer owner = player(helper, "owner");
        ServerPlayer stranger = player(helper, "stranger");
        // The try covers everything after the players join: a failed assertion throws, and the
        // finally must still remove both players.
        try {
            Wolf wolf = helper.spawnWithNoFreeWill(EntityTypes.WOLF, new BlockPos(2, 1, 2));
            Zombie zombie = helper.spawnWithNoFreeWill(EntityTypes.ZOMBIE, new BlockPos(5, 1, 5));

            wolf.tame(owner);

            // Allegiance is checked in both directions, and the relation must come from the owner
            // bond kind with allied standing.
            helper.assertTrue(Allegiance.allied(wolf, owner) && Allegiance.allied(owner, wolf),
                    "a tamed wolf and its owner are not allies");
            Allegiance.Relation of = Allegiance.relation(owner, wolf);
            helper.assertTrue(of.standing() == Standing.ALLIED && of.kind().equals(BondKinds.OWNER.id()),
                    "the wolf's relation to its owner is " + of);

            // principal follows the wolf's bond to whoever it serves, which must be the owner's
            // UUID.
            helper.assertTrue(Allegiance.principal(wolf).id().equals(owner.getUUID()),
                    "the wolf does not serve its owner");
            helper.assertTrue(!Allegiance.allied(stranger, owner) && !Allegiance.allied(stranger, wolf),
                    "a stranger stands with the owner or the wolf");
            helper.assertTrue(!Allegiance.allied(zombie, owner) && !Allegiance.allied(zombie, wolf),
                    "a zombie stands with the owner or the wolf");

            // Harm from the wolf to its owner must be classed OWN, which the assertion message
            // treats as the wolf being kept from hurting its owner. The owner, in turn, may still
            // hurt the wolf.
            helper.assertTrue(Allegiance.harm(wolf, owner, null) == Allegiance.Harm.OWN,
                    "the wolf may hurt its owner: " + Allegiance.harm(wolf, owner, null));
            helper.assertTrue(Allegiance.mayHarm(owner, wolf),
                    "the owner may not hurt their own wolf");
            // mayTarget must accept the zombie and reject the owner as the wolf's target.
            helper.assertTrue(Allegiance.mayTarget(wolf, zombie) && !Allegiance.mayTarget(wolf, owner),
                    "the wolf aims at the wrong one");
            helper.succeed();
        } finally {
            leave(helper, owner, stranger);
        }
    }

    /** A team trusts its members, merely allies its guests, and knows nothing of strangers. */
    private static void teamMembers(GameTestHelper helper) {
        floor(helper);
        ServerPlayer leader = player(helper, "lead");
        ServerPlayer member = player(helper, "memb");
        ServerPlayer guest = player(helper, "gst");
        ServerPlayer stranger = player(helper, "strg");
        MinecraftServer server = helper.getLevel().getServer();
        Teams teams = Teams.get(server);
        // -1 marks that no team has been created yet, so the finally disbands only a team this
        // test made.
        int team = -1;
        try {
            // A random hex suffix below 0x10000 keeps the name apart from teams left by other
            // runs; a draw of 4660 gives "Bond Test 1234".
            TeamResult made = teams.create(leader.getUUID(), leader.getGameProfile().name(),
                    "Bond Test " + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x10000)), 0x3FD8B0);
            helper.assertTrue(made.ok(), "no team: " + made);
            team = made.team();
            // The member and the guest join by invite and accept, so each one's role comes from
            // its invite.
            join(helper, teams, team, leader, member, TeamRole.MEMBER);
            join(helper, teams, team, leader, guest, TeamRole.GUEST);

            // Members are trusted with the TEAM_TRUSTED kind. Guests are allies without trust,
            // whether paired with the leader or with a member. Strangers are neither.
            helper.assertTrue(Allegiance.trusted(leader, member)
                            && Allegiance.relation(leader, member).kind().equals(Allegiance.TEAM_TRUSTED),
                    "the leader and a member are not trusted: " + Allegiance.relation(leader, member));
            helper.assertTrue(Allegiance.allied(leader, guest) && !Allegiance.trusted(leader, guest),
                    "a guest is not just an ally: " + Allegiance.relation(leader, guest));
            helper.assertTrue(Allegiance.allied(member, guest) && !Allegiance.trusted(member, guest),
                    "a member and a guest are not just allies");
            helper.assertTrue(!Allegiance.allied(leader, stranger) && !Allegiance.allied(guest, stranger),
                    "a stranger is an ally");
            // The UUID overloads, which take the server, must give the same answers as the entity
            // ones.
            helper.assertTrue(Allegiance.trusted(server, leader.getUUID(), member.getUUID())
                            && !Allegiance.allied(server, leader.getUUID(), stranger.getUUID()),
                    "the UUID answers differ from the entity answers");

            Wolf wolf = helper.spawnWithNoFreeWill(EntityTypes.WOLF, new BlockPos(3, 1, 3));
            // Tamed by the member, the wolf is expected to be the leader's ally but not trusted by
            // the leader.
            wolf.tame(member);
            helper.assertTrue(Allegiance.allied(leader, wolf) && !Allegiance.trusted(leader, wolf),
                    "a teammate's wolf is not just an ally: " + Allegiance.relation(leader, wolf));

            // Friendly fire is off by default: the leader cannot hurt a member or a member's wolf,
            // while a stranger can.
            helper.assertTrue(!teams.team(team).orElseThrow().friendlyFire(),
                    "friendly fire is on by default");
            helper.assertTrue(Allegiance.harm(leader, member, null) == Allegiance.Harm.ALLY,
                    "the leader may hurt a member: " + Allegiance.harm(leader, member, null));
            ServerLevel level = helper.getLevel();
            // The health before any blow. The leader's hit must leave it unchanged, and only after
            // that must the stranger's hit lower it, so the two blows have to stay in this order.
            float full = wolf.getHealth();
            wolf.hurtServer(level, level.damageSources().playerAttack(leader), 2);
            helper.assertTrue(wolf.getHealth() == full,
                    "the leader's blow landed on the member's wolf with friendly fire off");
            wolf.hurtServer(level, level.damageSources().playerAttack(stranger), 2);
            helper.assertTrue(wolf.getHealth() < full,
                    "a stranger's blow did not land on the wolf");

            // Only the leader may switch friendly fire; once on, a member is no longer spared as an ally.
            TeamResult on = teams.setFriendlyFire(leader.getUUID(), team, true);
            // The switch must both succeed and be visible on the stored team.
            helper.assertTrue(on.ok() && teams.team(team).orElseThrow().friendlyFire(),
                    "friendly fire did not switch on: " + on);
            // A member's attempt to switch it back is refused with the code not_allowed, so
            // friendly fire stays on for the next check.
            helper.assertTrue(teams.setFriendlyFire(member.getUUID(), team, false).code().equals("not_allowed"),
                    "a member switched friendly fire");
            // With friendly fire on, harm from the leader to a member must no longer be classed
            // ALLY.
            helper.assertTrue(Allegiance.harm(leader, member, null) != Allegiance.Harm.ALLY,
                    "friendly fire on, and the leader is still refused as an ally");
            helper.succeed();
        } finally {
            // Disbands only when a team was made; otherwise the randomly named team would stay
            // among the server's teams.
            if (team >= 0) {
                teams.disband(leader.getUUID(), team);
            }
            leave(helper, leader, member, guest, stranger);
        }
    }

    /**
     * A summon is bound to its caster until its caster leaves, then is orphaned; its summon serves the caster;
     * and the bond survives a save and reload.
     */
    private static void summonSurvivesReload(GameTestHelper helper) {
        floor(helper);
        ServerPlayer caster = player(helper, "caster");
        // Set once the caster has been removed mid-test, so the finally does not remove them
        // again.
        boolean left = false;
        try {
            ServerLevel level = helper.getLevel();
            Zombie summon = helper.spawnWithNoFreeWill(EntityTypes.ZOMBIE, new BlockPos(2, 1, 2));
            Zombie wild = helper.spawnWithNoFreeWill(EntityTypes.ZOMBIE, new BlockPos(5, 1, 5));

            // A fresh zombie starts unbound. Binding it as a summon makes it bound and marks it as
            // a summon; it also allies it with the caster and classes its harm to the caster as
            // OWN.
            helper.assertTrue(Bonds.tie(summon) == Bonds.Tie.UNBOUND, "an unbound zombie is " + Bonds.tie(summon));
            helper.assertTrue(Bonds.bind(summon, caster, BondKinds.SUMMON), "the summon did not bind");
            helper.assertTrue(Bonds.tie(summon) == Bonds.Tie.BOUND && Bonds.isSummon(summon),
                    "the bound summon is " + Bonds.tie(summon));
            helper.assertTrue(Allegiance.allied(summon, caster)
                            && Allegiance.harm(summon, caster, null) == Allegiance.Harm.OWN,
                    "the summon is not its caster's ally, or may hurt them");
            helper.assertTrue(!Allegiance.allied(summon, wild), "the summon stands with a wild zombie");

            // Save the summon and load it back, as a reload would.
            TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
            // Writes the zombie's data without its type id. The type is supplied again to
            // EntityType.create, which builds a new zombie from that tag with the load spawn
            // reason without adding it to the level.
            summon.saveWithoutId(out);
            CompoundTag saved = out.buildResult();
            Entity loaded = EntityType.create(EntityTypes.ZOMBIE,
                            TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved),
                            level, EntitySpawnReason.LOAD)
                    .orElse(null);
            helper.assertTrue(loaded != null, "the summon does not load back");
            Bond bond = Bonds.of(loaded).orElse(null);
            // The bond read back must keep its master UUID, kind and master name. The message
            // prints the saved tag to show what was written.
            helper.assertTrue(bond != null && bond.master().equals(caster.getUUID())
                            && bond.kind().equals(BondKinds.SUMMON.id())
                            && bond.masterName().equals(caster.getGameProfile().name()),
                    "the bond did not come back whole: " + bond + " from " + saved);
            helper.assertTrue(Bonds.tie(loaded) == Bonds.Tie.BOUND && Allegiance.allied(loaded, caster),
                    "the reloaded summon is not its caster's");

            // A summon's summon serves the caster, and a bond loop is refused.
            Zombie second = helper.spawnWithNoFreeWill(EntityTypes.ZOMBIE, new BlockPos(4, 1, 2));
            // Binding to the summon rather than the caster still leads principal up the chain to
            // the caster. Binding the summon to its own summon would close a loop, so bind must
            // return false.
            helper.assertTrue(Bonds.bind(second, summon, BondKinds.SUMMON), "a summon's summon did not bind");
            helper.assertTrue(Allegiance.principal(second).id().equals(caster.getUUID()),
                    "a summon's summon does not serve the caster");
            helper.assertTrue(!Bonds.bind(summon, second, BondKinds.SUMMON), "a loop was allowed");

            // A creature bound to an absent master is away.
            Bonds.bind(wild, UUID.randomUUID(), "Nobody", BondKinds.SUBORDINATE);
            helper.assertTrue(Bonds.tie(wild) == Bonds.Tie.AWAY,
                    "a named creature of someone absent is " + Bonds.tie(wild));

            // Once the caster leaves, the summon is orphaned; a released creature is unbound.
            leave(helper, caster);
            left = true;
            helper.assertTrue(Bonds.tie(summon) == Bonds.Tie.ORPHANED && Bonds.orphaned(summon),
                    "the summon of a caster who left is " + Bonds.tie(summon));
            // release must report success and leave the creature unbound.
            helper.assertTrue(Bonds.release(wild) && Bonds.tie(wild) == Bonds.Tie.UNBOUND,
                    "a released creature is still bound");
            helper.succeed();
        } finally {
            if (!left) {
                leave(helper, caster);
            }
        }
    }

    /**
     * The given player invites who into the team with the given role, then who accepts. Both steps
     * must succeed or the test fails here.
     */
    private static void join(GameTestHelper helper, Teams teams, int team, ServerPlayer by, ServerPlayer who,
                             TeamRole role) {
        TeamResult invited = teams.invite(by.getUUID(), team, who.getUUID(), who.getGameProfile().name(), role,
                System.currentTimeMillis());
        helper.assertTrue(invited.ok(), "invite refused: " + invited);
        TeamResult joined = teams.accept(who.getUUID(), who.getGameProfile().name(), team, System.currentTimeMillis());
        helper.assertTrue(joined.ok(), "join refused: " + joined);
    }

    /**
     * Lays a 7 by 7 stone floor at relative y 0, with x and z from 0 to 6. Every spawn position
     * used sits on it at y 1.
     */
    private static void floor(GameTestHelper helper) {
        for (int x = 0; x <= 6; x++) {
            for (int z = 0; z <= 6; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
            }
        }
    }

    /**
     * A real player, joined through an in-process connection so the player hooks fire as for one who joined.
     */
    private static ServerPlayer player(GameTestHelper helper, String prefix) {
        MinecraftServer server = helper.getLevel().getServer();
        // The suffix is drawn from 0x1000 to 0xFFFE, so it always has four hex digits. "stranger"
        // plus four digits gives 12 characters, and the name is cut at 16, the game's profile name
        // limit.
        String name = prefix + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x1000, 0xFFFF));
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), name.substring(0, Math.min(16, name.length()))), false);
        ServerPlayer player = new ServerPlayer(server, helper.getLevel(), cookie.gameProfile(), cookie.clientInformation());
        // The embedded channel gives the connection an in-memory netty channel. This lets
        // placeNewPlayer run the normal join path and its player hooks without a network socket.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        // absoluteVec turns the test-relative point into world coordinates, at the centre of the
        // floor above block 3,3.
        player.setPos(helper.absoluteVec(new Vec3(3.5, 1, 3.5)));
        // Set explicitly so the player is in survival whatever the server's default mode is.
        player.setGameMode(GameType.SURVIVAL);
        return player;
    }

    /**
     * Removes a player only if the player list still holds this very object, so calling it twice,
     * or for a player already gone, does nothing.
     */
    private static void leave(GameTestHelper helper, ServerPlayer... players) {
        MinecraftServer server = helper.getLevel().getServer();
        for (ServerPlayer p : players) {
            if (server.getPlayerList().getPlayer(p.getUUID()) == p) {
                server.getPlayerList().remove(p);
            }
        }
    }
}
