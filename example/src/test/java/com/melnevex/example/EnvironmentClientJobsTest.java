/*
 * Starts one client-side host for the whole class, records every line it logs, and checks
 * environment's client work against it. The checks cover the mods' construction and registration
 * lines, the help topics, text that follows the picked units, the handlers on each network
 * channel, the local weather's hold on the weather render pass, a planet visit, the plumb HUD and
 * plain world sync to the client level. The host and its one player are shared by every test. Each
 * test that moves the player, changes a held item or swaps the installed planet facts puts it back
 * in a finally block, so the next test starts from the same place.
 */
package com.melnevex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.melnevex.core.client.help.Documentation;
import com.melnevex.core.client.units.UnitConfig;
import com.melnevex.core.environment.Units;
import com.melnevex.core.units.UnitSet;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.environment.Reading;
import com.melnevex.environment.EnvironmentContent;
import com.melnevex.environment.PlayerReadings;
import com.melnevex.environment.weather.model.Winds;
import com.melnevex.environment.weather.server.LocalWeathers;
import com.melnevex.environment.weather.net.WeatherPayloads;
import com.melnevex.example.launch.InGameLoader;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.WeatherEffectRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Environment's client parts joined at a client start: the plumb HUD, the F3 entry, the weather's client side and the help pages. */
@ExtendWith(InGameLoader.class)
@InGameLoader.Client
class EnvironmentClientJobsTest {
    /**
     * Filled by the host as it starts and logs, and kept for the whole class, so the registration
     * checks read lines written before any test ran.
     */
    private static final List<String> LOG = new ArrayList<>();
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        // The client host is started once, and its log sink appends each line to LOG.
        host = Host.start(Dist.CLIENT, LOG::add);
    }

    @AfterAll
    static void stop() {
        // Shuts the shared host down after the last test of the class.
        host.stop();
    }

    @Test
    void bothClientModsAreConstructedAndTheirRegistrationsLand() {
        // Both client entry points must log their construction under the com.melnevex.environment
        // package. Each failure message prints the whole log.
        for (String type : List.of("client.EnvironmentClient", "hazard.client.HazardClient")) {
            assertTrue(LOG.contains("Constructed com.melnevex.environment." + type), LOG.toString());
        }
        // Exactly one GUI layer is expected from the environment mod. A second layer would change
        // the logged count and fail this exact match.
        assertTrue(LOG.contains("melnevex_environment: RegisterGuiLayersEvent.layers registered 1"), LOG.toString());
        // Only the prefix is matched here, so any number of debug entries or render pipelines will
        // pass.
        assertTrue(LOG.stream().anyMatch(l -> l.startsWith("melnevex_environment: RegisterDebugEntriesEvent.")), LOG.toString());
        assertTrue(LOG.stream().anyMatch(l -> l.startsWith("melnevex_environment: RegisterRenderPipelinesEvent.")), LOG.toString());
        assertTrue(Documentation.topics().contains(new Documentation.Topic("melnevex_environment", "environment")));
        assertTrue(Documentation.topics().contains(new Documentation.Topic("melnevex_environment", "mine")));
    }

    /** Core's units reach shown text (its mixin on the translation's parts): an altitude reads in the units picked. */
    @Test
    void shownQuantitiesFollowThePickedUnits() {
        // The translation argument is a Units quantity, so the text is worked out again on each
        // getString call, and the same Component can be read under two unit sets.
        Component line = Component.translatable("message.melnevex_environment.altitude", Units.altitude(1000));
        assertTrue(line.getString().contains("1,000 m"), line.getString());
        // Switches the shown units to imperial without touching the saved choice. The line built
        // above should now read in feet.
        UnitConfig.preview(UnitSet.IMPERIAL);
        try {
            assertTrue(line.getString().contains(" ft"), line.getString());
        } finally {
            // Metric is put back even when the assertion fails, so later tests that read shown
            // text see metric units.
            UnitConfig.preview(UnitSet.METRIC);
        }
    }

    @Test
    void everyWeatherAndDivePayloadHasItsHandlerOnTheSideItGoesTo() {
        // Keeps only the channels registered under the environment mod's namespace.
        var environment = PayloadRegistrar.CHANNELS.entrySet().stream()
                .filter(e -> e.getKey().getNamespace().equals("melnevex_environment")).toList();
        // At least three channels are expected. An empty match would otherwise let the loop below
        // pass with nothing checked.
        assertTrue(environment.size() >= 3, environment.toString());
        for (var channel : environment) {
            var c = channel.getValue();
            // A channel sent to the client must have a client handler, and one sent to the server
            // a server handler. A channel that goes one way needs no handler on the other side.
            assertTrue((!c.toClient || c.clientHandler != null) && (!c.toServer || c.serverHandler != null), channel.getKey().toString());
        }
    }

    @Test
    void localWeatherTakesTheWeatherPassFromVanilla() {
        WeatherEffectRenderer pass = new WeatherEffectRenderer();
        WeatherRenderState state = new WeatherRenderState();
        ClientLevel level = Minecraft.getInstance().level;
        // -1 marks the field as untouched, so the test can tell whether extractRenderState wrote
        // to it. Vanilla writes 0 here, because the level has no rain.
        state.intensity = -1;
        pass.extractRenderState(level, 0, 1, Vec3.ZERO, state);
        assertEquals(0, state.intensity, "vanilla extracts where the weather is not local");

        // The server's hello makes the overworld (a planet here) a local-weather level on this side.
        PlanetFacts prior = PlanetFacts.installed().orElse(null);
        // Replaces the installed planet facts so that only the client's current level is a planet.
        // Columns still come from the facts that were there before.
        PlanetFacts.install(new PlanetFacts() {
            @Override
            public PlanetFacts.Column column(Level at, int x, int z) {
                // With no earlier facts installed there are no columns, and null is returned.
                return prior == null ? null : prior.column(at, x, z);
            }

            @Override
            public PlanetFacts.Planet planet(Level at) {
                // Any other level, including a server level, is no planet under these facts.
                return at == level ? new PlanetFacts.Planet(8192, 8192, true) : null;
            }
        });
        try {
            // The hello names the overworld as local-weather and carries winds with no cells.
            // Sending it to the host's player runs the client handler, which marks this side's
            // level as local.
            var hello = new WeatherPayloads.Hello(Level.OVERWORLD, true, Winds.of(1, 8192, 8192, true), List.of());
            PacketDistributor.sendToPlayer(host.player(), hello);
            state.intensity = -1;
            pass.extractRenderState(level, 0, 1, Vec3.ZERO, state);
            // The field still holds -1, which shows the local precipitation took the pass before
            // vanilla could write its intensity.
            assertEquals(-1, state.intensity, "the local precipitation did not claim the pass");
            // Renders the untouched state once. The test only needs this call to finish without
            // throwing.
            pass.render(Vec3.ZERO, state);
        } finally {
            // The earlier facts, or null if there were none, go back even when an assertion
            // failed.
            PlanetFacts.install(prior);
        }
    }

    /** A player who visits a planet gets its weather on the client: the client level of the planet has the local weather. */
    @Test
    void aPlayerVisitingAPlanetGetsItsLocalWeather() {
        // The player's level and position are kept so the finally block can bring the player back.
        ServerPlayer me = host.player();
        ServerLevel home = me.level();
        Vec3 was = me.position();
        // The reply's first line is split on spaces and colons. Its second and third tokens are
        // used as the new planet's namespace and path.
        String[] made = host.run("hardhoofportals planet breeze 16").getFirst().split("[ :]");
        // The visit command is given the planet id rebuilt as namespace:path.
        host.run("hardhoofportals visit " + made[1] + ":" + made[2]);
        try {
            // One tick lets the dimension change reach the client, so Minecraft's level is now the
            // planet.
            host.tick();
            ClientLevel client = Minecraft.getInstance().level;
            // The client's current level must be the planet that was just made, matched by path
            // alone.
            assertEquals(made[2], client.dimension().identifier().getPath());
            // A non-null view shows the client level of the planet has its local weather.
            assertTrue(LocalWeathers.view(client) != null);
        } finally {
            // Teleports back to the saved level and position, then ticks so the client follows the
            // player home before the next test.
            me.teleportTo(home, was.x, was.y, was.z, java.util.Set.of(), 0.0F, 0.0F, false);
            host.tick();
        }
    }

    /** A player at the foot of an 89 m shaft sees the plumb HUD read it: the reading the server sets reaches the client as it is set. */
    @Test
    void thePlumbHudReadsTheShaftThePlayerStandsIn() {
        var me = host.player();
        var was = me.position();
        // Puts the eyes at y -26, which is 89 blocks under y 63. The test expects this to read as
        // an altitude of -89 m.
        me.connection.teleport(0.5, 63 - 89 - me.getEyeHeight(), 0.5, 0.0F, 0.0F);
        try {
            // Ticks for a full reading period, so the server has set at least one fresh reading
            // and sent it.
            for (int i = 0; i < PlayerReadings.PERIOD; i++) host.tick();
            Reading server = me.getExistingData(EnvironmentContent.READING).orElseThrow();
            Reading shown = Minecraft.getInstance().player.getExistingData(EnvironmentContent.READING).orElse(null);
            // Rounded readings are compared. A missing client reading compares as null and fails
            // with a message instead of throwing.
            assertEquals(server.rounded(), shown == null ? null : shown.rounded());
            // -89 m with 1 m of leeway, which allows for rounding of the eye height.
            assertEquals(-89, shown.altitudeM(), 1.0, shown.toString());
        } finally {
            me.connection.teleport(was.x, was.y, was.z, 0.0F, 0.0F);
        }
    }

    /** A player holding a barometer sees the plumb HUD read the air's pressure on a row below its scale. */
    @Test
    void thePlumbHudDrawsTheBarometersRow() {
        List<String> drawn = new ArrayList<>();
        // Collects every text drawn on the GUI after each frame while the test ticks.
        NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Post event) -> drawn.addAll(event.getGuiGraphics().texts()));
        ServerPlayer me = host.player();
        // Only the server player is given the barometer. The row shows on the client only once the
        // held item has synced.
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(EnvironmentContent.BAROMETER.get()));
        try {
            // One reading period lets the held item and a reading reach the client before the HUD
            // draws.
            for (int i = 0; i < PlayerReadings.PERIOD; i++) host.tick();
            // Any drawn text ending in " kPa" counts as the barometer's row.
            assertTrue(drawn.stream().anyMatch(t -> t.endsWith(" kPa")), drawn.toString());
        } finally {
            me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    /**
     * The client level gets the world around the player: the chunks of a new place come in (each loaded on the
     * client), a block the player places shows, and a zombie in view appears with the torch it holds, then goes.
     */
    @Test
    void theClientLevelGetsTheWorldAroundThePlayer() {
        List<ChunkPos> loaded = new ArrayList<>();
        // Records only chunk loads on the client level. Server loads fire the same event and are
        // skipped here.
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Load event) -> {
            if (event.getLevel() instanceof ClientLevel) loaded.add(event.getChunk().getPos());
        });
        ServerPlayer me = host.player();
        ServerLevel level = me.level();
        Vec3 was = me.position();
        // Moves the player 1000 blocks out, so the chunks must be sent fresh. x and z 1000.5 fall
        // in chunk 62, because 1000.5 / 16 = 62.5.
        me.connection.teleport(1000.5, 70, 1000.5, 0.0F, 0.0F);
        try {
            host.tick();
            // The message gives the count of loaded chunks rather than the whole list.
            assertTrue(loaded.contains(new ChunkPos(62, 62)), loaded.size() + " chunks loaded");
            ClientLevel client = Minecraft.getInstance().level;
            BlockPos floor = new BlockPos(1002, 69, 1000);
            // Flag 3 updates the neighbours and sends the change to clients, so the client sees
            // the stone without a chunk resend.
            level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
            me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.COBBLESTONE));
            // Uses the cobblestone on the top face of the stone, which places it one block up at
            // (1002, 70, 1000).
            me.gameMode.useItemOn(me, level, me.getMainHandItem(), InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false));
            assertTrue(level.getBlockState(floor.above()).is(Blocks.COBBLESTONE));
            // Both the block set directly and the block placed through game mode must have reached
            // the client level.
            assertTrue(client.getBlockState(floor).is(Blocks.STONE) && client.getBlockState(floor.above()).is(Blocks.COBBLESTONE));

            Zombie zombie = new Zombie(EntityTypes.ZOMBIE, level);
            // Four blocks east of the player, well within view.
            zombie.setPos(1004.5, 70, 1000.5);
            zombie.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.TORCH));
            level.addFreshEntity(zombie);
            host.tick();
            // The client entity with the same id must be a Zombie, and the assertion returns it
            // cast.
            Zombie seen = assertInstanceOf(Zombie.class, client.getEntity(zombie.getId()));
            // Positions may differ slightly after sync, so any gap under one block is accepted.
            assertTrue(seen.position().distanceTo(zombie.position()) < 1, seen.position() + " vs " + zombie.position());
            assertTrue(seen.getMainHandItem().is(Items.TORCH));
            // Removes the zombie on the server. The next tick must remove it from the client too.
            zombie.discard();
            host.tick();
            assertEquals(null, client.getEntity(zombie.getId()));
        } finally {
            me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            me.connection.teleport(was.x, was.y, was.z, 0.0F, 0.0F);
        }
    }
}
