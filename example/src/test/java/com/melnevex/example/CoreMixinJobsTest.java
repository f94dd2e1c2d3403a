/*
 * Boots one game through MixinLaunch for the whole class and ticks it once. The tests then drive
 * core's jobs in two ways: by typing console commands through apply, and by reaching into the
 * game's own class loader with reflection. Reflection is needed because the game's classes are the
 * ones in game.loader(), not in the test's loader, so the read, call, type and sampled helpers
 * resolve every name there. All tests share the one game and its state: claims accrue with every
 * tick, and a gamerule set in one test stays set for the next. The game is closed once after all
 * tests.
 */
package com.melnevex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.melnevex.example.launch.MixinLaunch;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Core's jobs that rest on its mixins (every level's local time and weather), started with the mixins applied, as the example does. */
class CoreMixinJobsTest {
    /**
     * Shared by every test and used in whatever order JUnit runs them, so ticks and rule changes
     * from one test carry into the others.
     */
    private static MixinLaunch.Game game;

    @BeforeAll
    static void start() throws Exception {
        // Output lines handed to the consumer are dropped; the tests read replies from what apply
        // returns instead.
        game = MixinLaunch.start(false, line -> { });
        // One tick runs before any test, so each test starts from a world that has already ticked.
        game.run();
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    @Test
    void claimsAccrueWhileStandingAndClear() {
        // Forty ticks of standing build up a hold on the chunk at 0,0. Earlier tests may have
        // added ticks, so only the prefix up to the holder's name is asserted, not the amount.
        for (int i = 0; i < 40; i++) game.run();
        List<String> here = game.apply("melnevex claims here");
        assertTrue(here.getFirst().startsWith("command.melnevex_core.claims.held(0, 0, Player, "), here.toString());
        assertEquals("command.melnevex_core.claims.owner_online", here.getLast());
        // Clearing reports one cleared claim, and the same query afterwards finds the chunk
        // unclaimed, so clear drops the hold that had built up.
        assertEquals(List.of("command.melnevex_core.claims.cleared(1)"), game.apply("melnevex claims clear 0"));
        assertEquals(List.of("command.melnevex_core.claims.unclaimed(0, 0)"), game.apply("melnevex claims here"));
    }

    @Test
    void theClaimRuleSetAtTheConsoleSetsHowFastAClaimFills() {
        // Setting the rule at the console is echoed as a set line, and a bare query reads the same
        // value back.
        assertEquals(List.of("commands.gamerule.set(claim_full_ticks, 200)"), game.apply("gamerule claim_full_ticks 200"));
        assertEquals(List.of("commands.gamerule.query(claim_full_ticks, 200)"), game.apply("gamerule claim_full_ticks"));
        // A value below 20 is refused by the argument's range check, so the rule stays at 200.
        assertTrue(game.apply("gamerule claim_full_ticks 5").getFirst().startsWith("Integer must be between 20 and 10000000, found 5"));
        // Clearing zeroes the hold, so only the hundred ticks below decide the value asserted
        // after them.
        game.apply("melnevex claims clear 0");
        for (int i = 0; i < 100; i++) game.run();
        // Five seconds of standing are half of a 200-tick round.
        assertEquals("command.melnevex_core.claims.held(0, 0, Player, 50)", game.apply("melnevex claims here").getFirst());
    }

    /** Reads the environment at a height through the game loader (the reading casts the level to its weather mixin). */
    private static Object read(Object level, int y) throws ReflectiveOperationException {
        ClassLoader l = game.loader();
        // Loading with initialize set to true in the game loader yields the classes the running
        // game itself uses.
        Class<?> pos = Class.forName("net.minecraft.core.BlockPos", true, l);
        // Environment.read is static, so invoke takes null as the receiver; the position is column
        // 0,0 at the given height.
        return Class.forName("com.melnevex.core.environment.Environment", true, l)
                .getMethod("read", Class.forName("net.minecraft.world.level.Level", true, l), pos)
                .invoke(null, level, pos.getConstructor(int.class, int.class, int.class).newInstance(0, y, 0));
    }

    /**
     * Gets the running server from NeoForge's lifecycle hooks in the game loader, then asks that
     * server for its overworld.
     */
    private static Object overworld() throws ReflectiveOperationException {
        Object server = Class.forName("net.neoforged.neoforge.server.ServerLifecycleHooks", true, game.loader())
                .getMethod("getCurrentServer").invoke(null);
        return server.getClass().getMethod("overworld").invoke(server);
    }

    @Test
    void theAirThinsWithHeight() throws ReflectiveOperationException {
        Object level = overworld();
        // The two readings are 200 blocks apart in height: one at sea level and one high above it.
        Object sea = read(level, 63);
        Object high = read(level, 263);
        assertEquals("AIR", sea.getClass().getMethod("medium").invoke(sea).toString());
        double low = (double) sea.getClass().getMethod("pressureKpa").invoke(sea);
        double thin = (double) high.getClass().getMethod("pressureKpa").invoke(high);
        // Sea-level pressure must exceed 90 kPa, and the higher reading must be lower; both values
        // go into the message when the check fails.
        assertTrue(thin < low && low > 90, low + " / " + thin);
    }

    /** Calls the public method of that name and arity on the target (a class for a static one), in the game loader. */
    private static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        // A Class target means a static lookup on that class, with null as the receiver; any other
        // target uses its runtime class.
        Class<?> type = target instanceof Class<?> c ? c : target.getClass();
        // Only the name and the parameter count are matched, and the first such method in
        // getMethods order wins. Overloads with the same arity are therefore told apart by
        // nothing. Boxed arguments such as 0 or 1000.0 are unboxed by invoke.
        for (var method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return method.invoke(target instanceof Class<?> ? null : target, args);
            }
        }
        // Reached when no public method has that name and arity.
        throw new NoSuchMethodException(name);
    }

    private static Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, game.loader());
    }

    @Test
    void aSubmittedGaleBreaksAnExposedBlockAndTheLedgerKeepsIt() throws ReflectiveOperationException {
        Object level = overworld();
        Object rules = call(level, "getGameRules");
        // The grace-days rule is set to 0 through the level's game rules before any damage is
        // submitted; the server is passed as the third argument.
        call(rules, "set", type("com.melnevex.core.hazard.HazardRules").getField("GRACE_DAYS").get(null), 0, call(level, "getServer"));
        // Glass is placed at 64,100,64 with flag 3.
        Object pos = type("net.minecraft.core.BlockPos").getConstructor(int.class, int.class, int.class).newInstance(64, 100, 64);
        Object glass = call(type("net.minecraft.world.level.block.Blocks").getField("GLASS").get(null), "defaultBlockState");
        call(level, "setBlock", pos, glass, 3);
        Object wind = type("com.melnevex.core.hazard.HazardCause").getField("WIND").get(null);
        // The submit is tagged 77L, and the same tag is used below to look up the ledger's breaks.
        assertEquals(true, call(type("com.melnevex.core.hazard.HazardDamage"), "submit", level, 77L, pos, wind, 1000.0, 1.0, 0.0));
        // One tick lies between the submit and the checks: the block must then be air, and the
        // ledger must hold exactly one break under 77.
        game.run();
        assertEquals(true, call(call(level, "getBlockState", pos), "isAir"));
        Object ledger = call(type("com.melnevex.core.hazard.HazardLedger"), "get", level);
        assertEquals(1, ((List<?>) call(ledger, "breaks", 77L)).size());
    }

    /** Whether the server's surface samples hold a section of the chunk (read from its sample store). */
    private static boolean sampled(int chunkX, int chunkZ) throws ReflectiveOperationException {
        // CACHE is a private static field, so it is opened with setAccessible before it is read.
        var store = type("com.melnevex.core.surface.SurfaceEnvironmentSnapshots").getDeclaredField("CACHE");
        store.setAccessible(true);
        for (Object key : ((java.util.Map<?, ?>) store.get(null)).keySet()) {
            // Each key is a record whose second component is taken as the section; that section's
            // x and z are compared with the chunk coordinates.
            var accessor = key.getClass().getRecordComponents()[1].getAccessor();
            accessor.setAccessible(true);
            Object section = accessor.invoke(key);
            if ((int) call(section, "x") == chunkX && (int) call(section, "z") == chunkZ) return true;
        }
        return false;
    }

    @Test
    void aChunkSentToThePlayerHasItsSectionsSampled() throws ReflectiveOperationException {
        Object level = overworld();
        Object player = ((List<?>) level.getClass().getMethod("players").invoke(level)).getFirst();
        // A loaded chunk far outside the player's view, so no earlier tick has sampled it.
        Object chunk = level.getClass().getMethod("getChunk", int.class, int.class).invoke(level, 40, 40);
        // The chunk is checked to be unsampled first, so the final assertion shows that sending
        // the chunk caused the sampling.
        assertFalse(sampled(40, 40));
        // As the server does when it sends the player a chunk.
        for (var fire : type("net.neoforged.neoforge.event.EventHooks").getMethods()) {
            // Every public method named fireChunkSent is invoked with these three arguments, so
            // the hooks class needs exactly one overload of that shape.
            if (fire.getName().equals("fireChunkSent")) fire.invoke(null, player, chunk, level);
        }
        // Each tick probes within a wall-clock budget, so a loaded machine may need a few more ticks.
        for (int tick = 0; tick < 100 && !sampled(40, 40); tick++) game.run();
        // The loop stops as soon as the chunk is sampled, so this fails only after all 100 ticks
        // pass without a sample.
        assertTrue(sampled(40, 40));
    }

    @Test
    void timeTellsTheClockAndSeason() {
        List<String> time = game.apply("melnevex time");
        assertTrue(time.getFirst().startsWith("commands.melnevex_core.time.everywhere("), time.toString());
        // With no seasons in effect, the season query answers with a single no_seasons line.
        assertEquals(List.of("commands.melnevex_core.time.no_seasons"), game.apply("melnevex time season"));
    }

    @Test
    void aChestOpenedAfterAnotherComesUpWithItAsOneMenu() throws ReflectiveOperationException {
        Object level = overworld();
        Object player = ((List<?>) call(level, "players")).getFirst();
        Object chest = call(type("net.minecraft.world.level.block.Blocks").getField("CHEST").get(null), "defaultBlockState");
        Object here = call(player, "blockPosition");
        // One block east and one block west leaves the player's own column between the chests, so
        // they stand as two separate chests, not as one double chest.
        Object a = call(here, "east", 1);
        Object b = call(here, "west", 1);
        call(level, "setBlock", a, chest, 3);
        call(level, "setBlock", b, chest, 3);
        // As a click on each chest does: the player opens the chest's menu.
        call(player, "openMenu", call(level, "getBlockEntity", a));
        call(player, "closeContainer");
        call(player, "openMenu", call(level, "getBlockEntity", b));
        // containerMenu is a public field, so it is read with getField rather than through a call.
        Object menu = player.getClass().getField("containerMenu").get(player);
        assertEquals("MultiContainerMenu", menu.getClass().getSimpleName());
        // The second opening yields one menu with two sections, the first chest's and the
        // second's.
        assertEquals(2, ((List<?>) call(menu, "sections")).size());
        // The menu is closed so that no open container is left on the shared player for later
        // tests.
        call(player, "closeContainer");
    }
}

