/*
 * Drives the tech content through one in-game server, started once for the class and stopped after
 * every test has run. Each test places blocks in the shared overworld at its own coordinates so
 * they do not collide, and it refills energy buffers by hand. It then ticks the server in bounded
 * loops until a condition holds or the budget runs out, and asserts on the result, usually with
 * the kernel log as the failure message. The helpers cover several steps: passes runs registered
 * game tests in pens well away from the other tests; placedTerminal and bootedTerminal boot a
 * terminal; rightClick opens a block's menu; typeLine sends screen input; reply reads sealed
 * frames from the remote port; savedCard digs a saved card out of encoded registry data.
 */
package com.melnevex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.sun.net.httpserver.HttpServer;

import com.melnevex.core.implant.Implants;
import com.melnevex.core.tier.Tier;
import com.melnevex.example.launch.InGameLoader;
import com.melnevex.tech.computer.ComputerContent;
import com.melnevex.tech.computer.ComputerInput;
import com.melnevex.tech.computer.ComputerInputPayload;
import com.melnevex.tech.computer.DiskFilesystem;
import com.melnevex.tech.computer.TerminalBlock;
import com.melnevex.tech.computer.TerminalBlockEntity;
import com.melnevex.tech.computer.TerminalMenu;
import com.melnevex.tech.computer.bus.NetworkProbeItem;
import com.melnevex.tech.computer.host.HostedTerminal;
import com.melnevex.tech.computer.host.KernelRegistry;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.kernel.RemoteHub;
import com.melnevex.tech.computer.kernel.Window;
import com.melnevex.tech.computer.net.ExchangeBlock;
import com.melnevex.tech.computer.net.ExchangeBlockEntity;
import com.melnevex.tech.computer.net.NetContent;
import com.melnevex.tech.computer.net.RouterBlockEntity;
import com.melnevex.tech.computer.parts.ChassisPartsMenu;
import com.melnevex.tech.computer.parts.PartsContent;
import com.melnevex.tech.computer.rack.ChassisItem;
import com.melnevex.tech.computer.rack.RackContent;
import com.melnevex.tech.computer.rack.ServerRackBlock;
import com.melnevex.tech.computer.rack.ServerRackBlockEntity;
import com.melnevex.tech.computer.rack.ServerRackMenu;
import com.melnevex.tech.electricity.CoalGeneratorBlock;
import com.melnevex.tech.electricity.CoalGeneratorBlockEntity;
import com.melnevex.tech.electricity.CopperWireBlock;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.electricity.ElectricityCapabilities;
import com.melnevex.tech.electricity.ElectricityContent;
import com.melnevex.tech.electronics.ElectronicsContent;
import com.melnevex.tech.electronics.ElectronicsFrameBlockEntity;
import com.melnevex.tech.electronics.ElectronicsFrameMenu;
import com.melnevex.tech.electronics.MicrocontrollerItem;
import com.melnevex.tech.electronics.SmallElectronicsLabBlockEntity;
import com.melnevex.tech.electronics.SmallElectronicsLabMenu;
import com.melnevex.tech.implant.ImplantContent;
import com.melnevex.tech.logistics.LogisticsContent;
import com.melnevex.tech.logistics.TankGroup;
import com.melnevex.tech.machine.base.MachinePower;
import com.melnevex.tech.machine.ore.OreContent;
import com.melnevex.tech.machine.ore.OreMachine;
import com.melnevex.tech.machine.ore.OreMachineBlockEntity;
import com.melnevex.tech.outernet.InternetDishBlockEntity;
import com.melnevex.tech.outernet.OuternetConfig;
import com.melnevex.tech.outernet.OuternetContent;
import com.melnevex.tech.nuclear.NuclearContent;
import com.melnevex.tech.remote.RemotePort;
import com.melnevex.tech.remote.wire.Handshake;
import com.melnevex.tech.remote.wire.SecureChannel;
import com.melnevex.tech.remote.wire.Wire;
import com.melnevex.tech.research.ResearchContent;
import com.melnevex.tech.research.ResearchLabBlockEntity;
import com.melnevex.tech.steam.SteamContent;
import com.melnevex.tech.steam.WaterPumpBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Tech's jobs reached from the start, with the mods' mixins applied: its commands at the console, the remote port
 * on loopback, a computer booting, running a shell command, its ROM apps and a line of Volt typed through the
 * screen's input payloads, the internet dish fetching from a server on loopback, power, steam, logistics and an
 * ore machine through their block entities on the stand-in level (the mill by its data-pack recipe), and the
 * tier-kit and dish game tests.
 */
@ExtendWith(InGameLoader.class)
class TechJobsTest {
    /**
     * The one server every test and helper ticks, so all tests share its level, its player and its
     * registries; it is set in start and cleared down in stop.
     */
    private static Host host;
    /**
     * How many game tests passes has run; each new pen sits 100 blocks further east, so the first
     * test gets x 3000 and the third gets x 3200.
     */
    private static int pens;
    /**
     * Stamped on each screen input typeLine sends, pre-incremented so the first input carries 1
     * and the characters and the Enter that follow them carry consecutive numbers.
     */
    private static int sequence;

    @BeforeAll
    static void start() throws Exception {
        // Starts as a dedicated server and drops every console line through the empty consumer.
        host = Host.start(Dist.DEDICATED_SERVER, line -> { });
        // One tick runs before any test, so each test begins on a server that has already ticked
        // once.
        host.tick();
    }

    @AfterAll
    static void stop() {
        // Shuts the shared server down once all tests in the class have run.
        host.stop();
    }

    /** Runs tech's registered game tests, each in its own pen of the level, ticking the server with them. */
    private static void passes(String... tests) {
        for (String test : tests) {
            // A name with a colon is parsed as a full identifier; a bare name takes the
            // melnevex_tech namespace, so "dish_decodes_in_game" becomes
            // melnevex_tech:dish_decodes_in_game while
            // "melnevex_tech_host:restart_resumes_program" keeps its own.
            GameTestInstance instance = host.gameTests().tests().get(test.contains(":") ? Identifier.parse(test)
                    : Identifier.fromNamespaceAndPath("melnevex_tech", test));
            // The map lookup gives null for an unknown identifier, and this turns that into a
            // failure that names the test.
            assertNotNull(instance, test + " is not registered");
            // The pen index is post-incremented, so the counter has already moved on even if this
            // test fails.
            GameTestHelper helper = new GameTestHelper(host.server().overworld(), new BlockPos(3000 + 100 * pens++, 64, 3000));
            instance.run(helper);
            // Runs at most maxTicks plus one rounds, since t goes from 0 through maxTicks
            // inclusive, and stops early on success or failure; the server ticks before the helper
            // in each round.
            for (int t = 0; t <= instance.info().maxTicks() && !helper.succeeded() && helper.failure() == null; t++) {
                host.tick();
                helper.tick();
            }
            // finish runs whether the loop ended by success, failure or timeout.
            helper.finish();
            // Failure is checked before success, so a failed test reports its own message rather
            // than the plain "did not finish".
            assertTrue(helper.failure() == null, test + ": " + (helper.failure() == null ? "" : helper.failure().getMessage()));
            // Catches a test that neither failed nor succeeded before its tick budget ran out.
            assertTrue(helper.succeeded(), test + " did not finish");
        }
    }

    @Test
    void tierKitsUpgradeMachinesByTheirRules() {
        // Each name runs in its own pen, one after another, in the order given.
        passes("tier_kit_refuses_the_wrong_tier", "tier_kit_cannot_skip_tiers",
                "tier_kit_duplicate_click", "tier_kit_sneak_applies_every_kit", "tier_kit_needs_the_part");
    }

    @Test
    void tierFirstsWaitForTheRebuildAndFollowTheAnnounceRule() {
        // Bare names, so all three resolve in the melnevex_tech namespace.
        passes("tier_first_waits_for_the_rebuild", "tier_first_announcement_follows_the_rule",
                "tier_first_light_stamps_and_announces");
    }

    @Test
    void headlessComputersRunOnWhileTheirChunksAreUnloaded() {
        // These names carry their own namespace, so passes parses them as they stand.
        passes("melnevex_tech_host:headless_twin_matches_loaded", "melnevex_tech_host:frame_crosses_loaded_and_unloaded",
                "melnevex_tech_host:restart_resumes_program");
    }

    @Test
    void factoryAndSteamSitesRunByTheirModel() {
        // Mixes the factory, steam and power namespaces; all thirteen run in sequence, each in its
        // own pen.
        passes("melnevex_tech_factory:lab_makes_etchant", "melnevex_tech_factory:a_thin_stub_caps_nothing",
                "melnevex_tech_steam:a_pump_counts_only_withdrawable_water", "melnevex_tech_steam:a_tank_keeps_steam_the_worlds",
                "melnevex_tech_steam:heat_boils_without_coal", "melnevex_tech_factory:model_survives_a_save",
                "melnevex_tech_factory:breaking_takes_the_node_out", "melnevex_tech_steam:steam_survives_a_save",
                "melnevex_tech_factory:former_runs_while_unloaded", "melnevex_tech_factory:power_runs_while_unloaded",
                "melnevex_tech_steam:steam_runs_while_unloaded", "melnevex_tech_steam:heat_runs_while_unloaded",
                "melnevex_tech_power:computers_fed_while_unloaded");
    }

    @Test
    void remoteAndCompanyCommandsAnswer() {
        // The commands answer with translation keys, and arguments follow in parentheses, so the
        // assertions compare keys and not translated text.
        List<String> status = host.run("melnevex remote");
        // The second status line must carry the remote fingerprint key; the whole reply is the
        // failure message.
        assertTrue(status.get(1).startsWith("commands.melnevex_tech.remote.fingerprint("), status.toString());
        // With no tokens issued, the tokens listing is the single "none" line.
        assertEquals(List.of("commands.melnevex_tech.remote.tokens.none"), host.run("melnevex remote tokens"));
        // Confirming company code 7 when no company exists gives the single "none" line.
        assertEquals(List.of("commands.melnevex_tech.company.none"), host.run("melnevex company confirm 7"));
    }

    @Test
    void theRemotePortListensOnLoopbackByTheBindSetting() throws Exception {
        // The bind setting must hold the loopback address for this test to mean anything.
        assertEquals("127.0.0.1", OuternetConfig.get(OuternetConfig.REMOTE_BIND));
        // The port the running remote port listens on; it must already be assigned by the time
        // tests run.
        int port = RemotePort.current().port();
        assertTrue(port > 0);
        // Opens a WebSocket that offers the "hhida.1" subprotocol on the /ida path, with a
        // listener that does nothing, and waits at most ten seconds.
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder().subprotocols("hhida.1")
                .buildAsync(URI.create("ws://127.0.0.1:" + port + "/ida"), new WebSocket.Listener() { })
                .get(10, TimeUnit.SECONDS);
        // The server must pick the offered subprotocol; if it did not, getSubprotocol would give
        // an empty string.
        assertEquals("hhida.1", socket.getSubprotocol());
        // Closes at once, without the close handshake.
        socket.abort();
    }

    /** A powered terminal at {@code pos}, booted past first-time setup. */
    private static HostedTerminal bootedTerminal(BlockPos pos) {
        // Delegates with the setup marker written, so the kernel skips first-time setup.
        return placedTerminal(pos, true);
    }

    /** A powered terminal placed at {@code pos} and booted, {@code skipSetup} with the marker that skips first-time setup. */
    private static HostedTerminal placedTerminal(BlockPos pos, boolean skipSetup) {
        ServerLevel level = host.server().overworld();
        // Facing north is the orientation the tests click from: rightClick stands the player south
        // of the block.
        level.setBlock(pos, ((TerminalBlock) ComputerContent.TERMINAL.get()).defaultBlockState()
                .setValue(TerminalBlock.FACING, Direction.NORTH), Block.UPDATE_ALL);
        // The block entity placed just above owns the hosted computer that every later step
        // drives.
        HostedTerminal h = ((TerminalBlockEntity) level.getBlockEntity(pos)).host();
        // Charged once with 48,000 mJ here; tests that run longer refill the charge each tick
        // themselves.
        h.energy().setStoredMillijoules(48_000);
        // Gives the machine a new 8,000-unit internal disk that holds only the setup marker,
        // before the kernel has booted.
        if (skipSetup) h.machine().setInternal(new DiskFilesystem(8_000).write("/etc/setup.done", "skipped\n").fs());
        // Up to 200 ticks for the kernel to reach RUNNING, stopping as soon as it does.
        for (int i = 0; i < 200 && h.kernel().state() != Kernel.State.RUNNING; i++) host.tick();
        // On failure, the kernel log joined with " | " shows how far the boot got.
        assertEquals(Kernel.State.RUNNING, h.kernel().state(), String.join(" | ", h.kernel().log()));
        return h;
    }

    /** Types a line and Enter into the window titled {@code title}, as the terminal screen sends them. */
    private static Window typeLine(HostedTerminal h, TerminalMenu menu, String title, String line) {
        Window w = null;
        // Ticks up to 100 times until a window with the given title exists and its terminal is
        // waiting for input; the window is looked up again each tick because it may open late.
        for (int i = 0; i < 100 && (w == null || w.tty() == null || !w.tty().reading()); i++) {
            host.tick();
            // Matches the title exactly and takes the first window found if several share it.
            w = h.kernel().display().windows().stream().filter(x -> x.title().equals(title)).findFirst().orElse(null);
        }
        // The window may be null if nothing with that title opened in time; the message carries
        // the kernel log.
        assertNotNull(w, title + " has not opened: " + h.kernel().log());
        // Sends the characters and then the Enter key in one call, both tagged with the open
        // menu's container id, so a TerminalMenu must be open for the player when this runs.
        ClientPacketDistributor.sendToServer(new ComputerInputPayload(menu.containerId, ComputerInput.chars(w.id(), line, ++sequence)),
                new ComputerInputPayload(menu.containerId, ComputerInput.key(w.id(), "enter", 0, ++sequence)));
        return w;
    }

    @Test
    void aVoltLineTypedIntoTheTerminalRunsAndPrintsItsResult() {
        // This position is used by no other test, so the terminal placed here is new to this test.
        BlockPos pos = new BlockPos(4, 64, 12);
        HostedTerminal h = bootedTerminal(pos);
        ServerPlayer me = host.player();
        // Stands 2.5 blocks south of the block's centre line (positive z is south), within reach
        // of the south face clicked next.
        me.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
        // An empty-hand use on the terminal opens its menu, which the next line requires.
        me.gameMode.useItemOn(me, host.server().overworld(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.SOUTH, pos, false));
        TerminalMenu menu = assertInstanceOf(TerminalMenu.class, me.containerMenu);
        // Starts the terminal app through the same payload path the client screen uses.
        ClientPacketDistributor.sendToServer(new ComputerInputPayload(menu.containerId, ComputerInput.launch("/rom/apps/terminal.volt")));
        // The Volt line computes 6 * 7 = 42 and prints "n = " followed by str(n), so the expected
        // output line is "n = 42".
        Window terminal = typeLine(h, menu, "Terminal", "let n = 6 * 7 print(\"n = \" + str(n))");
        // Gives the program up to 40 ticks to print, and stops as soon as the line appears.
        for (int i = 0; i < 40 && terminal.tty().lines().stream().noneMatch(l -> l.text().equals("n = 42")); i++) host.tick();
        // On failure, the message lists every line the terminal currently shows.
        assertTrue(terminal.tty().lines().stream().anyMatch(l -> l.text().equals("n = 42")),
                terminal.tty().lines().stream().map(l -> l.text()).toList().toString());
        // Closes the menu so the next test starts with the player's inventory menu.
        me.closeContainer();
    }

    @Test
    void aFreshTerminalRunsItsFirstTimeSetupOnce() {
        BlockPos pos = new BlockPos(4, 64, 40);
        // Booted without the marker, so the kernel opens its Setup window.
        HostedTerminal h = placedTerminal(pos, false);
        rightClick(pos);
        TerminalMenu menu = assertInstanceOf(TerminalMenu.class, host.player().containerMenu);
        // Answers the setup prompt with a computer name.
        typeLine(h, menu, "Setup", "hayloft");
        // Setup is done when it has written its own marker, or after 40 ticks.
        for (int i = 0; i < 40 && !h.kernel().vfs().exists("/etc/setup.done"); i++) host.tick();
        host.player().closeContainer();
        // The name typed into setup becomes the computer's remote name.
        assertEquals("hayloft", h.kernel().remote().name(), String.join(" | ", h.kernel().log()));
        // A reboot now has to find the marker that setup wrote and skip setup.
        h.kernel().reboot();
        // 260 ticks with the battery refilled every tick, so the reboot never stalls for power.
        for (int i = 0; i < 260; i++) {
            h.energy().setStoredMillijoules(48_000);
            host.tick();
        }
        assertEquals(Kernel.State.RUNNING, h.kernel().state());
        // No Setup window after the reboot shows that setup ran only once.
        assertTrue(h.kernel().display().windows().stream().noneMatch(w -> w.title().equals("Setup")), String.join(" | ", h.kernel().log()));
    }

    /** The next sealed message of {@code type} from the remote port, ticking the server (and {@code tick}) while it comes. */
    private static JsonObject reply(SecureChannel channel, BlockingQueue<byte[]> frames, Runnable tick, String type) throws Exception {
        // Messages of other types that arrive first are kept only for the failure text; they are
        // consumed and will not be seen by a later call.
        List<String> seen = new java.util.ArrayList<>();
        // Up to 300 rounds, each ticking once and then draining every frame that arrives within 5
        // ms of the last.
        for (int i = 0; i < 300; i++) {
            tick.run();
            for (byte[] f; (f = frames.poll(5, TimeUnit.MILLISECONDS)) != null; ) {
                // Each frame is sealed, so it is opened with the session's channel before its type
                // can be read.
                JsonObject m = channel.openJson(f);
                if (Wire.type(m).equals(type)) return m;
                seen.add(m.toString());
            }
        }
        // The failure lists every other message that came, in arrival order.
        throw new AssertionError("no " + type + " came, only " + seen);
    }

    @Test
    void theStudioOpensAFreshTerminalAndItsRemotedGivesAShell() throws Exception {
        ServerLevel level = host.server().overworld();
        BlockPos pos = new BlockPos(4, 64, 50);
        // A dish is placed beside the terminal, and the tick below keeps it at full charge for the
        // whole run.
        level.setBlock(pos.east(), OuternetContent.INTERNET_DISH.get().defaultBlockState(), Block.UPDATE_ALL);
        InternetDishBlockEntity dish = (InternetDishBlockEntity) level.getBlockEntity(pos.east());
        // Booted without the marker, so the terminal reached here is a fresh one.
        HostedTerminal h = placedTerminal(pos, false);
        // Each tick refills the terminal and the dish before the server ticks, so neither runs dry
        // while the remote messages come and go.
        Runnable tick = () -> {
            h.energy().setStoredMillijoules(48_000);
            dish.power().setStoredMillijoules(InternetDishBlockEntity.CAPACITY_MJ);
            host.tick();
        };
        // The pair command's first line carries pair(code, ...); the group captures everything up
        // to the first comma as the pairing code.
        Matcher code = Pattern.compile("pair\\(([^,]+),").matcher(host.run("melnevex remote pair").getFirst());
        assertTrue(code.find());
        // Whole binary messages, as they come off the socket, waiting to be read by reply.
        BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        // Fragments of the message being received, collected until its last part arrives.
        java.io.ByteArrayOutputStream part = new java.io.ByteArrayOutputStream();
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder().subprotocols(Wire.SUBPROTOCOL)
                .buildAsync(URI.create("ws://127.0.0.1:" + RemotePort.current().port() + Wire.PATH), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
                        // Copies out of the buffer before returning, because returning null lets
                        // the WebSocket reuse the buffer at once.
                        byte[] bytes = new byte[data.remaining()];
                        data.get(bytes);
                        part.writeBytes(bytes);
                        // A message can arrive in several parts; only the last part queues the
                        // joined bytes and clears the collector for the next message.
                        if (last) {
                            frames.add(part.toByteArray());
                            part.reset();
                        }
                        // Asks for one more message; without this the socket would deliver nothing
                        // more after the first.
                        ws.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        try {
            // The client side of the key handshake, naming the connecting studio.
            Handshake.Client studio = new Handshake.Client("Hard Hoof Studio");
            // Sends the handshake's opening message as one whole binary message.
            socket.sendBinary(ByteBuffer.wrap(studio.hello()), true).join();
            // The first frame back is the server's handshake reply; finishing with it yields the
            // channel used to seal and open every later message.
            SecureChannel channel = studio.finish(frames.poll(10, TimeUnit.SECONDS)).channel();
            // Pairs with the code from the pair command; "paired" must come back before any
            // channel can be opened.
            socket.sendBinary(ByteBuffer.wrap(channel.seal(Wire.msg("pair", "code", code.group(1)))), true).join();
            reply(channel, frames, tick, "paired");
            // The remote hub looks up the address of this terminal's machine by its machine key.
            String ida = RemoteHub.current().ida(h.kernel().machine().machineKey());
            // Opens channel 1 to that machine; "opened" confirms it and the first "tty" output
            // must carry the shell's banner.
            socket.sendBinary(ByteBuffer.wrap(channel.seal(Wire.msg("open", "ch", 1, "ida", ida))), true).join();
            reply(channel, frames, tick, "opened");
            assertTrue(reply(channel, frames, tick, "tty").toString().contains("Hard Hoof OS - type help for the commands."));
        } finally {
            // Aborts in finally, so the connection closes even when an assertion fails.
            socket.abort();
        }
    }

    @Test
    void theRomHoldsTheFilesTheCodeNamesAndItsAppsRun() {
        // Booted with setup skipped, so only the apps launched below open windows.
        Kernel k = bootedTerminal(new BlockPos(4, 64, 20)).kernel();
        // The ROM must ship these files at these paths.
        for (String file : List.of("/rom/sys/init.volt", "/rom/sys/login.volt", "/rom/doc/api.txt")) {
            assertTrue(k.vfs().exists(file), file);
        }
        // At least one theme must have the id "phosphor"; the message lists every theme.
        assertTrue(k.themes().stream().anyMatch(t -> t.id().equals("phosphor")), k.themes().toString());
        List<String> apps = List.of("Terminal", "Files", "Editor", "System", "Appearance", "Storage", "Worlds");
        // Each app's path is its title in lower case, for example Files gives
        // /rom/apps/files.volt.
        for (String app : apps) k.launch("/rom/apps/" + app.toLowerCase() + ".volt", List.of());
        // A fixed 60 ticks, with no early exit, so every app has a chance to open.
        for (int i = 0; i < 60; i++) host.tick();
        // Keeps only titles from the list, drops duplicates and sorts them by their order in the
        // list, so the result equals the list exactly when each app opened at least one window;
        // any other windows are ignored.
        assertEquals(apps, k.display().windows().stream().map(Window::title).filter(apps::contains).distinct().sorted(
                java.util.Comparator.comparing(apps::indexOf)).toList(), String.join(" | ", k.log()));
    }

    @Test
    void aPoweredDishFetchesAPageFromALoopbackServer() throws Exception {
        // Port 0 takes any free port on loopback, and the second 0 leaves the backlog to the
        // system default.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler answers every path with the same page, including the /goats path fetched
        // below.
        web.createContext("/", exchange -> {
            byte[] page = "<html><head><title>Goats</title></head><body><p>They climb.</p></body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // The length is known up front, so the response is sent with a fixed length and not
            // chunked.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            // Closing the exchange ends the response and frees its streams.
            exchange.close();
        });
        web.start();
        try {
            // The server's settings let dishes reach this machine on the test server's port.
            OuternetConfig.BLOCK_PRIVATE.set(false);
            // Only the test server's port is allowed, read back from the bound address.
            OuternetConfig.ALLOWED_PORTS.set(List.of(web.getAddress().getPort()));
            Thread.sleep(1_100);
            ServerLevel level = host.server().overworld();
            BlockPos pos = new BlockPos(30, 64, 12);
            level.setBlock(pos, OuternetContent.INTERNET_DISH.get().defaultBlockState(), Block.UPDATE_ALL);
            InternetDishBlockEntity dish = (InternetDishBlockEntity) level.getBlockEntity(pos);
            // Five charged ticks with the dish in place before the fetch starts.
            for (int i = 0; i < 5; i++) {
                dish.power().setStoredMillijoules(InternetDishBlockEntity.CAPACITY_MJ);
                host.tick();
            }
            // The fetch call gives back a request handle, which every poll passes back.
            Object request = dish.call("fetch", List.of("http://127.0.0.1:" + web.getAddress().getPort() + "/goats"));
            // Starts as an empty map, so the loop's state checks pass on the first round.
            Map<?, ?> poll = Map.of();
            // Polls until the state is "done" or "failed", for up to 200 rounds, each one
            // refilling the dish, ticking and pausing 10 ms.
            for (int i = 0; i < 200 && !"done".equals(poll.get("state")) && !"failed".equals(poll.get("state")); i++) {
                dish.power().setStoredMillijoules(InternetDishBlockEntity.CAPACITY_MJ);
                host.tick();
                Thread.sleep(10);
                poll = (Map<?, ?>) dish.call("poll", List.of(request));
            }
            // "failed" also ends the loop, so this check tells the two apart and prints the whole
            // poll result.
            assertEquals("done", poll.get("state"), poll.toString());
            // The title comes from the page's title element, "Goats".
            assertEquals("Goats", poll.get("title"));
            // The status is the HTTP code the loopback server sent.
            assertEquals(200, poll.get("status"));
        } finally {
            // Stops the server with no delay, then turns private addresses off again for the tests
            // that follow.
            web.stop(0);
            OuternetConfig.BLOCK_PRIVATE.set(true);
        }
    }

    @Test
    void theDishGameTestsPass() {
        // Bare names, so both resolve in the melnevex_tech namespace.
        passes("dish_decodes_in_game", "dish_reports_to_a_terminal");
    }

    @Test
    void aTerminalBootsAndRunsAShellCommand() {
        HostedTerminal h = bootedTerminal(new BlockPos(4, 64, 4));
        // Runs the ROM's mkdir program with /made as its only argument.
        h.kernel().launch("/rom/bin/mkdir.volt", List.of("/made"));
        // Up to 40 ticks for the directory to appear.
        for (int i = 0; i < 40 && !h.kernel().vfs().exists("/made"); i++) host.tick();
        assertTrue(h.kernel().vfs().exists("/made"), String.join(" | ", h.kernel().log()));
    }

    @Test
    void aCoalGeneratorBurnsCoalIntoItsBuffer() {
        ServerLevel level = host.server().overworld();
        BlockPos pos = new BlockPos(20, 64, 4);
        level.setBlock(pos, ElectricityContent.COAL_GENERATOR.get().defaultBlockState(), Block.UPDATE_ALL);
        CoalGeneratorBlockEntity generator = (CoalGeneratorBlockEntity) level.getBlockEntity(pos);
        // Two coal in slot 0; burning one should leave one behind.
        generator.setItem(0, new ItemStack(Items.COAL, 2));
        // A fixed 20 ticks, no early exit.
        for (int i = 0; i < 20; i++) host.tick();
        // Exactly one coal was taken in that time, neither none nor both.
        assertEquals(1, generator.getItem(0).getCount());
        // Data index 4 is read as the stored energy in joules, as the message says.
        assertTrue(generator.data.get(4) > 0, "stored " + generator.data.get(4) + " J");
        // The generator's block state must show it burning.
        assertTrue(level.getBlockState(pos).getValue(CoalGeneratorBlock.LIT));
    }

    @Test
    void aWaterPumpCountsTheWaterBelowIt() {
        ServerLevel level = host.server().overworld();
        BlockPos wet = new BlockPos(40, 65, 4);
        // The dry pump stands at the same height with nothing placed beneath it.
        BlockPos dry = new BlockPos(50, 65, 4);
        // A stone basin holds the pool: water left open would spread out on the finite-water level.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Floor of the basin: a 5 by 5 stone layer two blocks below the pump.
                level.setBlock(wet.offset(dx, -2, dz), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                // The outer ring of the 5 by 5 is rim, so only the inner 3 by 3 is water.
                boolean rim = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                // One block below the pump: stone rim around 3 by 3 = 9 water sources, which is
                // the count the pump must report.
                level.setBlock(wet.offset(dx, -1, dz), (rim ? Blocks.STONE : Blocks.WATER).defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        level.setBlock(wet, SteamContent.WATER_PUMP_1.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(dry, SteamContent.WATER_PUMP_1.get().defaultBlockState(), Block.UPDATE_ALL);
        // Twenty ticks for both pumps to scan what lies below them.
        for (int i = 0; i < 20; i++) host.tick();
        // Status is read through the device call a computer would use, as a map.
        Map<?, ?> pumping = (Map<?, ?>) ((WaterPumpBlockEntity) level.getBlockEntity(wet)).call("status", List.of());
        assertEquals(9, pumping.get("sources"), pumping.toString());
        Map<?, ?> none = (Map<?, ?>) ((WaterPumpBlockEntity) level.getBlockEntity(dry)).call("status", List.of());
        // With nothing below it, the dry pump must find no sources, report "no_water" and hold no
        // water.
        assertEquals(0, none.get("sources"));
        assertEquals("no_water", none.get("status"));
        assertEquals(0, none.get("water_mb"));
    }

    @Test
    void itemTanksSideBySideJoinOneUnpoweredGroup() {
        ServerLevel level = host.server().overworld();
        BlockPos a = new BlockPos(70, 64, 4);
        // Four blocks south of a, with a gap between, so it must not join a's group.
        BlockPos apart = new BlockPos(70, 64, 8);
        for (BlockPos pos : List.of(a, a.east(), apart)) {
            // All three tanks are placed the same way; only their positions differ.
            level.setBlock(pos, LogisticsContent.ITEM_TANK_1.get().defaultBlockState(), Block.UPDATE_ALL);
        }
        // Five ticks let the tanks form their groups.
        for (int i = 0; i < 5; i++) host.tick();
        TankGroup group = TankGroup.of(level, a);
        // a and its east neighbour touch, so they form one group of 2.
        assertEquals(2, group.size());
        // Looking the group up from either member gives the same id.
        assertEquals(group.id(), TankGroup.of(level, a.east()).id());
        assertNotEquals(group.id(), TankGroup.of(level, apart).id());
        // No power reaches these tanks, so the group is not online.
        assertFalse(group.online());
    }

    @Test
    void aHammerMillCrushesRawIronByItsDataPackRecipe() {
        ServerLevel level = host.server().overworld();
        BlockPos pos = new BlockPos(60, 64, 4);
        // The T1 member of the hammer mill family; orElseThrow fails the test if there is none.
        level.setBlock(pos, OreContent.family(OreMachine.HAMMER_MILL).block(Tier.T1).orElseThrow().get().defaultBlockState(),
                Block.UPDATE_ALL);
        OreMachineBlockEntity mill = (OreMachineBlockEntity) level.getBlockEntity(pos);
        // Slot 0 is the input and slot 1 the output.
        mill.slots().setStack(0, new ItemStack(Items.RAW_IRON, 2));
        // The buffer is topped up to capacity every tick; the loop stops as soon as anything
        // reaches the output, or after 2,000 ticks.
        for (int i = 0; i < 2_000 && mill.slots().stack(1).isEmpty(); i++) {
            mill.power().setStoredMillijoules(mill.power().capacityMillijoules());
            host.tick();
        }
        // The output must be crushed iron, as the data-pack recipe sets.
        assertTrue(mill.slots().stack(1).is(OreContent.CRUSHED.get("iron").get()), mill.slots().stack(1).toString());
        // The loop stops at the first output, so that first output must already hold 3 crushed
        // iron, with both raw iron gone from the input below.
        assertEquals(3, mill.slots().stack(1).getCount());
        assertTrue(mill.slots().stack(0).isEmpty());
    }

    /** A right-click with an empty hand on the block at {@code pos}, from beside it. */
    private static void rightClick(BlockPos pos) {
        ServerPlayer me = host.player();
        // Stands 2.5 blocks south of the block's centre line, the same spot as the Volt test, so
        // the south face is within reach.
        me.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
        // Uses an empty hand, so the block's own use action runs and not an item's.
        me.gameMode.useItemOn(me, host.server().overworld(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.SOUTH, pos, false));
    }

    @Test
    void theNetworkProbeListsTheDevicesOnACable() {
        ServerLevel level = host.server().overworld();
        BlockPos dish = new BlockPos(80, 64, 20);
        // The cable sits on the dish's west side, so the dish is the one device on it.
        BlockPos cable = dish.west();
        level.setBlock(dish, OuternetContent.INTERNET_DISH.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(cable, ComputerContent.DATA_CABLE_1.get().defaultBlockState(), Block.UPDATE_ALL);
        // Three ticks let the cable find what it touches.
        for (int i = 0; i < 3; i++) host.tick();
        ServerPlayer me = host.player();
        // Only messages sent after this count are checked, so output from earlier tests is
        // ignored.
        int before = me.receivedMessages().size();
        // Uses a fresh probe stack on the cable's top face, not the held item.
        me.gameMode.useItemOn(me, level, new ItemStack(ComputerContent.NETWORK_PROBE.get()), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(cable), Direction.UP, cable, false));
        List<String> said = me.receivedMessages().subList(before, me.receivedMessages().size()).stream()
                .map(Component::getString).toList();
        // Two lines: the heading with the device count, then one line per device.
        assertEquals(2, said.size(), said.toString());
        // The heading's count of 1 is appended in parentheses.
        assertEquals(NetworkProbeItem.heading("probe.cable").getString() + " (1)", said.get(0));
        // The dish's line carries its kind and a number after "#".
        assertTrue(said.get(1).contains("  internet  #"), said.toString());
    }

    @Test
    void aSneakClickWithTheProbeOnADishReadsTheDish() {
        ServerLevel level = host.server().overworld();
        BlockPos dish = new BlockPos(84, 64, 20);
        level.setBlock(dish, OuternetContent.INTERNET_DISH.get().defaultBlockState(), Block.UPDATE_ALL);
        ServerPlayer me = host.player();
        // The probe is held this time, since the sneak-click below uses the held item.
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ComputerContent.NETWORK_PROBE.get()));
        me.setShiftKeyDown(true);
        int before = me.receivedMessages().size();
        me.gameMode.useItemOn(me, level, me.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(dish), Direction.UP, dish, false));
        // Undone straight after the click, so later tests do not inherit a sneaking player with a
        // probe in hand.
        me.setShiftKeyDown(false);
        me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Reading a device must not open any menu; the player stays on the inventory menu.
        assertTrue(me.containerMenu == me.inventoryMenu);
        List<String> said = me.receivedMessages().subList(before, me.receivedMessages().size()).stream()
                .map(Component::getString).toList();
        // The first new line is the device heading, with a count of 1.
        assertEquals(NetworkProbeItem.heading("probe.device").getString() + " (1)", said.getFirst());
    }

    @Test
    void aHeldGeigerCounterReadsTheDoseRate() {
        ServerPlayer me = host.player();
        // Holding the counter for a single tick is enough to get a reading.
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(NuclearContent.GEIGER_COUNTER.get()));
        int before = me.receivedMessages().size();
        host.tick();
        // Emptied straight after the tick, so later tests start empty-handed.
        me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Any new message whose text starts with the geiger key prefix counts as a reading,
        // whatever level it reports.
        assertTrue(me.receivedMessages().subList(before, me.receivedMessages().size()).stream()
                .anyMatch(m -> m.getString().startsWith("message.melnevex_tech.geiger.")), me.receivedMessages().toString());
    }

    @Test
    void aFittedNeuralLinkBindsToTheTerminalItsPlayerOpensAndIsOnItsBus() {
        BlockPos pos = new BlockPos(4, 64, 30);
        HostedTerminal h = bootedTerminal(pos);
        ServerPlayer me = host.player();
        // The bench stands two blocks west of the terminal.
        BlockPos bench = pos.west(2);
        host.server().overworld().setBlock(bench, ImplantContent.IMPLANT_BENCH.get().defaultBlockState(), Block.UPDATE_ALL);
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ImplantContent.NEURAL_LINK.get()));
        // Using the link on the bench fits it into the player.
        me.gameMode.useItemOn(me, host.server().overworld(), me.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(bench), Direction.UP, bench, false));
        assertTrue(Implants.has(me, Implants.NEURAL_LINK));
        try {
            // Opening the terminal is the step that binds the player's link to it; the menu is
            // closed straight away.
            rightClick(pos);
            me.closeContainer();
            // The script finds the device named "implant" on the computer's bus and calls its
            // "say" with the text.
            h.kernel().vfs().write("/link.volt", "dev.call(dev.find(\"implant\"), \"say\", \"hello, link\")\n");
            h.kernel().launch("/link.volt", List.of());
            // Up to 40 ticks for the text to reach the player as a chat message.
            for (int i = 0; i < 40 && me.receivedMessages().stream().noneMatch(m -> m.getString().equals("hello, link")); i++) host.tick();
            assertTrue(me.receivedMessages().stream().anyMatch(m -> m.getString().equals("hello, link")), String.join(" | ", h.kernel().log()));
        } finally {
            // Takes the link out again even on failure, so no later test runs with a fitted
            // implant.
            Implants.removeNewest(me);
        }
    }

    @Test
    void theElectronicsLabEtchesTheBlueprintPickedInItsMenu() {
        ServerLevel level = host.server().overworld();
        BlockPos generator = new BlockPos(80, 64, 30);
        // The lab stands two blocks east of the generator on the same row.
        BlockPos pos = generator.east(2);
        // A coal generator feeds the lab's back face over a row of copper wire.
        for (int x = 0; x < 3; x++) {
            // Gauge-3 wire at x offsets 0, 1 and 2 on the row one block south, running from behind
            // the generator to behind the lab.
            level.setBlock(generator.offset(x, 0, 1), ElectricityContent.COPPER_WIRE.get().defaultBlockState()
                    .setValue(CopperWireBlock.GAUGE, 3), Block.UPDATE_ALL);
        }
        level.setBlock(generator, ElectricityContent.COAL_GENERATOR.get().defaultBlockState(), Block.UPDATE_ALL);
        ((CoalGeneratorBlockEntity) level.getBlockEntity(generator)).setItem(0, new ItemStack(Items.COAL, 8));
        level.setBlock(pos, ElectronicsContent.SMALL_ELECTRONICS_LAB.get().defaultBlockState(), Block.UPDATE_ALL);
        SmallElectronicsLabBlockEntity lab = (SmallElectronicsLabBlockEntity) level.getBlockEntity(pos);
        // Opening the lab's menu is needed because the blueprint is picked through the menu's
        // button.
        rightClick(pos);
        ServerPlayer me = host.player();
        SmallElectronicsLabMenu menu = assertInstanceOf(SmallElectronicsLabMenu.class, me.containerMenu);
        // The logic board's blueprint is built in.
        assertTrue(menu.clickMenuButton(me, 0));
        lab.setItem(SmallElectronicsLabBlockEntity.BLANK, new ItemStack(ElectronicsContent.BLANK_CIRCUIT_BOARD.get()));
        lab.setItem(SmallElectronicsLabBlockEntity.ETCHANT, new ItemStack(ElectronicsContent.ETCHANT.get()));
        // Two transistors in the first parts slot and two resistors in the next one.
        lab.setItem(SmallElectronicsLabBlockEntity.PARTS, new ItemStack(ElectronicsContent.TRANSISTOR.get(), 2));
        lab.setItem(SmallElectronicsLabBlockEntity.PARTS + 1, new ItemStack(ElectronicsContent.RESISTOR.get(), 2));
        // Up to 400 ticks for a board to appear in the output slot.
        for (int i = 0; i < 400 && lab.getItem(SmallElectronicsLabBlockEntity.BOARD_OUTPUT).isEmpty(); i++) host.tick();
        // On failure, the message gives the lab's status, its stored energy and its power status.
        assertTrue(lab.getItem(SmallElectronicsLabBlockEntity.BOARD_OUTPUT).is(ElectronicsContent.LOGIC_BOARD.get()),
                lab.status() + " " + lab.storedMillijoules() + " mJ, " + lab.powerStatus());
        // The blank board was used up by the etch.
        assertTrue(lab.getItem(SmallElectronicsLabBlockEntity.BLANK).isEmpty());
        me.closeContainer();
    }

    @Test
    void anElectronicsFrameRunsItsChipAgainstThePanelSwitches() {
        ServerLevel level = host.server().overworld();
        BlockPos pos = new BlockPos(80, 64, 40);
        level.setBlock(pos, ElectronicsContent.ELECTRONICS_FRAME.get().defaultBlockState(), Block.UPDATE_ALL);
        ElectronicsFrameBlockEntity frame = (ElectronicsFrameBlockEntity) level.getBlockEntity(pos);
        ItemStack chip = new ItemStack(ElectronicsContent.MICROCONTROLLER_256B.get());
        // Burns a program named "not" that drives output 1 to the opposite of input 1.
        MicrocontrollerItem.burn(chip, new MicrocontrollerItem.Program("not", "output(1, not input(1))"));
        frame.setItem(ElectronicsFrameBlockEntity.CHIPS, chip);
        // The menu must be open because the panel switches are its buttons.
        rightClick(pos);
        ServerPlayer me = host.player();
        ElectronicsFrameMenu menu = assertInstanceOf(ElectronicsFrameMenu.class, me.containerMenu);
        // Each run feeds the frame a supply directly and ticks, five times, so the chip has time
        // to settle after a switch.
        Runnable run = () -> {
            for (int i = 0; i < 5; i++) {
                frame.acceptElectricity(new ElectricSupply(24_000, 250, 6_000, false));
                host.tick();
            }
        };
        run.run();
        // Input A starts off, so the "not" program turns the output on.
        assertTrue(frame.outputEnabled(), frame.device.call("status", List.of()).toString());
        // Switching input A on should turn the output off.
        assertTrue(menu.clickMenuButton(me, ElectronicsFrameMenu.TOGGLE_INPUT_A));
        run.run();
        assertFalse(frame.outputEnabled(), frame.device.call("status", List.of()).toString());
        // Input A goes back off, so only the power switch can explain the output staying off.
        assertTrue(menu.clickMenuButton(me, ElectronicsFrameMenu.TOGGLE_INPUT_A));
        assertTrue(menu.clickMenuButton(me, ElectronicsFrameMenu.TOGGLE_POWER));
        run.run();
        assertFalse(frame.outputEnabled());
        // The status map must report the frame as not powered.
        assertEquals(false, ((Map<?, ?>) frame.device.call("status", List.of())).get("powered"));
        me.closeContainer();
    }

    @Test
    void aResearchLabWorksOnTheResearchAProgramStarts() {
        ServerLevel level = host.server().overworld();
        BlockPos pos = new BlockPos(80, 64, 50);
        level.setBlock(pos, ResearchContent.RESEARCH_LAB.get().defaultBlockState(), Block.UPDATE_ALL);
        ResearchLabBlockEntity lab = (ResearchLabBlockEntity) level.getBlockEntity(pos);
        HostedTerminal h = lab.host();
        // Writes the setup marker on the lab's computer before it boots, as placedTerminal does
        // for a terminal.
        h.machine().setInternal(new DiskFilesystem(8_000).write("/etc/setup.done", "skipped\n").fs());
        // Opening the lab makes the player its owner.
        rightClick(pos);
        assertEquals(host.player().getUUID(), lab.owner());
        host.player().closeContainer();
        // Up to 200 ticks, refilling energy each tick, for the lab's kernel to reach RUNNING.
        for (int i = 0; i < 200 && h.kernel().state() != Kernel.State.RUNNING; i++) {
            h.energy().setStoredMillijoules(48_000);
            host.tick();
        }
        // The sample slot takes a logic board.
        lab.setItem(ResearchLabBlockEntity.SAMPLE, new ItemStack(ElectronicsContent.LOGIC_BOARD.get()));
        // The script finds the device named "research" and starts "digital_logic" on it.
        h.kernel().vfs().write("/start.volt", "dev.call(dev.find(\"research\"), \"start\", \"digital_logic\")\n");
        h.kernel().launch("/start.volt", List.of());
        Map<?, ?> status = Map.of();
        // Up to 60 ticks, refilling energy each time, until the status reports researching.
        for (int i = 0; i < 60 && !Boolean.TRUE.equals(status.get("researching")); i++) {
            h.energy().setStoredMillijoules(48_000);
            host.tick();
            status = (Map<?, ?>) lab.device.call("status", List.of());
        }
        // The active research must be the one the program started; the message adds the kernel
        // log.
        assertEquals("digital_logic", status.get("active"), status + " " + h.kernel().log());
        assertEquals(true, status.get("researching"), status.toString());
        // Progress is a Double and must have moved above zero.
        assertTrue((Double) status.get("progress") > 0, status.toString());
    }

    @Test
    void aRackRunsItsChassisAConsoleDrivesItAndAModularChassisTakesParts() {
        ServerLevel level = host.server().overworld();
        BlockPos pos = new BlockPos(80, 64, 60);
        BlockState rack = RackContent.SERVER_RACK.get().defaultBlockState();
        level.setBlock(pos, rack, Block.UPDATE_ALL);
        // The rack is two blocks tall, so the upper half is placed above the lower one by hand.
        level.setBlock(pos.above(), rack.setValue(ServerRackBlock.HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
        // The lower half's block entity holds the chassis slots.
        ServerRackBlockEntity be = (ServerRackBlockEntity) level.getBlockEntity(pos);
        // A chassis in slot 0 gets its own kernel, which boots below.
        be.setItem(0, new ItemStack(RackContent.VALVE_CHASSIS.get()));
        // Up to 200 ticks, refilling the rack's energy to capacity each tick, until chassis 0
        // exists and its kernel is RUNNING.
        for (int i = 0; i < 200 && !(be.chassis(0) != null && be.chassis(0).kernel().state() == Kernel.State.RUNNING); i++) {
            be.host().energy().setStoredMillijoules(ServerRackBlockEntity.ENERGY_CAPACITY_MJ);
            host.tick();
        }
        assertEquals(Kernel.State.RUNNING, be.chassis(0).kernel().state(), String.join(" | ", be.chassis(0).kernel().log()));
        // The lower half's bay state must show the running chassis as ON.
        assertEquals(ServerRackBlock.Bay.ON, level.getBlockState(pos).getValue(ServerRackBlock.BAY));
        ServerPlayer me = host.player();
        rightClick(pos);
        assertInstanceOf(ServerRackMenu.class, me.containerMenu);
        me.closeContainer();

        // A console beside the rack, fed through its back face, drives the chassis, then the router beside it.
        BlockPos console = pos.east();
        level.setBlock(console, RackContent.CONSOLE.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(console.east(), NetContent.ROUTER.get().defaultBlockState(), Block.UPDATE_ALL);
        ((MachinePower) level.getCapability(ElectricityCapabilities.NODE, console, Direction.SOUTH)).setStoredMillijoules(12_000);
        rightClick(console);
        TerminalMenu menu = assertInstanceOf(TerminalMenu.class, me.containerMenu);
        // The console's menu targets the rack's chassis 0, not the console's own host.
        assertEquals(be.chassis(0), menu.host().target());
        // The launch reaches the chassis through the console, so the System window must open on
        // the chassis's kernel.
        ClientPacketDistributor.sendToServer(new ComputerInputPayload(menu.containerId, ComputerInput.launch("/rom/apps/system.volt")));
        // Up to 40 ticks, refilling the rack each tick, for the System window to open.
        for (int i = 0; i < 40 && be.chassis(0).kernel().display().windows().stream().noneMatch(w -> w.title().equals("System")); i++) {
            be.host().energy().setStoredMillijoules(ServerRackBlockEntity.ENERGY_CAPACITY_MJ);
            host.tick();
        }
        assertTrue(be.chassis(0).kernel().display().windows().stream().anyMatch(w -> w.title().equals("System")),
                String.join(" | ", be.chassis(0).kernel().log()));
        // Button 2 moves the console on to its next target, the router east of it.
        assertTrue(menu.clickMenuButton(me, 2));
        // One tick lets the switch take effect before the open menu is checked.
        host.tick();
        // A TerminalMenu must still be open, now targeting the router.
        assertInstanceOf(RouterBlockEntity.class, assertInstanceOf(TerminalMenu.class, me.containerMenu).host().target());
        me.closeContainer();

        // A modular chassis in hand opens its parts menu; a part fitted there is kept on the item.
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(PartsContent.TRANSISTOR_CHASSIS.get()));
        // Using the modular chassis in the air, not on a block, opens its parts menu.
        me.gameMode.useItem(me, level, me.getMainHandItem(), InteractionHand.MAIN_HAND);
        ChassisPartsMenu parts = assertInstanceOf(ChassisPartsMenu.class, me.containerMenu);
        // The spec is read from the item in hand; an empty chassis reports its first missing part.
        assertEquals("no CPU", ChassisItem.spec(me.getMainHandItem()).fault());
        // Setting the CPU slot in the menu writes through to the held item, so the next fault is
        // the memory.
        parts.getSlot(ChassisItem.SLOT_CPU).set(new ItemStack(PartsContent.TRANSISTOR_CPU.get()));
        assertEquals("no memory", ChassisItem.spec(me.getMainHandItem()).fault());
        me.closeContainer();
        // Empties the hand so later tests start without the chassis.
        me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /** Leases an address from the exchange on its line, keeps it in /addr.txt and writes what comes to port 7000. */
    private static final String LEASE_AND_LISTEN = """
            net.listen(68)
            net.listen(7000)
            net.send({to: "*", port: 67, from_port: 68, data: "lease"})
            while true {
              let e = event.wait()
              if e.type == "net" and e.port == 68 {
                net.address(1, e.data)
                fs.write("/addr.txt", e.data)
              }
              if e.type == "net" and e.port == 7000 { fs.write("/got.txt", e.data) }
            }
            """;

    @Test
    void twoTerminalsLeaseAddressesFromTheirExchangesAndTalkAcrossTheBackbone() {
        ServerLevel level = host.server().overworld();
        List<HostedTerminal> terminals = new java.util.ArrayList<>();
        List<ExchangeBlockEntity> exchanges = new java.util.ArrayList<>();
        // Two sites ten blocks apart on x, each built the same way.
        for (int x : new int[] {80, 90}) {
            // A terminal with a network card, a data cable, and an exchange whose backplane faces the cable.
            BlockPos exchange = new BlockPos(x + 3, 64, 70);
            // The exchange faces east; the javadoc-less site comment says its backplane faces the
            // cable at x+1 and x+2.
            level.setBlock(exchange, NetContent.EXCHANGE.get().defaultBlockState().setValue(ExchangeBlock.FACING, Direction.EAST),
                    Block.UPDATE_ALL);
            exchanges.add((ExchangeBlockEntity) level.getBlockEntity(exchange));
            // The terminal is booted before its network card is fitted.
            HostedTerminal h = bootedTerminal(new BlockPos(x, 64, 70));
            ((TerminalBlockEntity) level.getBlockEntity(new BlockPos(x, 64, 70))).setItem(5, new ItemStack(PartsContent.NETWORK_CARD.get()));
            terminals.add(h);
            // Cables at x+1 and x+2 join the terminal at x to the exchange at x+3.
            for (int c = 1; c < 3; c++) level.setBlock(new BlockPos(x + c, 64, 70), ComputerContent.DATA_CABLE_1.get().defaultBlockState(), Block.UPDATE_ALL);
        }
        // Each tick refills every exchange and every terminal before the server ticks.
        Runnable tick = () -> {
            for (ExchangeBlockEntity e : exchanges) e.host().power().setStoredMillijoules(40_000);
            for (HostedTerminal h : terminals) h.energy().setStoredMillijoules(48_000);
            host.tick();
        };
        // Ten ticks for the exchanges to power up and start running.
        for (int i = 0; i < 10; i++) tick.run();
        assertTrue(exchanges.stream().allMatch(e -> e.host().running()));
        for (HostedTerminal h : terminals) {
            // Both terminals run the same lease-and-listen script.
            h.kernel().vfs().write("/net.volt", LEASE_AND_LISTEN);
            h.kernel().launch("/net.volt", List.of());
        }
        // Up to 60 ticks, until both terminals have saved an address.
        for (int i = 0; i < 60 && terminals.stream().anyMatch(h -> !h.kernel().vfs().exists("/addr.txt")); i++) tick.run();
        String to = terminals.get(1).kernel().vfs().read("/addr.txt");
        assertNotNull(to, terminals.stream().map(h -> String.join(" | ", h.kernel().log())).toList().toString());
        // A leased address begins with "100.".
        assertTrue(to.startsWith("100."), to);
        // The two terminals must hold different addresses.
        assertNotEquals(terminals.get(0).kernel().vfs().read("/addr.txt"), to);
        // Terminal 0 sends "hello" to terminal 1's address on port 7000, where terminal 1's script
        // is listening.
        terminals.get(0).kernel().vfs().write("/send.volt", "net.send({to: \"" + to + "\", port: 7000, data: \"hello\"})\n");
        terminals.get(0).kernel().launch("/send.volt", List.of());
        // Up to 60 ticks for the message to cross from one exchange to the other.
        for (int i = 0; i < 60 && !terminals.get(1).kernel().vfs().exists("/got.txt"); i++) tick.run();
        // Terminal 1 wrote exactly the data it received.
        assertEquals("hello", terminals.get(1).kernel().vfs().read("/got.txt"), String.join(" | ", terminals.get(0).kernel().log()));
    }

    /** The saved card {@code card} of the computer {@code key} in a saved registry, or null. */
    private static Tag savedCard(Tag registry, String key, String card) {
        // Walks the "Hosts" list, which is empty if the tag is absent.
        for (Tag h : ((CompoundTag) registry).getListOrEmpty("Hosts")) {
            // A host with no "Key" is read as "", and the first match returns its card, which is
            // null if the host has no card of that name.
            if (((CompoundTag) h).getStringOr("Key", "").equals(key)) return ((CompoundTag) h).get(card);
        }
        return null;
    }

    /** The computers read back from their save, and saved again before a terminal's block is loaded, keep its card. */
    @Test
    void aTerminalsCardOutlastsASaveBeforeItsBlockLoadsAgain() {
        ServerLevel level = host.server().overworld();
        BlockPos at = new BlockPos(100, 64, 80);
        level.setBlock(at, ((TerminalBlock) ComputerContent.TERMINAL.get()).defaultBlockState()
                .setValue(TerminalBlock.FACING, Direction.NORTH), Block.UPDATE_ALL);
        TerminalBlockEntity terminal = (TerminalBlockEntity) level.getBlockEntity(at);
        terminal.setItem(5, new ItemStack(PartsContent.NETWORK_CARD.get()));
        // Fitting the card gives the machine exactly one network interface.
        assertEquals(1, terminal.host().machine().nics().size());
        // One tick after fitting, before the registry is encoded.
        host.tick();
        // The codec the registry's save file is written and read through.
        Codec<KernelRegistry> codec = KernelRegistry.TYPE.codecFactory().create(level);
        // Encodes the live registry straight to NBT.
        Tag saved = codec.encodeStart(NbtOps.INSTANCE, KernelRegistry.of(host.server())).getOrThrow();
        // Parses that data back into a registry and encodes it again, with the terminal's block
        // never loading in between.
        Tag again = codec.encodeStart(NbtOps.INSTANCE, codec.parse(NbtOps.INSTANCE, saved).getOrThrow()).getOrThrow();
        // The first encoding must carry the terminal's "Nic".
        assertNotNull(savedCard(saved, terminal.host().key(), "Nic"));
        // The card survives the round trip unchanged.
        assertEquals(savedCard(saved, terminal.host().key(), "Nic"), savedCard(again, terminal.host().key(), "Nic"));
    }
}
