/*
 * Declares the server's web-access and remote-access settings on one shared ModConfigSpec builder
 * and registers the built spec as a common config. Static fields and static blocks run in the
 * order written. Because of that, the push and pop calls place each value under an outernet or a
 * remote section, and SPEC must come after every define. Values are read through get, which falls
 * back to the declared default while the config is not loaded.
 */
package com.melnevex.tech.outernet;

import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Server settings for web access and remote access.
 */
@Mod("melnevex_tech")
public final class OuternetConfig {

    /**
     * Shared by every field below; the section the builder is in at each define decides where that
     * value lands.
     */
    private static final ModConfigSpec.Builder B = new ModConfigSpec.Builder();

    // Web access

    public static final ModConfigSpec.BooleanValue WEB_ENABLED = B
            .comment("Web access: Internet Dishes fetching real web pages for the computers that reach them.")
            .push("outernet")
            .comment("false: every dish reports 'offline: web access is off on this server'.")
            .define("enabled", true);

    public static final ModConfigSpec.BooleanValue BLOCK_PRIVATE = B
            .comment("Never reach loopback, LAN, link-local, carrier-grade NAT, unique-local, multicast or cloud metadata addresses.",
                    "Turn off only on a private server that should reach sites on its own network.")
            .define("block_private_addresses", true);

    /**
     * Each entry must be an Integer from 1 to 65535; 443 is the value a newly added entry starts
     * with.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Integer>> ALLOWED_PORTS = B
            .comment("Ports a dish may connect to.")
            .defineList("allowed_ports", java.util.List.of(80, 443, 8080, 8443),
                    () -> 443, o -> o instanceof Integer i && i > 0 && i < 65536);

    /**
     * Default 2_000_000 bytes, allowed from 10_000 to 50_000_000.
     */
    public static final ModConfigSpec.IntValue MAX_PAGE_BYTES = B
            .comment("Largest response a dish keeps, after decompression; longer ones are cut.")
            .defineInRange("max_page_bytes", 2_000_000, 10_000, 50_000_000);

    public static final ModConfigSpec.IntValue TIMEOUT_SECONDS = B
            .defineInRange("timeout_seconds", 15, 1, 120);

    public static final ModConfigSpec.IntValue MAX_REDIRECTS = B
            .defineInRange("max_redirects", 5, 0, 20);

    public static final ModConfigSpec.IntValue MAX_ACTIVE_PER_DISH = B
            .comment("Transfers one dish runs at once; more wait in its queue.")
            .defineInRange("max_active_per_dish", 3, 1, 16);

    public static final ModConfigSpec.IntValue PER_MINUTE_PER_DISH = B
            .defineInRange("requests_per_minute_per_dish", 30, 1, 10_000);

    public static final ModConfigSpec.IntValue PER_MINUTE_SERVER = B
            .defineInRange("requests_per_minute_server", 300, 1, 100_000);

    /**
     * May be empty, and any String is accepted as an entry.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> DENY_HOSTS = B
            .comment("Hosts no dish may reach. Suffix match: \"example.com\" also denies \"a.example.com\".")
            .defineListAllowEmpty("deny_hosts", java.util.List.of(), () -> "example.com", o -> o instanceof String);

    public static final ModConfigSpec.ConfigValue<List<? extends String>> ALLOW_HOSTS = B
            .comment("When not empty, dishes may reach only these hosts (suffix match).")
            .defineListAllowEmpty("allow_hosts", java.util.List.of(), () -> "example.com", o -> o instanceof String);

    public static final ModConfigSpec.ConfigValue<String> USER_AGENT = B
            .define("user_agent", "MelneVexDish/1 (+https://dish.example; Minecraft mod)");

    // Remote access

    static {
        // Closes the outernet section opened at WEB_ENABLED so the values below do not nest inside
        // it. This also lets both sections use the key enabled.
        B.pop();
        B.comment("Remote access: Hard Hoof Studio logging into computers by their Inter-Dimensional Address.")
                .push("remote");
    }

    public static final ModConfigSpec.BooleanValue REMOTE_ENABLED = B
            .comment("false: no remote port is opened.")
            .define("enabled", true);

    public static final ModConfigSpec.IntValue REMOTE_PORT = B
            .comment("TCP port of the remote port (WebSocket). If it is taken, the next free one up to +9 is used; the one in use is shown in game.")
            .defineInRange("port", 25590, 1, 65535);

    public static final ModConfigSpec.ConfigValue<String> REMOTE_BIND = B
            .comment("Address to listen on. \"\": every interface on a dedicated server, loopback (127.0.0.1) in single player.")
            .define("bind", "");

    public static final ModConfigSpec.ConfigValue<String> PUBLIC_ADDRESS = B
            .comment("The address players are told to connect Studio to. \"\": the server's own address, or localhost in single player.")
            .define("public_address", "");

    public static final ModConfigSpec.IntValue MAX_CONNECTIONS = B
            .defineInRange("max_connections", 64, 1, 10_000);

    public static final ModConfigSpec.IntValue MAX_CONNECTIONS_PER_PLAYER = B
            .defineInRange("max_connections_per_player", 4, 1, 100);

    public static final ModConfigSpec.IntValue MAX_CHANNELS_PER_CONNECTION = B
            .defineInRange("max_channels_per_connection", 8, 1, 256);

    public static final ModConfigSpec.IntValue PAIR_CODE_MINUTES = B
            .defineInRange("pair_code_minutes", 10, 1, 1440);

    public static final ModConfigSpec.BooleanValue KEEP_AWAKE = B
            .comment("While a remote channel is open: a dedicated server does not pause when empty, and single player does not pause when its window loses focus.")
            .define("keep_awake", true);

    static {
        // Closes remote so the builder is back at the top level before build.
        B.pop();
    }

    /**
     * Must follow every define: static initialisation runs top to bottom, so building earlier
     * would leave the later values out of the spec.
     */
    public static final ModConfigSpec SPEC = B.build();

    public OuternetConfig(IEventBus bus, ModContainer container) {
        // Registered as COMMON, so the spec is loaded on both physical sides.
        container.registerConfig(ModConfig.Type.COMMON, SPEC);
    }

    /**
     * The configured value, or its default while the config is not loaded yet.
     */
    public static <T> T get(ModConfigSpec.ConfigValue<T> value) {
        // value.get() throws IllegalStateException before the config is loaded, and the declared
        // default is returned in that case.
        try {
            return value.get();
        } catch (IllegalStateException notLoaded) {
            return value.getDefault();
        }
    }
}
