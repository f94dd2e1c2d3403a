package com.melnevex.core.flight;

import com.melnevex.core.space.MoveAllowance;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.serialization.Codec;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.minecraft.world.level.gamerules.GameRuleTypeVisitor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Server side of fast creative and spectator flight.
 *
 * <p>Players choose a speed multiplier, limited by the game rule
 * {@code melnevex_core:max_flight_speed}, and the movement check is widened through
 * {@link MoveAllowance} to accept the faster moves. While descending towards a landing,
 * {@link FlightGovernor} eases a cap onto the speed, which is sent to clients that listen for it.</p>
 */
@Mod("melnevex_core")
public final class FastFlight {
    public FastFlight(final IEventBus modBus) {
        modBus.addListener(FastFlight::register);
        modBus.addListener(FastFlight::registerPayloads);
        NeoForge.EVENT_BUS.addListener(FastFlight::tick);
        // Forget a flier's state when they leave, and everyone's when the server stops.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> GRANTS.remove(event.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> GRANTS.clear());
        MoveAllowance.register(FastFlight::allowance);
        FlightGameTests.install(modBus);
    }

    /** Default value of the speed game rule. */
    public static final int DEFAULT_MAX_SPEED = 2000;

    /** Highest value the speed game rule accepts. */
    public static final int MAX_MAX_SPEED = 10000;

    /**
     * The flight speed limit, converted to blocks per tick by {@link FlightSpeed#blocksPerTick}.
     */
    public static final GameRule<Integer> MAX_FLIGHT_SPEED = new GameRule<>(
            GameRuleCategory.PLAYER,
            GameRuleType.INT,
            IntegerArgumentType.integer(0, MAX_MAX_SPEED),
            GameRuleTypeVisitor::visitInteger,
            Codec.intRange(0, MAX_MAX_SPEED),
            value -> value,
            DEFAULT_MAX_SPEED,
            FeatureFlagSet.of()
    );

    private static final String PAYLOADS = "1";
    /** Ticks a flier still counts as descending after the last downward movement. */
    private static final int DESCENT_MEMORY = 10;

    /** One flier's state. */
    private static final class Grant {
        int multiplier = 1;
        double blocksPerTick;
        double cappedBlocksPerTick;
        /** The limit last sent to this flier; NaN until one has gone out. */
        float sentLimit = Float.NaN;
        /** The cap carried over from last tick, so it can be eased rather than reset. */
        double cap = Double.POSITIVE_INFINITY;
        /** The cap last sent, at the precision the client hears it. */
        double told = Double.POSITIVE_INFINITY;
        /** The readiness last sent, as a whole percent, or -1 if none has gone. */
        int toldPercent = -1;
        /** Landing readiness from the last descent check, in whole percent. */
        int landingPercent;
        /** Ticks left in which the flier counts as descending. */
        int descending;
        /** Recently told caps; their maximum governs the capped allowance. */
        final FlightGovernor.Held held = new FlightGovernor.Held(40);
    }

    private static final Map<UUID, Grant> GRANTS = new ConcurrentHashMap<>();
    /** Players whose cap is tracked even without the cap channel. */
    static final Set<UUID> HEARS_CAP = ConcurrentHashMap.newKeySet();

    private static void register(final RegisterEvent event) {
        event.register(Registries.GAME_RULE,
                Identifier.fromNamespaceAndPath("melnevex_core", "max_flight_speed"),
                () -> MAX_FLIGHT_SPEED
        );
    }

    private static void registerPayloads(final RegisterPayloadHandlersEvent event) {
        // Optional registration lets clients without these payloads still connect. Sends are then
        // guarded by hasChannel.
        final PayloadRegistrar registrar = event.registrar(PAYLOADS).optional();
        registrar.playToServer(FlightPayloads.Choose.TYPE, FlightPayloads.Choose.STREAM_CODEC, FastFlight::onChoose);
        // The server tells clients the limit and the descent cap.
        registrar.playToClient(FlightPayloads.Limit.TYPE, FlightPayloads.Limit.STREAM_CODEC);
        registrar.playToClient(FlightPayloads.Cap.TYPE, FlightPayloads.Cap.STREAM_CODEC);
    }

    private static void onChoose(final FlightPayloads.Choose choose, final IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            // The packet handler runs off the server thread, so the state change is queued onto
            // it.
            context.enqueueWork(() -> choose(player, choose.multiplier()));
        }
    }

    /** Sets a player's multiplier, snapped to a supported step. */
    public static void choose(final ServerPlayer player, final int multiplier) {
        final Grant grant = GRANTS.computeIfAbsent(player.getUUID(), id -> new Grant());
        grant.multiplier = FlightSpeed.snap(multiplier);
        // Raise the grant at once rather than through the envelope; later ticks ease it back
        // towards the target.
        if (eligible(player)) {
            // Uses max so that choosing a lower multiplier never cuts the current grant at once;
            // envelope lowers it over later ticks.
            grant.blocksPerTick = Math.max(grant.blocksPerTick, target(player, grant.multiplier));
        }
    }

    public static int multiplier(final ServerPlayer player) {
        final Grant grant = GRANTS.get(player.getUUID());
        return grant == null ? 1 : grant.multiplier;
    }

    public static double limit(final ServerLevel level) {
        return FlightSpeed.blocksPerTick(level.getGameRules().get(MAX_FLIGHT_SPEED));
    }

    /** Only creative and spectator players get fast flight. */
    public static boolean eligible(final ServerPlayer player) {
        return player.isCreative() || player.isSpectator();
    }

    /**
     * The step per tick for an eligible, flying, unmounted player at the given multiplier, scaled by
     * altitude and limited by the game rule; zero otherwise or when the limit is off.
     */
    public static double target(final ServerPlayer player, final int multiplier) {
        if (!eligible(player) || !player.getAbilities().flying || player.isPassenger()) return 0.0;
        final ServerLevel level = player.level();
        final double limit = limit(level);
        if (limit <= 0.0) return 0.0;
        final double altitude = FlightGround.altitudeFactor(level, player.getX(), player.getY(), player.getZ());
        return FlightSpeed.maxStep(FlightSpeed.effective(multiplier, altitude, limit));
    }

    /** The cap last told to a player; infinite when there is no grant or no cap. */
    public static double toldCap(final ServerPlayer player) {
        final Grant grant = GRANTS.get(player.getUUID());
        return grant == null ? Double.POSITIVE_INFINITY : grant.told;
    }

    /**
     * The allowance the movement check grants, shaped by the descent cap.
     */
    static double allowance(final ServerPlayer player) {
        final Grant grant = GRANTS.get(player.getUUID());
        if (grant == null || !eligible(player)) return 0.0;
        if (limit(player.level()) <= 0.0) return 0.0;
        // The larger of the eased capped allowance and the instant capped target. A cap that
        // loosens this tick is honoured at once.
        return Math.max(
                grant.cappedBlocksPerTick,
                FlightGovernor.cappedStep(target(player, grant.multiplier), grant.held.max())
        );
    }

    /**
     * The allowance for climbing moves: the uncapped grant or target.
     */
    static double climbAllowance(final ServerPlayer player) {
        final Grant grant = GRANTS.get(player.getUUID());
        if (grant == null || !eligible(player)) return 0.0;
        if (limit(player.level()) <= 0.0) return 0.0;
        return Math.max(grant.blocksPerTick, target(player, grant.multiplier));
    }

    /**
     * Whether a reported displacement fits the granted allowance over the packets and ticks it
     * covers.
     */
    public static boolean acceptsMove(
            final ServerPlayer player, final double dx, final double dy, final double dz,
            final int packets, final int ticksSinceAccepted
    ) {
        double granted = MoveAllowance.blocksPerTick(player);
        // Climbing is judged both by this move's dy and by the player's known movement.
        if (dy > 0.05 || climbing(player)) {
            // Climbing moves may use the uncapped allowance.
            granted = Math.max(granted, climbAllowance(player));
        }
        return granted > 0.0
                && FlightAllowance.fits(Math.sqrt(dx * dx + dy * dy + dz * dz), granted, packets, ticksSinceAccepted);
    }

    /** Whether the player is moving upward. */
    private static boolean climbing(final ServerPlayer player) {
        return player.getKnownMovement().y > 0.05;
    }

    private static void tick(final ServerTickEvent.Post event) {
        for (final ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            tickPlayer(player);
        }
    }

    static void tickPlayer(final ServerPlayer player) {
        // Every online player gets a grant, even one not eligible, so the limit packet is also
        // tracked for them.
        final Grant grant = GRANTS.computeIfAbsent(player.getUUID(), id -> new Grant());
        // The limit is resent only when it changes.
        final float limit = (float) limit(player.level());
        // Float comparison with NaN is always unequal, so the first tick always sends.
        if (limit != grant.sentLimit && player.connection != null
                && player.connection.hasChannel(FlightPayloads.Limit.TYPE)) {
            PacketDistributor.sendToPlayer(player, new FlightPayloads.Limit(limit));
            grant.sentLimit = limit;
        }
        final boolean eligible = eligible(player);
        final double target = eligible ? target(player, grant.multiplier) : 0.0;
        grant.blocksPerTick = eligible
                ? FlightAllowance.envelope(grant.blocksPerTick, target)
                : 0.0;
        // With no target there is no cap, so an easing cap relaxes back towards infinity.
        final double wanted = target > 0.0 ? descentCap(player, grant) : Double.POSITIVE_INFINITY;
        // Ease the cap towards the wanted one, at a rate scaled by the target speed.
        grant.cap = FlightGovernor.ease(
                grant.cap,
                wanted,
                target > 0.0 ? target / FlightSpeed.MAX_STEP : 1.0
        );
        // Players who neither listen nor are in HEARS_CAP are told infinity. For them the held
        // maximum stays infinite and the capped step is uncapped.
        tell(player, grant, hearsCap(player) ? grant.cap : Double.POSITIVE_INFINITY);
        grant.held.push(grant.told);
        if (!eligible) {
            grant.cappedBlocksPerTick = 0.0;
        } else if (climbing(player)) {
            // Climbing keeps the full grant.
            grant.cappedBlocksPerTick = grant.blocksPerTick;
        } else {
            // Falling or level: ease towards the capped step.
            grant.cappedBlocksPerTick = FlightAllowance.envelope(
                    grant.cappedBlocksPerTick,
                    FlightGovernor.cappedStep(target, grant.held.max())
            );
        }
    }

    /**
     * The cap for a descending flier approaching a landing, or infinity when the flier is not
     * descending or there is no landing.
     */
    private static double descentCap(final ServerPlayer player, final Grant grant) {
        // Counts as descending for a while after the last downward movement.
        final double y = player.getKnownMovement().y;
        // A downward move restarts the memory, an upward move clears it, and a level move counts
        // it down. After 10 level ticks the cap lifts.
        if (y < -0.05) grant.descending = DESCENT_MEMORY;
        else if (y > 0.05) grant.descending = 0;
        else if (grant.descending > 0) grant.descending--;
        if (grant.descending == 0) return Double.POSITIVE_INFINITY;

        final FlightLanding landing = FlightLanding.of(player);
        if (landing == null) return Double.POSITIVE_INFINITY;
        // Readiness is clamped to 0..1 and floored; 0.999 gives 99.
        grant.landingPercent = (int) Math.floor(Math.clamp(landing.readiness(), 0.0, 1.0) * 100);
        // Height above the highest block of the column.
        final double clearance = player.getY()
                - FlightGround.highest(player.level(), player.getX(), player.getZ());
        return FlightGovernor.descentCap(landing.readiness(), clearance, landing.chunks());
    }

    private static void tell(final ServerPlayer player, final Grant grant, final double cap) {
        // The cap is sent as a float, so compare at that precision.
        final double heard = cap == Double.POSITIVE_INFINITY ? cap : (float) cap;
        final int percent = heard == Double.POSITIVE_INFINITY ? 0 : grant.landingPercent;
        // Send on a change worth telling, or on a new readiness percent while capped.
        if (!FlightGovernor.worthTelling(grant.told, heard)
                && (heard == Double.POSITIVE_INFINITY || percent == grant.toldPercent)) return;
        // Told state is updated even when no packet goes out, so held and allowance still follow
        // the cap.
        grant.told = heard;
        grant.toldPercent = percent;
        if (player.connection != null && player.connection.hasChannel(FlightPayloads.Cap.TYPE)) {
            PacketDistributor.sendToPlayer(
                    player, new FlightPayloads.Cap((float) heard, (byte) percent));
        }
    }

    /** Whether the cap is tracked for this player. */
    private static boolean hearsCap(final ServerPlayer player) {
        return HEARS_CAP.contains(player.getUUID()) || player.connection != null
                && player.connection.hasChannel(FlightPayloads.Cap.TYPE);
    }
}
