/*
 * Builds five game tests. Each test creates two fresh void worlds joined by a doorway pair, then
 * checks how mobs react when a player crosses the doorway, is hit through it, or teleports past
 * it. Each test waits for Rig.ready, calls Rig.build, spawns its player and mobs, and moves the
 * player across with Rig.walkThrough. walkThrough gets the far world's readiness accepted by the
 * network before it calls the crossing service's seamless-cross handler. Assertions read follow
 * state from MobFollow.server() and look up the entities that arrived in the far world. Every test
 * calls Rig.close before succeed, and closeAtTimeout also closes the rig just before the time
 * limit, so a failing test still removes its worlds, portals and players.
 */
package com.melnevex.portals.gametest.mobs;

import com.melnevex.portals.command.PortalCommands;
import com.melnevex.portals.crossing.PortalCrossingService;
import com.melnevex.portals.crossing.PortalRules;
import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.dim.GeneratorSpec;
import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.dim.RuntimeDimensionManager;
import com.melnevex.portals.gametest.PlanetBench;
import com.melnevex.portals.mobs.DoorwaySight;
import com.melnevex.portals.mobs.MobFollow;
import com.melnevex.portals.net.DimensionReadyPayload;
import com.melnevex.portals.net.PortalNetwork;
import com.melnevex.portals.net.SeamlessCrossPayload;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalRegistry;
import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.Vec3d;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Game tests for mobs and doorways: two runtime void worlds joined by a doorway pair,
 * run on real server ticks with real physics and pathfinding.
 */
@EventBusSubscriber(modid = "melnevex_portals")
public final class MobPortalGameTests {
    /**
     * Namespace of the test function ids and test ids only; the worlds and portals the rig makes
     * use the "melnevex_portals" namespace instead.
     */
    static final String NAMESPACE = "melnevex_portals_mobs";

    /**
     * The tests build their own worlds, so they take the vanilla empty structure; the helper's
     * level is used only to reach the server and to construct players.
     */
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");
    /**
     * Each name here must match an id registered in registerFunctions, because registerTests
     * builds every test's function key from the same name through id.
     */
    private static final List<String> TESTS = List.of(
            "zombie_follows_player",
            "wolf_follows_owner",
            "zombie_hits_through_doorway",
            "wither_and_dragon_stay",
            "teleport_starts_no_trail");
    /**
     * The time limit of every test; the rig closes its worlds itself a few ticks before it.
     */
    private static final int MAX_TICKS = 24000;
    private static final int PATH_WAIT_TICKS = 100; // how long to wait for the zombie's path after the hit

    private MobPortalGameTests() {
    }

    /**
     * Registers each test body as a test function under id(name). Like registerTests, it does
     * nothing when PlanetBench.enabled() is true, so functions and tests are registered together
     * or not at all.
     */
    @SubscribeEvent
    public static void registerFunctions(RegisterEvent event) {
        if (PlanetBench.enabled()) {
            return;
        }
        event.register(Registries.TEST_FUNCTION, id("zombie_follows_player"), () -> MobPortalGameTests::zombieFollowsPlayer);
        event.register(Registries.TEST_FUNCTION, id("wolf_follows_owner"), () -> MobPortalGameTests::wolfFollowsOwner);
        event.register(Registries.TEST_FUNCTION, id("zombie_hits_through_doorway"), () -> MobPortalGameTests::zombieHitsThroughDoorway);
        event.register(Registries.TEST_FUNCTION, id("wither_and_dragon_stay"), () -> MobPortalGameTests::witherAndDragonStay);
        event.register(Registries.TEST_FUNCTION, id("teleport_starts_no_trail"), () -> MobPortalGameTests::teleportStartsNoTrail);
    }

    @SubscribeEvent
    public static void registerTests(RegisterGameTestsEvent event) {
        if (PlanetBench.enabled()) {
            return;
        }
        // An AllOf with no members, so this shared environment adds no setup of its own; each Rig
        // creates everything the test needs.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("server"),
                new TestEnvironmentDefinition.AllOf());
        for (String name : TESTS) {
            // Every test uses the one shared environment, the empty structure, the MAX_TICKS limit
            // and no rotation.
            TestData<Holder<TestEnvironmentDefinition<?>>> data = new TestData<>(
                    environment, EMPTY_STRUCTURE, MAX_TICKS, 0, true, Rotation.NONE);
            // The function key is built from the same id(name) that registerFunctions used, which
            // links the test to its body.
            GameTestInstance test = new FunctionGameTestInstance(
                    ResourceKey.create(Registries.TEST_FUNCTION, id(name)), data);
            event.registerTest(id(name), test);
        }
    }

    // ------------------------------------------------------------------ the tests

    /**
     * The player walks through the doorway; the zombie targeting it follows and arrives
     * in the far world with its target.
     */
    private static void zombieFollowsPlayer(GameTestHelper helper) {
        // The purpose string appears only in the generated world names; each test passes its own
        // seed, and the far world gets that seed plus one.
        Rig rig = new Rig(helper, "follow", 1179601996L);
        // The sequence lambdas may capture only effectively final locals, so one-element arrays
        // carry the spawned player and mob from one step to the next.
        ServerPlayer[] player = new ServerPlayer[1];
        Zombie[] zombie = new Zombie[1];
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(rig.ready(),
                        "the doorway chunks of the two worlds do not tick entities yet"))
                .thenExecute(() -> {
                    rig.build();
                    // Player and zombie stand on the same line through the middle of the doorway,
                    // the player at 3 and the zombie at 7 in the third pointOf argument.
                    player[0] = rig.player(helper, rig.near, Rig.NEAR_FRAME.pointOf(0.5, 0, 3));
                    zombie[0] = rig.mob(EntityTypes.ZOMBIE, rig.near, Rig.NEAR_FRAME.pointOf(0.5, 0, 7));
                    // In vanilla a zombie wearing a head item does not burn in daylight, so
                    // sunlight cannot kill it during the test.
                    helmet(zombie[0]);
                    // the target is set directly
                    zombie[0].setTarget(player[0]);
                    helper.assertTrue(zombie[0].getTarget() == player[0], "the zombie does not target the player");
                    // The player comes out at (-1.5, 0, 4) relative to the far doorway, off to one
                    // side; the view assertion below depends on that spot.
                    rig.walkThrough(player[0], new Vec3d(-1.5, 0, 4));
                    // The trail must already exist right after the walk, before any further tick,
                    // and must carry the reason TARGET.
                    MobFollow.Trail trail = MobFollow.server().trailOf(zombie[0]);
                    helper.assertTrue(trail != null && trail.reason() == MobFollow.Reason.TARGET,
                            "the zombie did not remember that its target went through the doorway: " + trail);
                    // If the player were still in straight view, the zombie could reach it by
                    // sight alone, so this keeps the test about the remembered trail.
                    helper.assertFalse(DoorwaySight.inView(zombie[0], player[0]),
                            "the fixture's player is still in the zombie's straight view through the doorway");
                })
                .thenWaitUntil(() -> {
                    // Polled every tick. The arrival is looked up by the zombie's original UUID,
                    // so the test requires the crossing to keep it.
                    Entity arrived = rig.far.getEntity(zombie[0].getUUID());
                    helper.assertTrue(arrived instanceof Zombie,
                            "the zombie has not come through the doorway: " + rig.describe(zombie[0]));
                    // The arrived zombie must still target the very same player object.
                    helper.assertTrue(((Zombie) arrived).getTarget() == player[0],
                            "the zombie came through without its target: "
                                    + ((Zombie) arrived).getTarget());
                })
                .thenExecute(() -> {
                    // Closing before succeed removes the worlds while the test is still running; a
                    // later call from the timeout hook returns at once because of the closed flag.
                    rig.close();
                    helper.succeed();
                });
        // Registered after the sequence; it acts only from tick MAX_TICKS - 5 on, that is tick
        // 23995.
        rig.closeAtTimeout(helper);
    }

    /** A tamed wolf follows its owner through the doorway. */
    private static void wolfFollowsOwner(GameTestHelper helper) {
        Rig rig = new Rig(helper, "pet", 1346720847L);
        ServerPlayer[] owner = new ServerPlayer[1];
        Wolf[] wolf = new Wolf[1];
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(rig.ready(),
                        "the doorway chunks of the two worlds do not tick entities yet"))
                .thenExecute(() -> {
                    rig.build();
                    // Owner at 2.5 and wolf at 6 on the same line through the middle of the near
                    // doorway.
                    owner[0] = rig.player(helper, rig.near, Rig.NEAR_FRAME.pointOf(0.5, 0, 2.5));
                    wolf[0] = rig.mob(EntityTypes.WOLF, rig.near, Rig.NEAR_FRAME.pointOf(0.5, 0, 6));
                    // Taming makes the owner the wolf's owner, which the OWNER trail and the
                    // arrival check both rely on.
                    wolf[0].tame(owner[0]);
                    // make sure the wolf stands and is free to follow
                    wolf[0].setOrderedToSit(false);
                    wolf[0].setInSittingPose(false);
                    helper.assertTrue(wolf[0].isOwnedBy(owner[0]), "the wolf was not tamed by the owner");
                    // The owner comes out at (-1, 0, 3) relative to the far doorway.
                    rig.walkThrough(owner[0], new Vec3d(-1, 0, 3));
                    MobFollow.Trail trail = MobFollow.server().trailOf(wolf[0]);
                    // For a pet the trail reason must be OWNER, not TARGET.
                    helper.assertTrue(trail != null && trail.reason() == MobFollow.Reason.OWNER,
                            "the wolf did not remember that its owner went through the doorway: " + trail);
                })
                .thenWaitUntil(() -> {
                    Entity arrived = rig.far.getEntity(wolf[0].getUUID());
                    helper.assertTrue(arrived instanceof Wolf,
                            "the wolf has not come through the doorway: " + rig.describe(wolf[0]));
                    // Ownership is checked on the far-world entity, so the tame state has to
                    // travel with the wolf.
                    helper.assertTrue(((Wolf) arrived).isOwnedBy(owner[0]),
                            "the wolf arrived without its owner");
                })
                .thenExecute(() -> {
                    rig.close();
                    helper.succeed();
                });
        rig.closeAtTimeout(helper);
    }

    /**
     * A zombie just in front of the near doorway hits a player standing just in front of
     * the far doorway, knocks it away from that doorway while staying in its own world,
     * and then paths through the doorway.
     */
    private static void zombieHitsThroughDoorway(GameTestHelper helper) {
        Rig rig = new Rig(helper, "hit", 1212765256L);
        ServerPlayer[] player = new ServerPlayer[1];
        Zombie[] zombie = new Zombie[1];
        // health and hitTick carry the player's starting health and the tick of the hit between
        // sequence steps.
        float[] health = new float[1];
        long[] hitTick = new long[1];
        // the cell just behind the near doorway, slightly above its floor
        Vec3d through = Rig.NEAR_FRAME.pointOf(0.5, 0.2 / Rig.NEAR_FRAME.height(), -0.9);
        // With a frame height of 3 the second pointOf argument is 0.2 / 3, about 0.067. The third,
        // -0.9, lies behind the near doorway. BlockPos.containing floors each coordinate to give
        // the cell the zombie's path is expected to target.
        BlockPos throughCell = BlockPos.containing(through.x(), through.y(), through.z());
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(rig.ready(),
                        "the doorway chunks of the two worlds do not tick entities yet"))
                .thenExecute(() -> {
                    rig.build();
                    // the zombie lands before the player is placed
                    zombie[0] = rig.mob(EntityTypes.ZOMBIE, rig.near, Rig.NEAR_FRAME.pointOf(0.5, 0, 0.55));
                    // The zombie stands 0.55 in front of the near doorway and is left to land
                    // first, so it is not falling when the player appears.
                    helmet(zombie[0]);
                })
                .thenWaitUntil(() -> helper.assertTrue(zombie[0].onGround(), "the zombie has not landed"))
                .thenExecute(() -> {
                    // The player stands 0.5 in front of the far doorway, so the two stand close
                    // together on either side of the linked doorways.
                    player[0] = rig.player(helper, rig.far, Rig.FAR_FRAME.pointOf(0.5, 0, 0.5));
                    // The next wait passes once the player's health drops below this value.
                    health[0] = player[0].getHealth();
                    // The test sets no target, so any targeting has to come from the zombie
                    // noticing the player through the doorway.
                    helper.assertTrue(zombie[0].getTarget() == null, "the zombie starts with a target");
                })
                .thenWaitUntil(() -> helper.assertTrue(player[0].getHealth() < health[0],
                        "the zombie has not hurt the player through the doorway: target "
                                + zombie[0].getTarget() + ", " + rig.describe(zombie[0])))
                .thenExecute(() -> {
                    // The damage must come from this zombie, matched by UUID.
                    LivingEntity attacker = player[0].getLastHurtByMob();
                    helper.assertTrue(attacker != null && attacker.getUUID().equals(zombie[0].getUUID()),
                            "the player was hurt by " + attacker + ", not the zombie");
                    // The zombie must still be in the near world; a hit after crossing would not
                    // test hitting through the doorway.
                    helper.assertTrue(!zombie[0].isRemoved() && zombie[0].level() == rig.near,
                            "the zombie went through before it hit: " + rig.describe(zombie[0]));
                    helper.assertTrue(zombie[0].getTarget() == player[0], "the zombie hit without targeting the player");
                    // the knockback has to point away from the far doorway, along its normal
                    Vec3 push = player[0].getDeltaMovement();
                    // The horizontal dot product is divided by the push's horizontal length. For
                    // example, a push with x 0.3 and z 0.4 and away (0, 0, 1) gives 0.4 / 0.5 =
                    // 0.8, which passes the 0.5 bound. A push shorter than 0.001 fails outright,
                    // which also avoids dividing by nearly zero.
                    double horizontal = Math.sqrt(push.x * push.x + push.z * push.z);
                    Vec3d away = Rig.FAR_FRAME.normal();
                    helper.assertTrue(horizontal > 0.001
                                    && (push.x * away.x() + push.z * away.z()) / horizontal > 0.5,
                            "the knockback " + push + " does not push the player away from the doorway ("
                                    + away + "), zombie " + rig.describe(zombie[0]));
                    // Saved so the next wait can give up PATH_WAIT_TICKS after this tick.
                    hitTick[0] = helper.getTick();
                })
                // wait for a path, but no longer than PATH_WAIT_TICKS after the hit
                .thenWaitUntil(() -> helper.assertTrue(zombie[0].getNavigation().getTargetPos() != null
                                || helper.getTick() - hitTick[0] >= PATH_WAIT_TICKS,
                        "the zombie has no path yet: " + rig.describe(zombie[0])))
                .thenExecute(() -> {
                    // The goal may be null here after the timeout; BlockPos.equals returns false
                    // for null, so the assertion reports it.
                    BlockPos goal = zombie[0].getNavigation().getTargetPos();
                    helper.assertTrue(throughCell.equals(goal),
                            "the zombie's path leads to " + goal + " " + (helper.getTick() - hitTick[0])
                                    + " ticks after the hit, not through the doorway at " + throughCell);
                    rig.close();
                    helper.succeed();
                });
        rig.closeAtTimeout(helper);
    }

    /**
     * A wither and the Ender Dragon neither set out after their target through the
     * doorway nor cross it when moved through its plane, while a zombie hunting the same
     * player does follow.
     */
    private static void witherAndDragonStay(GameTestHelper helper) {
        Rig rig = new Rig(helper, "bosses", 1112494931L);
        WitherBoss[] wither = new WitherBoss[1];
        EnderDragon[] dragon = new EnderDragon[1];
        // Each boss moves from 0.8 in front to 0.8 behind the near doorway in one jump. The bosses
        // stand at 0.25 and 0.75 across so they stay apart.
        Vec3d witherBefore = Rig.NEAR_FRAME.pointOf(0.25, 0.1, 0.8);
        Vec3d witherAfter = Rig.NEAR_FRAME.pointOf(0.25, 0.1, -0.8);
        Vec3d dragonBefore = Rig.NEAR_FRAME.pointOf(0.75, 0.1, 0.8);
        Vec3d dragonAfter = Rig.NEAR_FRAME.pointOf(0.75, 0.1, -0.8);
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(rig.ready(),
                        "the doorway chunks of the two worlds do not tick entities yet"))
                .thenExecute(() -> {
                    rig.build();
                    ServerPlayer player = rig.player(helper, rig.near, Rig.NEAR_FRAME.pointOf(0.5, 0, 2.5));
                    wither[0] = rig.mob(EntityTypes.WITHER, rig.near, Rig.NEAR_FRAME.pointOf(0.25, 0, 5));
                    dragon[0] = rig.mob(EntityTypes.ENDER_DRAGON, rig.near, Rig.NEAR_FRAME.pointOf(0.75, 0, 6));
                    // the control: a free hostile that does follow, so the crossing is known to be seen
                    Zombie zombie = rig.mob(EntityTypes.ZOMBIE, rig.near, Rig.NEAR_FRAME.pointOf(0.5, 0, 4));
                    helmet(zombie);
                    // Each hunter gets the player as target and must be a free hunter: AI on, not
                    // leashed, not riding. A missing trail could otherwise come from those states
                    // rather than from the boss rule.
                    for (Mob hunter : List.of(wither[0], dragon[0], zombie)) {
                        hunter.setTarget(player);
                        helper.assertTrue(hunter.getTarget() == player && !hunter.isNoAi()
                                        && !hunter.isLeashed() && !hunter.isPassenger(),
                                hunter.getType().getDescriptionId() + " is not a free hunter of the player");
                    }
                    // vanilla already refuses portals to both bosses
                    helper.assertTrue(PortalRules.traveller(wither[0]).equals(Optional.of(PortalRules.Refusal.CANNOT_USE_PORTALS)),
                            "vanilla lets a wither use a portal");
                    helper.assertTrue(PortalRules.traveller(dragon[0]).equals(Optional.of(PortalRules.Refusal.CANNOT_USE_PORTALS)),
                            "vanilla lets the Ender Dragon use a portal");
                    // mayFollow is asked directly before the walk: true for the control zombie,
                    // false for both bosses.
                    helper.assertTrue(MobFollow.mayFollow(zombie, MobFollow.Reason.TARGET), "a free zombie may not follow");
                    helper.assertFalse(MobFollow.mayFollow(wither[0], MobFollow.Reason.TARGET),
                            "a wither may follow through a doorway");
                    helper.assertFalse(MobFollow.mayFollow(dragon[0], MobFollow.Reason.TARGET),
                            "the Ender Dragon may follow through a doorway");
                    // The walk comes after the targets are set, so all three hunters have a target
                    // that crosses.
                    rig.walkThrough(player, new Vec3d(-1, 0, 3));
                    // If the control zombie has no trail, the crossing went unseen, and the
                    // missing boss trails below would prove nothing.
                    helper.assertTrue(MobFollow.server().trailOf(zombie) != null,
                            "the control zombie did not follow, so the crossing was not seen");
                    helper.assertTrue(MobFollow.server().trailOf(wither[0]) == null,
                            "the wither set out to follow through the doorway");
                    helper.assertTrue(MobFollow.server().trailOf(dragon[0]) == null,
                            "the Ender Dragon set out to follow through the doorway");
                    // freeze the bosses so that only the test moves them
                    for (Mob boss : List.of(wither[0], dragon[0])) {
                        boss.setNoAi(true);
                        boss.setNoGravity(true);
                    }
                    // place sets each boss in front of the doorway at rest, with its old position
                    // equal to the new one.
                    place(wither[0], witherBefore);
                    place(dragon[0], dragonBefore);
                })
                // move both bosses across the doorway plane
                .thenExecuteAfter(1, () -> {
                    // One tick after placing, both bosses are set behind the doorway plane. They
                    // have no AI and no gravity, so only the crossing logic could move them from
                    // here.
                    wither[0].setPos(witherAfter.toMinecraft());
                    dragon[0].setPos(dragonAfter.toMinecraft());
                })
                .thenExecuteAfter(3, () -> {
                    // Three ticks later each boss must still be in the near world and absent from
                    // the far one.
                    for (Mob boss : List.of(wither[0], dragon[0])) {
                        String name = boss.getType().getDescriptionId();
                        helper.assertTrue(!boss.isRemoved() && boss.level() == rig.near,
                                name + " left its world: " + rig.describe(boss));
                        helper.assertTrue(rig.far.getEntity(boss.getUUID()) == null,
                                name + " arrived in the far world");
                        // A signed distance below zero means behind the near doorway, since
                        // describe reports positive values as in front. A boss pushed back would
                        // read positive.
                        helper.assertTrue(Rig.NEAR_FRAME.signedDistance(Vec3d.of(boss.position())) < 0,
                                name + " was put back in front of the doorway instead of "
                                        + "passing it: " + rig.describe(boss));
                    }
                    rig.close();
                    helper.succeed();
                });
        rig.closeAtTimeout(helper);
    }

    /**
     * A teleport to the far world is not a crossing: it starts no trail for the zombie or
     * the wolf, while walking through the doorway afterwards does start the zombie's.
     */
    private static void teleportStartsNoTrail(GameTestHelper helper) {
        Rig rig = new Rig(helper, "teleport", 1413827653L);
        ServerPlayer[] player = new ServerPlayer[1];
        Zombie[] zombie = new Zombie[1];
        Wolf[] wolf = new Wolf[1];
        // Used twice: as the teleport destination relative to the far doorway, and as where
        // walkThrough leaves the player. Both cases end at the same spot.
        Vec3d aside = new Vec3d(-1.5, 0, 4);
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(rig.ready(),
                        "the doorway chunks of the two worlds do not tick entities yet"))
                .thenExecute(() -> {
                    rig.build();
                    // The player starts 0.3 in front of the near doorway, with the wolf at 5 and
                    // the zombie at 7 behind it.
                    player[0] = rig.player(helper, rig.near, Rig.NEAR_FRAME.pointOf(0.5, 0, 0.3));
                    zombie[0] = rig.mob(EntityTypes.ZOMBIE, rig.near, Rig.NEAR_FRAME.pointOf(0.5, 0, 7));
                    helmet(zombie[0]);
                    zombie[0].setTarget(player[0]);
                    wolf[0] = rig.mob(EntityTypes.WOLF, rig.near, Rig.NEAR_FRAME.pointOf(0.5, 0, 5));
                    wolf[0].tame(player[0]);
                    wolf[0].setOrderedToSit(false);
                    wolf[0].setInSittingPose(false);
                    // Both mobs must be allowed to follow, so a missing trail later can only come
                    // from the teleport not counting as a crossing.
                    helper.assertTrue(MobFollow.mayFollow(zombie[0], MobFollow.Reason.TARGET)
                            && MobFollow.mayFollow(wolf[0], MobFollow.Reason.OWNER),
                            "the zombie or the wolf may not follow");
                    // Snapshot of the crossing counter; the teleport must leave it unchanged.
                    long crossings = MobFollow.server().stats().crossings;
                    // straight to the far world, without walking through the doorway
                    Vec3d there = Rig.FAR_FRAME.pointOf(aside);
                    // Teleports with no relative flags, the current yaw and pitch 0. Both the
                    // boolean result and the player's new level must confirm that it reached the
                    // far world.
                    helper.assertTrue(player[0].teleportTo(rig.far, there.x(), there.y(), there.z(),
                                    Set.of(), player[0].getYRot(), 0.0F, true)
                                    && player[0].level() == rig.far,
                            "the teleport did not take the player to the far world");
                    helper.assertTrue(MobFollow.server().stats().crossings == crossings,
                            "the teleport was counted as a crossing");
                    helper.assertTrue(MobFollow.server().trailOf(zombie[0]) == null,
                            "the teleport started the zombie's trail");
                    helper.assertTrue(MobFollow.server().trailOf(wolf[0]) == null,
                            "the teleport started the wolf's trail");
                })
                // give the follow logic a few ticks to react
                .thenExecuteAfter(4, () -> {
                    // Four ticks on, neither mob may have started a trail.
                    helper.assertTrue(MobFollow.server().trailOf(zombie[0]) == null,
                            "the zombie set out after a teleport: " + rig.describe(zombie[0]));
                    helper.assertTrue(MobFollow.server().trailOf(wolf[0]) == null,
                            "the wolf set out after a teleport: " + rig.describe(wolf[0]));
                    // the control: walking through the doorway does start the zombie's trail
                    Rig.move(player[0], rig.near, Rig.NEAR_FRAME.pointOf(0.5, 0, 2.5));
                    // The teleport and move took the player out of the zombie's world and back, so
                    // the target is set again. This way the control does not depend on the earlier
                    // target surviving that trip.
                    zombie[0].setTarget(player[0]);
                    rig.walkThrough(player[0], aside);
                    MobFollow.Trail trail = MobFollow.server().trailOf(zombie[0]);
                    helper.assertTrue(trail != null && trail.reason() == MobFollow.Reason.TARGET,
                            "walking through the doorway did not start the zombie's trail "
                                    + "either, so the rig sees no crossing: " + trail);
                    rig.close();
                    helper.succeed();
                });
        rig.closeAtTimeout(helper);
    }

    // ------------------------------------------------------------------ the rig

    /**
     * Two runtime void worlds with a registered doorway pair between them, a floor and a
     * stone brick frame at each doorway, forced chunks and connected test players;
     * {@link #close()} removes all of it again.
     */
    private static final class Rig {
        /**
         * The near doorway sits at (8, 80, 8.5), 2 wide along +x and 3 high. The bricks from build
         * stand at x 7 and 10 with a lintel at y 83, leaving an opening from x 8 to 9 and y 80 to
         * 82 on the z 8 row.
         */
        static final PortalFrame NEAR_FRAME = PortalFrame.of(Vec3d.of(8.0, 80, 8.5),
                Vec3d.of(1, 0, 0), Vec3d.of(0, 1, 0), 2.0, 3.0);
        /**
         * The far doorway sits at (8.5, 80, 10) and runs toward -z. Its bricks stand at z 7 and 10
         * on the x 8 row with the lintel at y 83, leaving z 8 to 9 open.
         */
        static final PortalFrame FAR_FRAME = PortalFrame.of(Vec3d.of(8.5, 80, 10),
                Vec3d.of(0, 0, -1), Vec3d.of(0, 1, 0), 2.0, 3.0);
        /**
         * (8, 80, 8) lies in chunk (0, 0), the chunk forced in both worlds and covered by the
         * floor.
         */
        private static final BlockPos PROBE = new BlockPos(8, 80, 8);

        final MinecraftServer server;
        /**
         * Each rig has its own manager; it creates both worlds and deletes them again in close.
         */
        final RuntimeDimensionManager dimensions = new RuntimeDimensionManager();
        final DimensionDefinition nearDefinition;
        final DimensionDefinition farDefinition;
        final ServerLevel near;
        final ServerLevel far;
        /**
         * Random ids give this rig's endpoints names of their own in the server-wide portal
         * registry.
         */
        final Identifier nearDoor = uniquePortal("near");
        final Identifier farDoor = uniquePortal("far");
        /**
         * UUIDs of the spawned mobs. close looks each one up in both worlds because a mob may have
         * crossed.
         */
        final List<UUID> entities = new ArrayList<>();
        final List<ServerPlayer> players = new ArrayList<>();
        /**
         * This network instance is passed to the crossing service, and walkThrough registers the
         * far world's readiness on it before each crossing.
         */
        final PortalNetwork network = new PortalNetwork();
        /** Handles the walks through the doorway. */
        final PortalCrossingService crossings;

        /**
         * Sequence number for SeamlessCrossPayload; it is incremented before each use, so the
         * first crossing sends 1.
         */
        private int sequence;
        /**
         * Set at the start of close so that the cleanup runs at most once, even though
         * closeAtTimeout calls close on every late tick.
         */
        private boolean closed;

        Rig(GameTestHelper helper, String purpose, long seed) {
            server = helper.getLevel().getServer();
            // The two worlds get the seeds seed and seed + 1; both use the default dimension type
            // and a void generator.
            nearDefinition = new DimensionDefinition(uniqueDimension(purpose + "_near"),
                    PortalCommands.DEFAULT_TYPE, GeneratorSpec.voidWorld(seed), 0);
            farDefinition = new DimensionDefinition(uniqueDimension(purpose + "_far"),
                    PortalCommands.DEFAULT_TYPE, GeneratorSpec.voidWorld(seed + 1), 0);
            near = dimensions.createAndRecord(server, nearDefinition)
                    .orElseThrow(() -> new IllegalStateException("the near world was not created"));
            far = dimensions.createAndRecord(server, farDefinition)
                    .orElseThrow(() -> new IllegalStateException("the far world was not created"));
            // keep the doorway chunk of both worlds loaded
            near.setChunkForced(0, 0, true);
            far.setChunkForced(0, 0, true);

            // The portal registry lives in server-wide saved data, so both endpoints added here
            // must be removed in close.
            PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
            PortalRegistry portals = data.portals();
            // Each endpoint names the other as its link, which makes the pair work in both
            // directions.
            portals.put(new PortalEndpoint(nearDoor, near.dimension(), NEAR_FRAME,
                    Optional.of(farDoor), true));
            portals.put(new PortalEndpoint(farDoor, far.dimension(), FAR_FRAME,
                    Optional.of(nearDoor), true));
            data.touch();

            // The server is already running when a rig is made, so the service's start hook is
            // called here by hand.
            crossings = new PortalCrossingService(dimensions, network);
            crossings.onServerStarted(server);
        }

        /** Whether entities tick at the doorway in both worlds. */
        boolean ready() {
            // The tests wait on this before build, so blocks and mobs are placed only once both
            // doorway positions tick entities.
            return near.isPositionEntityTicking(PROBE) && far.isPositionEntityTicking(PROBE);
        }

        /** A stone floor over the chunk in each world and a stone brick frame around each doorway. */
        void build() {
            for (ServerLevel level : new ServerLevel[]{near, far}) {
                // The floor at y 79 sits just under the doorways' feet level 80 and spans x and z
                // from 0 to 15, the whole forced chunk.
                for (BlockPos pos : BlockPos.betweenClosed(0, 79, 0, 15, 79, 15)) {
                    // Only UPDATE_CLIENTS is passed, so the blocks are sent to clients without the
                    // neighbour updates of a full block update.
                    level.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
            for (int y = 80; y <= 83; y++) {
                frame(near, new BlockPos(7, y, 8));
                frame(near, new BlockPos(10, y, 8));
            }
            for (int x = 8; x <= 9; x++) {
                frame(near, new BlockPos(x, 83, 8));
            }
            for (int y = 80; y <= 83; y++) {
                frame(far, new BlockPos(8, y, 7));
                frame(far, new BlockPos(8, y, 10));
            }
            for (int z = 8; z <= 9; z++) {
                frame(far, new BlockPos(8, 83, z));
            }
        }

        /**
         * Places one stone brick block of a doorway frame.
         */
        private static void frame(ServerLevel level, BlockPos pos) {
            level.setBlock(pos, Blocks.STONE_BRICKS.defaultBlockState(), Block.UPDATE_CLIENTS);
        }

        /**
         * A survival player connected through an embedded channel, placed at the given
         * feet position in the given world.
         */
        ServerPlayer player(GameTestHelper helper, ServerLevel level, Vec3d feet) {
            CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                    new GameProfile(UUID.randomUUID(), "mobs-" + Integer.toHexString(
                            ThreadLocalRandom.current().nextInt(0x100000, 0xFFFFFF))), false);
            // The player is first constructed in the helper's level; move then puts it into the
            // requested world.
            ServerPlayer player = new ServerPlayer(server, helper.getLevel(),
                    cookie.gameProfile(), cookie.clientInformation());
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            // Gives the connection an embedded channel, so it can be placed without a real network
            // socket.
            new EmbeddedChannel(connection);
            // Places the player on the server's player list; close removes every player recorded
            // here.
            server.getPlayerList().placeNewPlayer(connection, player, cookie);
            players.add(player);
            player.setGameMode(GameType.SURVIVAL);
            move(player, level, feet);
            return player;
        }

        /**
         * Walks the player from just in front of the near doorway across it through the
         * crossing service, then moves it to the given point relative to the far doorway.
         */
        void walkThrough(ServerPlayer player, Vec3d farLocal) {
            // Every walk starts 0.3 in front of the near doorway, whatever the caller's earlier
            // position.
            move(player, near, NEAR_FRAME.pointOf(0.5, 0, 0.3));
            // a point just behind the near doorway has to come out just in front of the far one
            Vec3d arrival = PortalTransform.between(NEAR_FRAME, FAR_FRAME)
                    .mapPosition(NEAR_FRAME.pointOf(0.5, 0, -0.3));
            // With a 1e-6 tolerance, the mapped point must land 0.3 in front of the far doorway. A
            // mapping that gave -0.3 would mean the doorways join front to back.
            if (Math.abs(FAR_FRAME.signedDistance(arrival) - 0.3) > 1.0e-6) {
                throw new IllegalStateException("the fixture's doorways do not map front to front: " + arrival);
            }
            // The feet go 0.05 behind the near plane and 0.01 above the floor, just across the
            // doorway.
            Vec3d feet = NEAR_FRAME.pointOf(0.5, 0, -0.05).add(new Vec3d(0, 0.01, 0));
            move(player, near, feet);
            // The crossing is sent only after the network has accepted this player's readiness for
            // the far world; any other verdict stops the walk.
            PortalNetwork.Readiness.Verdict verdict = network.acceptReadiness(player,
                    DimensionReadyPayload.single(0, far.dimension().identifier(), true));
            if (verdict != PortalNetwork.Readiness.Verdict.ACCEPTED) {
                throw new IllegalStateException("the far world's readiness was not accepted: " + verdict);
            }
            // The velocity is -0.2 times the near normal, pointing from the front side into the
            // doorway. The sequence number is incremented first, so each payload differs from the
            // last.
            crossings.onSeamlessCross(player, new SeamlessCrossPayload(++sequence, nearDoor, feet,
                    player.getEyeHeight(), NEAR_FRAME.normal().scale(-0.2), player.getYRot(), player.getXRot()), false);
            // The service must have moved the player into the far world; otherwise the walk throws
            // and the test fails.
            if (player.level() != far) {
                throw new IllegalStateException("the crossing service refused the walk through the doorway: player in "
                        + player.level().dimension().identifier() + " at " + player.position());
            }
            // After the crossing, the player is repositioned relative to the far doorway.
            move(player, far, FAR_FRAME.pointOf(farLocal));
        }

        /** Teleports the player to the given feet position at rest and marks its client as loaded. */
        static void move(ServerPlayer player, ServerLevel level, Vec3d feet) {
            // The teleport carries zero velocity and pitch 0, and DO_NOTHING runs no follow-up
            // action.
            player.teleport(new TeleportTransition(level, feet.toMinecraft(), Vec3.ZERO,
                    player.getYRot(), 0, TeleportTransition.DO_NOTHING));
            // The embedded connection has no client to answer, so the player is told here that the
            // dimension change is done and that its client has loaded.
            player.hasChangedDimension();
            player.connection.markClientLoaded();
            // Clears any motion left from earlier steps, so the player stands still at the new
            // spot.
            player.setDeltaMovement(Vec3.ZERO);
        }

        <T extends Mob> T mob(EntityType<T> type, ServerLevel level, Vec3d feet) {
            T mob = type.create(level, EntitySpawnReason.COMMAND);
            if (mob == null) {
                throw new IllegalStateException("no " + type + " was made");
            }
            // Body and head both face yaw 180, so every mob starts with the same heading.
            mob.snapTo(feet.x(), feet.y(), feet.z(), 180.0F, 0.0F);
            mob.setYHeadRot(180.0F);
            // Required persistence keeps the mob from despawning during a long test.
            mob.setPersistenceRequired();
            level.addFreshEntity(mob);
            entities.add(mob.getUUID());
            return mob;
        }

        /**
         * Builds the failure-message text. It takes the far copy from the far world by UUID, so it
         * still reports correctly after the mob has crossed.
         */
        String describe(Mob mob) {
            MobFollow.Trail trail = MobFollow.server().trailOf(mob);
            Entity far = this.far.getEntity(mob.getUUID());
            return "level " + mob.level().dimension().identifier().getPath()
                    + ", removed " + mob.getRemovalReason() + ", at " + mob.position()
                    + ", in front of the near doorway by " + NEAR_FRAME.signedDistance(Vec3d.of(mob.position()))
                    + ", trail " + (trail == null ? "none" : trail.reason())
                    + ", navigation done " + mob.getNavigation().isDone()
                    + ", far copy " + (far == null ? "none" : far.position())
                    + ", tick " + server.getTickCount();
        }

        /**
         * Hooks close into every tick; because of the closed flag the cleanup runs only once, from
         * tick MAX_TICKS - 5 on.
         */
        void closeAtTimeout(GameTestHelper helper) {
            helper.onEachTick(() -> {
                // close a few ticks before the time limit
                if (helper.getTick() >= MAX_TICKS - 5) {
                    close();
                }
            });
        }

        void close() {
            if (closed) {
                return;
            }
            closed = true;
            // Players go first, then recorded mobs in either world, then both portal endpoints,
            // then the forced chunks, and last the worlds themselves.
            for (ServerPlayer player : players) {
                server.getPlayerList().remove(player);
            }
            for (UUID id : entities) {
                for (ServerLevel level : new ServerLevel[]{near, far}) {
                    Entity entity = level.getEntity(id);
                    if (entity != null) {
                        entity.discard();
                    }
                }
            }
            PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
            data.portals().remove(nearDoor);
            data.portals().remove(farDoor);
            data.touch();
            near.setChunkForced(0, 0, false);
            far.setChunkForced(0, 0, false);
            // Each delete returns a message when it fails; either message makes close throw with
            // both texts.
            Optional<String> removedNear = dimensions.delete(server, nearDefinition.id(), true);
            Optional<String> removedFar = dimensions.delete(server, farDefinition.id(), true);
            if (removedNear.isPresent() || removedFar.isPresent()) {
                throw new IllegalStateException("world cleanup failed: "
                        + removedNear.orElse("") + " " + removedFar.orElse(""));
            }
        }
    }

    /**
     * Gives a mob a netherite helmet, which protects zombies from burning in daylight.
     */
    private static void helmet(Mob mob) {
        mob.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.NETHERITE_HELMET));
    }

    /** Puts an entity at the given feet position, at rest and without interpolation. */
    private static void place(Entity entity, Vec3d feet) {
        entity.setPos(feet.x(), feet.y(), feet.z());
        entity.setDeltaMovement(Vec3.ZERO);
        entity.setOldPosAndRot();
    }

    /**
     * A random UUID without dashes adds 32 lowercase hex characters, so each rig's world has a
     * path of its own.
     */
    private static Identifier uniqueDimension(String purpose) {
        return Identifier.fromNamespaceAndPath("melnevex_portals",
                "gametest_mobs_" + purpose + "_" + UUID.randomUUID().toString().replace("-", ""));
    }

    /**
     * Built the same way as uniqueDimension, with a separate "portal" prefix, so portal ids and
     * world ids do not clash.
     */
    private static Identifier uniquePortal(String purpose) {
        return Identifier.fromNamespaceAndPath("melnevex_portals",
                "gametest_mobs_portal_" + purpose + "_" + UUID.randomUUID().toString().replace("-", ""));
    }

    /**
     * Prefixes a test name with the test namespace; it is used for both the function id and the
     * test id.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, path);
    }
}
