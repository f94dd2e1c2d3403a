package com.melnevex.tech.remote;

import com.melnevex.tech.computer.host.KernelRegistry;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.kernel.RemoteHub;
import com.melnevex.tech.outernet.OuternetConfig;
import com.melnevex.tech.remote.wire.WireException;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Lifecycle glue: start the service with the server, stop it with the server, and pump its inbox
 * on the server tick — the only point where remote requests may touch the world.
 *
 * <p>A failure here is caught and reported, never allowed to reach the server's startup: players
 * who do not use remote access must not be taken down by a port that would not bind.
 */
@EventBusSubscriber(modid = "melnevex_tech")
public final class RemotePort {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** The running service, or null when none. Set and cleared on the server thread. */
    private static volatile @Nullable RemoteService running;

    private RemotePort() {}

    public static @Nullable RemoteService current() {
        return running;
    }

    /**
     * Whether the server should be kept awake while empty: a service is running, at least one
     * channel is open, and the config allows it.
     */
    public static boolean keepsAwake() {
        // One read of the volatile field, so the null check and the channel count see the same
        // service.
        RemoteService s = running;
        return s != null
                && s.channels() > 0
                && OuternetConfig.get(OuternetConfig.KEEP_AWAKE);
    }

    @SubscribeEvent
    static void started(ServerStartedEvent event) {
        var server = event.getServer();
        // Without an overworld there is no world to expose.
        if (server.overworld() == null) {
            return;
        }
        try {
            start(server);
        } catch (RuntimeException e) {
            // Do not rethrow: a broken remote port must not stop players getting onto their server.
            LOGGER.error("Remote port: could not start; remote access is closed until the server restarts", e);
        }
    }

    /**
     * Builds the service and publishes it in running and the hub before the enabled check, so a
     * disabled port still answers current() and still has a public host set.
     */
    private static void start(MinecraftServer server) {
        var service = new RemoteService(
                new ServerWorld(server),
                RemoteDirectory.of(server),
                serverName(server),
                modVersion());
        running = service;
        RemoteHub.install(service);
        service.publicHost(publicHost(server));

        if (!OuternetConfig.get(OuternetConfig.REMOTE_ENABLED)) {
            LOGGER.info("Remote access is off (remote.enabled in config/melnevex_tech-common.toml)");
            return;
        }
        String bind = OuternetConfig.get(OuternetConfig.REMOTE_BIND).trim();
        if (bind.isEmpty()) {
            // An integrated server defaults to this machine; a dedicated server defaults open.
            bind = server.isDedicatedServer() ? "0.0.0.0" : "127.0.0.1";
        }
        // `melnevex.remote.port` overrides the configured port for this run only.
        int first = Integer.getInteger("melnevex.remote.port", OuternetConfig.get(OuternetConfig.REMOTE_PORT));
        // A result of zero or less means no port was opened; only a positive port is logged with
        // the key fingerprint.
        int port = service.start(bind, first);
        if (port > 0) {
            LOGGER.info("Remote port open on {}:{} (key fingerprint {})", bind, port, service.fingerprint());
        }
    }

    @SubscribeEvent
    static void stopping(ServerStoppingEvent event) {
        var s = running;
        if (s == null) {
            return;
        }
        s.stop();
        LOGGER.info("Remote port closed");
    }

    @SubscribeEvent
    static void stopped(ServerStoppedEvent event) {
        // Cleared only once the server has stopped, not while stopping, so a tick or task in
        // between still sees the stopped service rather than null.
        running = null;
        // Removes the service from the hub so no later lookup reaches a service of a server that
        // is gone.
        RemoteHub.install(null);
    }

    /** The only place remote requests touch the world. Runs at high priority, before the tick. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    static void tick(ServerTickEvent.Pre event) {
        // Read once into a local so a concurrent clear of the volatile field cannot turn it null
        // between the check and the drain.
        var s = running;
        // A frozen or stepping server handles nothing remote.
        if (s == null || !event.getServer().tickRateManager().runsNormally()) {
            return;
        }
        try {
            s.drain();
        } catch (RuntimeException e) {
            // A bad request must not break the server's tick.
            LOGGER.error("Remote port: handling what arrived failed; the server goes on", e);
        }
    }

    /** After each tick, keep the server from pausing while it is empty if someone is linked. */
    @SubscribeEvent
    static void ticked(ServerTickEvent.Post event) {
        keepAwake(event.getServer());
    }

    /** Resets the empty-server counter on a dedicated server when {@link #keepsAwake()} says so. */
    static void keepAwake(MinecraftServer server) {
        // Only a dedicated server pauses through the empty counter; an integrated server is left
        // alone.
        if (keepsAwake() && server.isDedicatedServer()) {
            KeepAwake.poke(server);
        }
    }


    /** Whether the empty-server counter could be found, so that keeping awake works at all. */
    static boolean canKeepAwake() {
        return KeepAwake.EMPTY_TICKS != null;
    }

    /** The server's browser name: its MOTD on a dedicated server, its world name otherwise. */
    private static String serverName(MinecraftServer server) {
        String name = server.isDedicatedServer()
                ? ChatFormatting.stripFormatting(server.getMotd())
                : server.getWorldData().getLevelName();
        // A null or blank MOTD or level name gives the fixed fallback.
        if (name == null || name.isBlank()) {
            return "Minecraft server";
        }
        // Only the first line of a multi-line MOTD is kept, then capped at 64 characters: a
        // 100-character line becomes its first 64.
        name = name.strip().lines().findFirst().orElse("Minecraft server");
        return name.length() > 64 ? name.substring(0, 64) : name;
    }

    private static String modVersion() {
        return ModList.get().getModContainerById("melnevex_tech")
                .map(c -> c.getModInfo().getVersion().toString())
                .orElse("?");
    }

    /**
     * The address a connect string gives out:
     * <ul>
     *   <li>the config, when set;</li>
     *   <li>an integrated server: {@code localhost};</li>
     *   <li>a dedicated server: its configured server IP, or empty when there is none.</li>
     * </ul>
     */
    private static String publicHost(MinecraftServer server) {
        String configured = OuternetConfig.get(OuternetConfig.PUBLIC_ADDRESS).trim();
        if (!configured.isEmpty()) {
            return configured;
        }
        if (!server.isDedicatedServer()) {
            return "localhost";
        }
        String ip = server.getLocalIp();
        // An unset server IP gives an empty host rather than a guessed address.
        return ip == null ? "" : ip.trim();
    }


    /** The live world behind the service. */
    private record ServerWorld(MinecraftServer server) implements RemoteService.World {
        /** Reach a helper needs to stand at a machine. */
        static final double REACH = 8D;

        @Override
        public void execute(Runnable task) {
            // Runs on the server thread; a failing task is logged, and the server is kept awake after each.
            server.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    LOGGER.error("Remote port: a task failed; the server goes on", e);
                }
                // Runs after every task, failed or not, so work queued from a remote request keeps
                // the server from pausing.
                keepAwake(server);
            });
        }

        @Override
        public boolean serverThread() {
            return server.isSameThread();
        }

        @Override
        public boolean online(UUID player) {
            return server.getPlayerList().getPlayer(player) != null;
        }

        /**
         * Whether the named player is close enough to that machine. A player who is not online
         * cannot be at the machine.
         */
        @Override
        public boolean atMachine(UUID player, String machineKey) {
            var real = server.getPlayerList().getPlayer(player);
            // A key with no '@' has no dimension, so the player cannot be at it.
            int at = machineKey.indexOf('@');
            if (real == null || real.isRemoved() || at < 0) {
                return false;
            }
            // The machine id is `dimension@packedpos[#bay]`: the position ends at the bay sign.
            int bay = machineKey.indexOf('#', at);
            long packed;
            try {
                packed = Long.parseLong(machineKey.substring(at + 1, bay < 0 ? machineKey.length() : bay));
            } catch (NumberFormatException e) {
                return false;
            }
            // The player's dimension must match the text before '@' exactly; the same position in
            // another dimension is not the machine.
            if (!real.level().dimension().identifier().toString().equals(machineKey.substring(0, at))) {
                return false;
            }
            var target = Vec3.atCenterOf(BlockPos.of(packed));
            // Squared distance against REACH squared avoids a square root: within 8 blocks of the
            // block centre, so at most 64.
            return real.position().distanceToSqr(target) <= REACH * REACH;
        }

        /** Show the code in the player's chat. */
        @Override
        public void showCode(UUID player, String computer, String code, int minutes) {
            var real = server.getPlayerList().getPlayer(player);
            // The code is only shown while a service is running, since the message is built from
            // it.
            var s = running;
            if (real != null && s != null) {
                real.sendSystemMessage(RemoteCommands.codeFromComputer(s, computer, code, minutes));
            }
        }

        /** Put the sign-on request in the player's chat. */
        @Override
        public void askCompany(UUID player, String computer, String company, String id) {
            var real = server.getPlayerList().getPlayer(player);
            if (real != null) {
                real.sendSystemMessage(RemoteCommands.companyQuestion(computer, company, id));
            }
        }

        @Override
        public @Nullable Kernel kernel(String machineKey, boolean wake) {
            var registry = KernelRegistry.existing(server);
            return registry == null ? null : registry.kernel(machineKey, wake);
        }

        @Override
        public boolean gone(String machineKey) {
            var registry = KernelRegistry.existing(server);
            // A bay belongs to its machine: look up the host without the bay suffix.
            int bay = machineKey.indexOf('#');
            // With no registry yet every machine counts as gone.
            return registry == null || registry.host(bay < 0 ? machineKey : machineKey.substring(0, bay)) == null;
        }

        /** Whether the player may come in at all: the server's ban list and whitelist apply. */
        @Override
        public @Nullable WireException refusal(UUID player, String name) {
            var players = server.getPlayerList();
            var who = new NameAndId(player, name);
            if (players.getBans().isBanned(who)) {
                return new WireException("banned", "you are banned from this server");
            }
            // Whitelist refusal is checked only after bans, so a banned player always gets the ban
            // message.
            if (!players.isWhiteListed(who)) {
                // `banned` rather than a new code: either way the player is turned away.
                return new WireException("banned", "you are not on this server's whitelist");
            }
            return null;
        }

        @Override
        public String motd() {
            return server.getMotd();
        }

        @Override
        public String minecraft() {
            return server.getServerVersion();
        }
    }


    /**
     * Keeps a dedicated server from pausing while empty by pinning its {@code emptyTicks} counter
     * at zero through reflection. If the field cannot be found, the server pauses when empty as usual.
     */
    private static final class KeepAwake {
        /** The server's {@code emptyTicks} field, or null when it could not be made accessible. */
        private static final @Nullable Field EMPTY_TICKS = find();

        private static @Nullable Field find() {
            try {
                // Looked up once by its field name; if the server class names it differently,
                // find() fails and keeping awake is off.
                var f = MinecraftServer.class.getDeclaredField("emptyTicks");
                f.setAccessible(true);
                return f;
            } catch (ReflectiveOperationException | RuntimeException e) {
                // RuntimeException too: an unopened module throws InaccessibleObjectException.
                LOGGER.warn(
                        "Remote access cannot keep this server awake while it is empty ({}); "
                                + "set pause-when-empty-seconds=0 in server.properties to use Hard Hoof Studio on an "
                                + "empty server",
                        e.toString());
                return null;
            }
        }

        /** Reset the empty-server counter. */
        static void poke(MinecraftServer server) {
            if (EMPTY_TICKS == null) {
                return;
            }
            try {
                // Writing zero each tick keeps the counter from ever reaching the pause threshold.
                EMPTY_TICKS.setInt(server, 0);
            } catch (IllegalAccessException ignored) {
                // Leaves the vanilla pause-when-empty behaviour.
            }
        }
    }
}
