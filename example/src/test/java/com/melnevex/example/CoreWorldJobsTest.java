/*
 * Starts one host as a dedicated server for the class, ticks it once and stops it after all tests,
 * while each test calls core's types directly. Requests a client would make are sent through
 * ClientPacketDistributor, and the tests then tick so that the server handles them before anything
 * is checked. The tests share the overworld and the one player, and they change that player's game
 * mode, held item, position and level. Game mode, the flight rule and the held item are set back
 * afterwards. The planet test also leaves a chunk-unload listener registered on the NeoForge event
 * bus.
 */
package com.melnevex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.core.environment.WeatherInstruments;
import com.melnevex.core.flight.FastFlight;
import com.melnevex.core.flight.FlightPayloads;
import com.melnevex.core.net.BuildCheck;
import com.melnevex.core.planet.WorldEvent;
import com.melnevex.core.planet.WorldEvents;
import com.melnevex.core.vein.VeinPayloads;
import com.melnevex.core.vein.VeinSettings;
import com.melnevex.core.vein.VeinShape;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import com.melnevex.example.launch.InGameLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Core's world jobs reached from the start: instruments, world events, flight, the build check, the vein miner and the unloading of a world's chunks. */
@ExtendWith(InGameLoader.class)
class CoreWorldJobsTest {
    /**
     * Shared by every test; started in start and stopped in stop.
     */
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start(Dist.DEDICATED_SERVER, line -> { });
        host.tick();
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /**
     * Advances the server n ticks, one host.tick call each.
     */
    private static void ticks(int n) {
        for (int i = 0; i < n; i++) host.tick();
    }

    @Test
    void aBoltThatStrikesIsLoggedWhereItFell() {
        ServerLevel level = host.server().overworld();
        // The bolt's entity type is built on the spot under the lightning_bolt key and is not
        // taken from the registry.
        LightningBolt bolt = new LightningBolt(EntityType.Builder.<LightningBolt>of(LightningBolt::new, MobCategory.MISC)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace("lightning_bolt"))), level);
        bolt.setPos(120, 70, -40);
        // The checks follow addFreshEntity with no tick between, so adding the bolt to the level
        // is enough to log the strike.
        level.addFreshEntity(bolt);
        // A query one block from the strike finds it. The origin lies about 126 blocks away, since
        // the square root of 120² plus 40² is about 126.5, and a query there finds nothing.
        assertEquals(1, WeatherInstruments.strikes(level, 121, -40, 5, 100).size());
        assertTrue(WeatherInstruments.strikes(level, 0, 0, 5, 100).isEmpty());
    }

    @Test
    void aPostedStormIsLiveUntilItEndsAndStaysInTheLog() {
        ServerLevel level = host.server().overworld();
        // post returns the entry, whose id is used to follow the storm through live, end and the
        // log.
        WorldEvent.Entry storm = WorldEvents.post(level, WorldEvent.Kind.STORM, WorldEvent.Stage.ACTIVE, 10, 20, 300, 0.8);
        assertTrue(WorldEvents.live(level).stream().anyMatch(e -> e.id() == storm.id()));
        assertEquals(WorldEvent.Stage.ENDED, WorldEvents.end(level, storm.id()).stage());
        assertTrue(WorldEvents.live(level).stream().noneMatch(e -> e.id() == storm.id()));
        // The log keeps two entries under the storm's id, one from posting and one from ending,
        // even though live no longer lists it.
        assertEquals(2, WorldEvents.log(level).all().stream().filter(e -> e.id() == storm.id()).count());
        // Ending an id that was never posted returns null.
        assertNull(WorldEvents.end(level, -5));
    }

    @Test
    void aChosenFlightSpeedRaisesTheStepUntilTheGameRuleTurnsItOff() {
        ServerPlayer me = host.player();
        me.setGameMode(GameType.CREATIVE);
        me.getAbilities().flying = true;
        me.setPos(0, 120, 0);
        // The choice goes out as a client payload, so two ticks follow before the server has
        // applied it.
        ClientPacketDistributor.sendToServer(new FlightPayloads.Choose(10));
        ticks(2);
        assertEquals(10, FastFlight.multiplier(me));
        // The step computed at multiplier 10 must be larger than the one at multiplier 1.
        assertTrue(FastFlight.target(me, 10) > FastFlight.target(me, 1));
        // With the max flight speed rule at 0, the step is 0.0 whatever speed was chosen.
        host.server().overworld().getGameRules().set(FastFlight.MAX_FLIGHT_SPEED, 0, host.server());
        assertEquals(0.0, FastFlight.target(me, 10));
        // The rule, flying state and game mode are set back so that later tests see the defaults.
        host.server().overworld().getGameRules().set(FastFlight.MAX_FLIGHT_SPEED, FastFlight.DEFAULT_MAX_SPEED, host.server());
        me.getAbilities().flying = false;
        me.setGameMode(GameType.SURVIVAL);
    }

    @Test
    void theBuildCheckChannelIsRegisteredForThisBuild() {
        // The channel registered under BuildCheck's id must be marked to travel to the client.
        assertTrue(PayloadRegistrar.CHANNELS.get(BuildCheck.TYPE.id()).toClient);
        // The loader's mod list names each mod's jar and NeoForge itself: the build line carries the jars' hash.
        assertTrue(BuildCheck.current().matches("Hard Hoof 1\\.0\\.0 \\(build [0-9a-f]{8}\\) on NeoForge 21\\.11\\.0"), BuildCheck.current());
    }

    /** A coal vein of 20 (0 to 2 experience each, so none at all once in 3^20) gives its experience and, through adventure, 3 character xp a block more. */
    @Test
    void breakingOneBlockOfACoalVeinBreaksTheRestAndGivesItsExperienceAlsoAsAdventureXp() {
        ServerLevel level = host.server().overworld();
        ServerPlayer me = host.player();
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        BlockPos base = new BlockPos(200, 60, 200);
        // Twenty coal ores run east from 200,60,200 in a single row.
        for (int i = 0; i < 20; i++) level.setBlock(base.east(i), Blocks.COAL_ORE.defaultBlockState(), 3);
        // The player stands two blocks west of the first ore, on the same row.
        me.setPos(base.getX() - 2, base.getY(), base.getZ());
        // The vein settings go out as a client payload, so one tick follows before the break.
        ClientPacketDistributor.sendToServer(new VeinPayloads.Settings(new VeinSettings(true, VeinShape.SHAPELESS, 64, 1, true)));
        host.tick();
        int vanilla = me.totalExperience;
        // Baselines are read just before the break, so the gains below count only the vein's
        // blocks.
        long adventure = AdventureData.get(me).xp();
        assertTrue(me.gameMode.destroyBlock(base));
        // Right after the break, the last ore still stands, so the rest of the vein falls on later
        // ticks; ten ticks later every block must be air.
        assertTrue(!level.getBlockState(base.east(19)).isAir());
        ticks(10);
        for (int i = 0; i < 20; i++) assertTrue(level.getBlockState(base.east(i)).isAir(), "block " + i);
        int gained = me.totalExperience - vanilla;
        // Each of the 20 blocks yields 0 to 2 experience, so the gain is at most 40.
        assertTrue(gained > 0 && gained <= 40, "experience " + gained);
        // Adventure xp rises by 3 for each block, which is 60 in all, plus the same vanilla
        // experience gained, e.g. 60 + 25 = 85 if 25 was gained.
        assertEquals(adventure + 20 * 3 + gained, AdventureData.get(me).xp());
        me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /**
     * A planet's chunks nobody holds any more unload: those of the player's view once they leave, those pregenerated
     * away from them once the run's tickets end. Back, the block the player broke is still broken and an unchanged
     * chunk is as it was made.
     */
    @Test
    void aPlanetsChunksNobodyHoldsUnloadAndComeBackAsTheyWere() {
        List<String> said = host.run("hardhoofportals planet lapse 64");
        ServerLevel planet = null;
        // The planet is found as the level whose path starts with lapse; if there are several, the
        // last one in iteration order is used.
        for (ServerLevel l : host.server().getAllLevels()) if (l.dimension().identifier().getPath().startsWith("lapse")) planet = l;
        assertNotNull(planet, said.toString());
        String id = planet.dimension().identifier().toString();
        ServerLevel made = planet;
        List<ChunkPos> unloaded = new ArrayList<>();
        // The listener records unload positions only for this planet's level, so chunks unloaded
        // elsewhere do not count.
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Unload e) -> { if (e.getLevel() == made) unloaded.add(e.getChunk().getPos()); });
        ServerPlayer me = host.player();
        ServerLevel home = (ServerLevel) me.level();
        BlockPos from = me.blockPosition();
        host.run("hardhoofportals visit " + id);
        ticks(5);
        BlockPos under = me.blockPosition().below();
        // Sixteen blocks east is always in the next chunk over, and it is never touched, so it
        // serves as the unchanged chunk.
        BlockPos aside = under.east(16);
        BlockState asideMade = planet.getBlockState(aside);
        assertTrue(!planet.getBlockState(under).isAir() && me.gameMode.destroyBlock(under));
        // The player is sent home to the centre of the block they left from, so no one holds the
        // planet's chunks any more.
        me.teleportTo(home, from.getX() + 0.5, from.getY(), from.getZ() + 0.5, java.util.Set.of(), 0.0F, 0.0F, false);
        ticks(2);
        for (BlockPos pos : List.of(under, aside)) {
            // Shifting right by 4 gives chunk coordinates, e.g. x = 37 gives chunk 2 and x = -1
            // gives chunk -1. getChunkNow returns null for a chunk that is not loaded.
            assertNull(planet.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4), pos.toString());
            assertTrue(unloaded.contains(ChunkPos.containing(pos)), pos.toString());
        }
        host.run("melnevex pregen " + id + " start 2 confirm");
        String status = "";
        // Status is polled once per tick, for at most 400 ticks, until the run reports that it is
        // done.
        for (int i = 0; i < 400 && !status.contains("state.done"); i++, host.tick()) {
            status = host.run("melnevex pregen " + id + " status").getFirst();
        }
        assertTrue(status.contains("state.done"), status);
        ticks(1);
        // A chunk two over and two back from the broken block must no longer be loaded one tick
        // after the run ends.
        assertNull(planet.getChunkSource().getChunkNow((under.getX() >> 4) + 2, (under.getZ() >> 4) - 2));
        // Reading the block loads its chunk again, and the break must still be there.
        assertTrue(planet.getBlockState(under).isAir());
        // The untouched chunk must come back with the same block it had when it was first made.
        assertEquals(asideMade, planet.getBlockState(aside));
    }
}
