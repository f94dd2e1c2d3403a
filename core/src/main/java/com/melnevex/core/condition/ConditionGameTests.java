/*
 * GameTests that drive vanilla mechanics (a bite, an arrow, a potion, a beacon, milk, repeated
 * doses) and the condition API, then check the origins, end records and sync output that
 * `Conditions` and `ConditionData` report. The static block fills a deferred register of test
 * functions. `install` attaches it to the mod bus along with a listener that, on
 * `RegisterGameTestsEvent`, registers one test instance per name in `TESTS` plus a test-only
 * provider. Each test joins throwaway players over embedded connections and removes them with
 * `leave` before a result is reported. `PROVIDER_PLAYERS` is the one piece of shared state:
 * `providerNoChurn` adds and removes a UUID, and the provider's `collect` reads it.
 */
package com.melnevex.core.condition;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.monster.spider.CaveSpider;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * GameTests for condition origins, expiry, providers and syncing. They are
 * registered as plain test functions in an empty structure.
 */
public final class ConditionGameTests {
    /**
     * The vanilla empty structure; the one test that needs blocks (the beacon) places them itself.
     */
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");
    /**
     * Filled by the static block at class initialisation, so every entry exists before `install`
     * hands the register to the mod bus.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_core");
    /** The marker condition applied by the tests. */
    static final Identifier MARKER = id("gametest_marker");
    /** Granted only to test players, by a provider registered below. */
    static final Identifier PROVIDED = id("gametest_state");
    /**
     * A concurrent set, because test callbacks add and remove entries while the provider's
     * `collect` reads it.
     */
    private static final Set<UUID> PROVIDER_PLAYERS = ConcurrentHashMap.newKeySet();
    /**
     * Each name is both a `FUNCTIONS` key and a test id (see `function`), so an entry here needs a
     * matching registration in the static block.
     */
    private static final String[] TESTS = {
            "origin_entity", "origin_arrow_owner", "origin_item_in_use", "origin_beacon",
            "origin_unknown", "milk_clears_origins", "weaker_dose_ignored",
            "stored_expires", "provider_no_churn", "sync_owner_only"
    };

    static {
        // Each supplier returns a method reference that serves as the `Consumer<GameTestHelper>`
        // the test-function registry stores.
        FUNCTIONS.register("origin_entity", () -> ConditionGameTests::originEntity);
        FUNCTIONS.register("origin_arrow_owner", () -> ConditionGameTests::originArrowOwner);
        FUNCTIONS.register("origin_item_in_use", () -> ConditionGameTests::originItemInUse);
        FUNCTIONS.register("origin_beacon", () -> ConditionGameTests::originBeacon);
        FUNCTIONS.register("origin_unknown", () -> ConditionGameTests::originUnknown);
        FUNCTIONS.register("milk_clears_origins", () -> ConditionGameTests::milkClearsOrigins);
        FUNCTIONS.register("weaker_dose_ignored", () -> ConditionGameTests::weakerDoseIgnored);
        FUNCTIONS.register("stored_expires", () -> ConditionGameTests::storedExpires);
        FUNCTIONS.register("provider_no_churn", () -> ConditionGameTests::providerNoChurn);
        FUNCTIONS.register("sync_owner_only", () -> ConditionGameTests::syncOwnerOnly);
    }

    private ConditionGameTests() {
    }

    /**
     * Both steps must run on the mod bus: the register so the functions enter the registry, and
     * the listener so the tests and the provider get registered when the event fires.
     */
    static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(ConditionGameTests::register);
    }

    /**
     * Every id this class creates lives in the `melnevex_core` namespace, the same namespace
     * `FUNCTIONS` uses.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }

    /**
     * The environment is an empty `AllOf`, so no extra setup is applied around the tests.
     * `origin_beacon` gets 400 ticks instead of 200 because it polls until the beacon lights.
     */
    private static void register(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("conditions"), new TestEnvironmentDefinition.AllOf());
        for (String name : TESTS) {
            event.registerTest(id(name),
                    function(environment, name, name.equals("origin_beacon") ? 400 : 200));
        }
        // The provider is registered in the same listener, so it exists only when the GameTest
        // registration event runs. It reports nothing for players not in `PROVIDER_PLAYERS`.
        Conditions.registerProvider(new ConditionProvider() {
            @Override
            public Identifier id() {
                return ConditionGameTests.id("gametest_provider");
            }

            @Override
            public int period() {
                // `providerNoChurn` waits 12 ticks after adding a player and 18 ticks after
                // removing one; both delays exceed this value.
                return 5;
            }

            @Override
            public void collect(ServerPlayer player, Sink out) {
                if (PROVIDER_PLAYERS.contains(player.getUUID())) {
                    // The origin is unknown and stamped with the player's current game time, so
                    // each report carries a fresh timestamp for the same state.
                    out.put(PROVIDED, 1, 0.5F, Component.literal("until the test ends"),
                            Origin.unknown(player.level().getGameTime()));
                }
            }
        });
    }

    private static GameTestInstance function(
            Holder<TestEnvironmentDefinition<?>> environment, String name, int maxTicks) {
        // The arguments are the environment, the structure, a timeout of `maxTicks`, 0 setup
        // ticks, required, and no rotation.
        TestData<Holder<TestEnvironmentDefinition<?>>> data =
                new TestData<>(environment, EMPTY_STRUCTURE, maxTicks, 0, true, Rotation.NONE);
        // The function key is built from the same `id(name)` that `register` uses as the test id,
        // so it resolves to the `FUNCTIONS` entry of that name.
        return new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id(name)), data);
    }

    private static void originEntity(GameTestHelper helper) {
        // A survival player, so the spider's attack goes through normal damage handling.
        ServerPlayer player = survivalPlayer(helper, "bitten");
        try {
            CaveSpider spider = helper.spawn(EntityTypes.CAVE_SPIDER, new BlockPos(1, 1, 1));
            // Vanilla cave spiders only poison on Normal or Hard difficulty, so the difficulty is
            // set before the bite.
            helper.getLevel().getServer().setDifficulty(Difficulty.NORMAL, true);
            boolean hit = spider.doHurtTarget(helper.getLevel(), player);
            helper.assertTrue(hit, "the cave spider's bite did not land");
            helper.assertTrue(player.hasEffect(MobEffects.POISON), "the bite did not poison the player");
            // The test expects an `ENTITY` origin naming both the spider's type id and its UUID.
            Origin origin = Conditions.originOf(player, MobEffects.POISON).orElse(null);
            helper.assertTrue(
                    origin != null && origin.type() == Origin.Type.ENTITY
                            && origin.what().equals(Optional.of(Identifier.withDefaultNamespace("cave_spider")))
                            && origin.entity().equals(Optional.of(spider.getUUID())),
                    "the poison's origin is not the spider: " + origin);
            helper.succeed();
        } finally {
            // `leave` runs in `finally` because a failed `assertTrue` throws, and the joined
            // player must not outlive the test.
            leave(helper, player);
        }
    }

    private static void originArrowOwner(GameTestHelper helper) {
        ServerPlayer player = player(helper, "shot");
        try {
            Skeleton skeleton = helper.spawn(EntityTypes.SKELETON, new BlockPos(1, 1, 1));
            Arrow arrow = helper.spawn(EntityTypes.ARROW, new BlockPos(1, 2, 1));
            arrow.setOwner(skeleton);
            // The arrow, not the skeleton, is passed as the effect's source; the test expects the
            // origin to resolve to the owner and to record the arrow as `via`.
            player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 200), arrow);
            Origin origin = Conditions.originOf(player, MobEffects.SLOWNESS).orElse(null);
            helper.assertTrue(
                    origin != null && origin.type() == Origin.Type.ENTITY
                            && origin.entity().equals(Optional.of(skeleton.getUUID()))
                            && origin.via().equals(Optional.of(Identifier.withDefaultNamespace("arrow"))),
                    "the arrow's effect does not name its owner, carried by the arrow: " + origin);
            helper.succeed();
        } finally {
            leave(helper, player);
        }
    }

    private static void originItemInUse(GameTestHelper helper) {
        ServerPlayer player = player(helper, "drinker");
        try {
            ItemStack potion = PotionContents.createItemStack(Items.POTION, Potions.SWIFTNESS);
            player.setItemInHand(InteractionHand.MAIN_HAND, potion);
            // Starting use and then calling `finishUsingItem` at once completes the drink without
            // waiting out the use time.
            player.startUsingItem(InteractionHand.MAIN_HAND);
            helper.assertTrue(player.isUsingItem(), "the player did not start drinking");
            player.getUseItem().finishUsingItem(helper.getLevel(), player);
            // A Swiftness potion grants the Speed effect, so Speed is the effect checked.
            helper.assertTrue(player.hasEffect(MobEffects.SPEED), "the potion gave no Speed");
            Origin origin = Conditions.originOf(player, MobEffects.SPEED).orElse(null);
            // The test expects an `ITEM` origin with the potion's id and a display name present.
            helper.assertTrue(
                    origin != null && origin.type() == Origin.Type.ITEM
                            && origin.what().equals(Optional.of(Identifier.withDefaultNamespace("potion")))
                            && origin.name().isPresent(),
                    "a drunk potion's origin is not the potion: " + origin);
            helper.succeed();
        } finally {
            leave(helper, player);
        }
    }

    private static void originBeacon(GameTestHelper helper) {
        ServerPlayer player = player(helper, "beacon");
        // A one-level iron pyramid with a beacon on top; the test waits
        // until the beacon has lit.
        for (int x = 1; x <= 3; x++) {
            for (int z = 1; z <= 3; z++) {
                // Nine iron blocks at y=1, x and z from 1 to 3, form a level-1 base under the
                // beacon at (2,2,2).
                helper.setBlock(x, 1, z, Blocks.IRON_BLOCK);
            }
        }
        helper.setBlock(2, 2, 2, Blocks.BEACON);
        // Close enough to the beacon to be within its range.
        player.setPos(helper.absoluteVec(new Vec3(2.5, 3.0, 5.5)));
        // This matches the shape of a vanilla level-1 beacon effect: ambient, visible, and (9 +
        // 2·1)·20 = 220 ticks long. It is applied first with no beacon lit, to check that the
        // shape alone does not yield a beacon origin.
        MobEffectInstance dose = new MobEffectInstance(MobEffects.SPEED, 220, 0, true, true);
        // A copy is added, so the `dose` template itself is never given to the player and can be
        // reused inside the poll.
        player.addEffect(new MobEffectInstance(dose));
        Origin before = Conditions.originOf(player, MobEffects.SPEED).orElse(null);
        if (before == null || before.type() != Origin.Type.UNKNOWN) {
            // The player is removed before `fail`, since `fail` throws and no `finally` wraps this
            // test.
            leave(helper, player);
            helper.fail("with no active beacon near, a beacon-like dose was not unknown: " + before);
            return;
        }
        // The probe dose is cleared, so the dose added in the poll lands on a player with no
        // Speed.
        player.removeEffect(MobEffects.SPEED);
        // `succeedWhen` reruns the lambda each tick until it completes without an assertion
        // failure, so the first assertion keeps the check waiting until the beacon has beam
        // sections.
        helper.succeedWhen(() -> {
            BeaconBlockEntity beacon = helper.getBlockEntity(new BlockPos(2, 2, 2), BeaconBlockEntity.class);
            helper.assertTrue(!beacon.getBeamSections().isEmpty(), "the beacon has not lit yet");
            player.addEffect(new MobEffectInstance(dose));
            Origin origin = Conditions.originOf(player, MobEffects.SPEED).orElse(null);
            player.removeEffect(MobEffects.SPEED);
            // Removal happens before the final assertion, so the player is gone whether it passes
            // or throws. If the beacon has not lit yet, the earlier assertion throws before this
            // point, and the player stays for the next poll.
            leave(helper, player);
            helper.assertTrue(
                    origin != null && origin.type() == Origin.Type.BLOCK
                            && origin.what().equals(Optional.of(Identifier.withDefaultNamespace("beacon")))
                            && origin.where().map(p -> p.pos().equals(helper.absolutePos(new BlockPos(2, 2, 2))))
                            .orElse(false),
                    "a beacon's dose did not name the beacon: " + origin);
        });
    }

    private static void originUnknown(GameTestHelper helper) {
        ServerPlayer player = player(helper, "bare");
        try {
            // An effect added with no source is expected to get an `UNKNOWN` origin, never none at
            // all.
            player.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, 200));
            Origin origin = Conditions.originOf(player, MobEffects.JUMP_BOOST).orElse(null);
            helper.assertTrue(origin != null && origin.type() == Origin.Type.UNKNOWN,
                    "a bare effect was given a source: " + origin);
            Origin scoped = Origin.ability(id("gametest_ability"), Component.literal("Test"), player);
            // `Conditions.addEffect` attaches an explicit ability-scoped origin, which the
            // following check expects to read back as `ABILITY`.
            Conditions.addEffect(player, new MobEffectInstance(MobEffects.HASTE, 200), scoped);
            Origin haste = Conditions.originOf(player, MobEffects.HASTE).orElse(null);
            helper.assertTrue(haste != null && haste.type() == Origin.Type.ABILITY,
                    "withOrigin did not name the ability: " + haste);
            helper.succeed();
        } finally {
            leave(helper, player);
        }
    }

    private static void milkClearsOrigins(GameTestHelper helper) {
        ServerPlayer player = player(helper, "milk");
        try {
            CaveSpider spider = helper.spawn(EntityTypes.CAVE_SPIDER, new BlockPos(1, 1, 1));
            // The spider is given directly as the effect source, so no bite or difficulty change
            // is needed here.
            player.addEffect(new MobEffectInstance(MobEffects.POISON, 200), spider);
            helper.assertTrue(!Conditions.origins(player, MobEffects.POISON).isEmpty(), "the poison had no origin");
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.MILK_BUCKET));
            player.startUsingItem(InteractionHand.MAIN_HAND);
            // Drinking milk should clear both the effect and its stored origins.
            player.getUseItem().finishUsingItem(helper.getLevel(), player);
            helper.assertTrue(!player.hasEffect(MobEffects.POISON), "the milk did not end the poison");
            helper.assertTrue(Conditions.origins(player, MobEffects.POISON).isEmpty(),
                    "the poison's origins outlived it");
            long now = helper.getLevel().getGameTime();
            // Recent ends are looked up by path only; any entry whose path is "poison" matches,
            // whatever its namespace.
            RecentEnd ended = ConditionData.get(player).recentAt(now).stream()
                    .filter(e -> e.id().getPath().equals("poison")).findFirst().orElse(null);
            // The end must be recorded as `CURED`, with a cause whose text contains "Milk".
            helper.assertTrue(
                    ended != null && ended.reason() == EndReason.CURED
                            && ended.by().map(c -> c.getString().contains("Milk")).orElse(false),
                    "the poison is not listed as cured by milk: " + ended);
            helper.succeed();
        } finally {
            leave(helper, player);
        }
    }

    private static void weakerDoseIgnored(GameTestHelper helper) {
        ServerPlayer player = player(helper, "doses");
        try {
            Pig pig = helper.spawn(EntityTypes.PIG, new BlockPos(1, 1, 1));
            Cow cow = helper.spawn(EntityTypes.COW, new BlockPos(3, 1, 3));
            // Amplifier 1 (Speed II) for 1200 ticks from the pig; the doses after it are weaker.
            player.addEffect(new MobEffectInstance(MobEffects.SPEED, 1200, 1), pig);
            List<EffectOrigin> before = Conditions.origins(player, MobEffects.SPEED);
            player.addEffect(new MobEffectInstance(MobEffects.SPEED, 200, 0), cow);
            helper.assertTrue(Conditions.origins(player, MobEffects.SPEED).equals(before),
                    "a weaker, shorter dose changed the origins");
            // A weaker but longer dose is kept beneath the stronger one.
            player.addEffect(new MobEffectInstance(MobEffects.SPEED, 2400, 0), cow);
            List<EffectOrigin> after = Conditions.origins(player, MobEffects.SPEED);
            Origin top = Conditions.originOf(player, MobEffects.SPEED).orElse(null);
            helper.assertTrue(top != null && top.entity().equals(Optional.of(pig.getUUID())),
                    "the stronger dose no longer names the pig: " + top);
            // Two origins are expected: the pig's dose stays on top, and the cow's amplifier-0
            // dose of 2400 ticks waits beneath it.
            helper.assertTrue(after.size() == 2 && after.stream().anyMatch(
                            e -> e.amplifier() == 0 && e.origin().entity().equals(Optional.of(cow.getUUID()))),
                    "a weaker, longer dose should wait underneath, from the cow: " + after);
            helper.succeed();
        } finally {
            leave(helper, player);
        }
    }

    private static void storedExpires(GameTestHelper helper) {
        ServerPlayer player = player(helper, "timer");
        long now = helper.getLevel().getGameTime();
        // The marker is a 40-tick `BANE` with an unknown origin, starting at `now`; `apply`
        // returns empty if nothing was applied.
        Condition applied = Conditions.apply(player,
                Condition.of(MARKER, Polarity.BANE, Origin.unknown(player), now, 40)).orElse(null);
        if (applied == null) {
            leave(helper, player);
            helper.fail("the condition was not applied");
            return;
        }
        // At 30 ticks the 40-tick condition must still be there.
        helper.runAfterDelay(30L, () -> {
            if (!Conditions.has(player, MARKER)) {
                leave(helper, player);
                helper.fail("the condition ended early");
            }
        });
        // At 45 ticks the marker has run 5 ticks past its 40-tick lifetime, so it must be gone and
        // listed as `EXPIRED`.
        helper.runAfterDelay(45L, () -> {
            boolean gone = !Conditions.has(player, MARKER);
            long at = helper.getLevel().getGameTime();
            RecentEnd ended = ConditionData.get(player).recentAt(at).stream()
                    .filter(e -> e.id().equals(MARKER)).findFirst().orElse(null);
            // The player leaves before the assertions, because each one throws on failure. Calling
            // `leave` again after the 30-tick failure path is harmless (see `leave`).
            leave(helper, player);
            helper.assertTrue(gone, "the condition outlived its timer");
            // `!ended.effect()` expects the record to be for a stored condition rather than a
            // vanilla effect.
            helper.assertTrue(ended != null && ended.reason() == EndReason.EXPIRED && !ended.effect(),
                    "it is not listed as run out: " + ended);
            helper.succeed();
        });
    }

    private static void providerNoChurn(GameTestHelper helper) {
        ServerPlayer player = player(helper, "provided");
        PROVIDER_PLAYERS.add(player.getUUID());
        // A one-element array lets the later callback read the list captured at tick 12, since
        // captured locals must be effectively final.
        ConditionList[] first = new ConditionList[1];
        helper.runAfterDelay(12L, () -> {
            // The list object itself is kept, so the check at tick 112 can compare references
            // rather than contents.
            first[0] = ConditionData.get(player);
            if (first[0].find(PROVIDED).isEmpty()) {
                PROVIDER_PLAYERS.remove(player.getUUID());
                leave(helper, player);
                helper.fail("the provider's condition never arrived");
            }
        });
        // Five seconds of unchanged reports must not replace the list.
        helper.runAfterDelay(112L, () -> {
            // 100 ticks, which is five seconds at 20 ticks per second, later. Reference equality
            // passes only if identical reports never replaced the list object.
            boolean unchanged = ConditionData.get(player) == first[0];
            // The player is removed from the set on both paths, so the provider stops reporting
            // before the 130-tick check.
            PROVIDER_PLAYERS.remove(player.getUUID());
            if (!unchanged) {
                leave(helper, player);
                helper.fail("an unchanged report was written again");
            }
        });
        // Once a report stops, the provider's condition ends with it.
        helper.runAfterDelay(130L, () -> {
            long at = helper.getLevel().getGameTime();
            boolean gone = !Conditions.has(player, PROVIDED);
            RecentEnd ended = ConditionData.get(player).recentAt(at).stream()
                    .filter(e -> e.id().equals(PROVIDED)).findFirst().orElse(null);
            leave(helper, player);
            // 18 ticks after reporting stopped, the condition must be gone and recorded with
            // reason `PROVIDER`.
            helper.assertTrue(gone && ended != null && ended.reason() == EndReason.PROVIDER,
                    "the condition did not end when its provider stopped reporting it: " + ended);
            helper.succeed();
        });
    }

    private static void syncOwnerOnly(GameTestHelper helper) {
        ServerPlayer owner = player(helper, "owner");
        ServerPlayer other = player(helper, "watcher");
        try {
            long now = helper.getLevel().getGameTime();
            Conditions.apply(owner,
                    Condition.of(MARKER, Polarity.BANE, Origin.of(other, owner), now, 200));
            ConditionList list = ConditionData.get(owner);
            helper.assertTrue(
                    list.find(MARKER).map(c -> c.origin().type() == Origin.Type.PLAYER
                            && c.origin().name().map(n -> n.getString()
                            .equals(other.getGameProfile().name())).orElse(false)).orElse(false),
                    "the condition does not name the player who applied it");
            // `SYNC.sendToPlayer(holder, receiver)` must return true for the holder and false for
            // any other player.
            helper.assertTrue(ConditionData.SYNC.sendToPlayer(owner, owner),
                    "the owner would not receive their list");
            helper.assertTrue(!ConditionData.SYNC.sendToPlayer(owner, other),
                    "another player would receive the owner's list");
            // An initial write of the list must produce zero bytes, while a change write must
            // produce some; this is the split the two messages describe.
            helper.assertTrue(written(helper, list, true) == 0,
                    "the initial sync to a watcher carries the list");
            helper.assertTrue(written(helper, list, false) > 0,
                    "a change is not sent to the owner");
            // The watcher's own list must stay empty, so nothing from the owner's condition
            // reached it.
            helper.assertTrue(ConditionData.get(other).isEmpty(),
                    "the other player got conditions");
            helper.succeed();
        } finally {
            leave(helper, owner, other);
        }
    }

    private static int written(GameTestHelper helper, ConditionList list, boolean initial) {
        // The buffer is a heap buffer bound to the level's registry access and to a NeoForge
        // connection type, so `SYNC.write` can encode registry-backed values.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(
                Unpooled.buffer(), helper.getLevel().registryAccess(), ConnectionType.NEOFORGE);
        try {
            ConditionData.SYNC.write(buf, list, initial);
            // The writer index right after the write equals the number of bytes the write
            // produced.
            return buf.writerIndex();
        } finally {
            // Released in `finally`, so the buffer is freed even if `write` throws.
            buf.release();
        }
    }

    /** A player joined over an embedded connection, with a random name from the prefix. */
    private static ServerPlayer player(GameTestHelper helper, String prefix) {
        // Each call joins a new player with a random UUID, so tests don't share players.
        MinecraftServer server = helper.getLevel().getServer();
        // `nextInt(0x1000, 0xFFFF)` always gives four hex digits. For example, "doses" becomes
        // "doses" plus four hex digits, 9 characters in all.
        String name = prefix + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x1000, 0xFFFF));
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), name.substring(0, Math.min(16, name.length()))), false);
        ServerPlayer player = new ServerPlayer(
                server, helper.getLevel(), cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The embedded channel takes the connection into its pipeline, so the connection has a
        // channel for `placeNewPlayer` to use.
        new EmbeddedChannel(connection);
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        // Relative (2.5, 1.0, 2.5) puts the player at the centre of the block above the test's
        // floor row, at x=2, z=2.
        player.setPos(helper.absoluteVec(new Vec3(2.5, 1.0, 2.5)));
        return player;
    }

    /** A survival-mode player whose client counts as loaded. */
    private static ServerPlayer survivalPlayer(GameTestHelper helper, String prefix) {
        ServerPlayer player = player(helper, prefix);
        // Fresh joins here are not assumed to be in survival, so the mode is set explicitly.
        player.setGameMode(GameType.SURVIVAL);
        // Marks the client as loaded, the state `originEntity` needs for its bite to land on this
        // player.
        player.connection.markClientLoaded();
        return player;
    }

    private static void leave(GameTestHelper helper, ServerPlayer... players) {
        MinecraftServer server = helper.getLevel().getServer();
        for (ServerPlayer player : players) {
            // Only the exact instance currently on the server's list is removed. That makes
            // repeated calls harmless, as when a failure path calls `leave` and a later callback
            // or `finally` calls it again.
            if (server.getPlayerList().getPlayer(player.getUUID()) == player) {
                server.getPlayerList().remove(player);
            }
        }
    }
}
