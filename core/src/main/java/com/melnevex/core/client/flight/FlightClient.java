package com.melnevex.core.client.flight;

import com.melnevex.core.flight.FlightGovernor;
import com.melnevex.core.flight.FlightGround;
import com.melnevex.core.flight.FlightLook;
import com.melnevex.core.flight.FlightPayloads;
import com.melnevex.core.flight.FlightScale;
import com.melnevex.core.flight.FlightSpeed;
import com.melnevex.core.flight.FlightSpeedSelection;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The client half of fast flight: binds the speed key, reports a change to the server, and owns
 * the effective speed the renderer measures the world by.
 */
@Mod(value = "melnevex_core", dist = Dist.CLIENT)
public final class FlightClient {

    public static final KeyMapping SPEED = new KeyMapping(
        "key.melnevex_core.flight_speed",
        KeyConflictContext.IN_GAME,
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_LEFT_ALT,
        KeyMapping.Category.MOVEMENT
    );

    /** The share of the gap to the new sample the eased speed closes each tick. */
    private static final double SPEED_SMOOTHING = 0.5;

    /** Below this horizontal speed, the heading comes from the movement keys instead of the motion. */
    private static final double STEER_BY_KEYS = 0.2;

    /** How long a first look at flight shows how to turn, long enough to read. */
    static final double HINT_SECONDS = 8.0;
    /** How long a player must look away before another first look shows the hint again. */
    static final double HINT_AGAIN_AFTER_SECONDS = 60.0;

    /** The chosen speed multiplier; {@link FlightSpeed#stepped} moves it. */
    private static int multiplier = 1;

    /**
     * An installed provider's value, or NaN for no proposal, so the adapter does not import
     * its own types back into the core. Client thread only.
     */
    @FunctionalInterface
    public interface Speed {
        double effective(LocalPlayer player, int multiplier);
    }

    /** An installed provider's weight, clamped in the core. Client thread only. */
    @FunctionalInterface
    public interface Look {
        double weight(LocalPlayer player);
    }

    private static volatile Speed speed = (player, multiplier) -> Double.NaN;

    /** @see #provideLook(Look) */
    private static volatile Look look = (player) -> 0.0;
    /** The current look weight. Client thread only. */
    private static double lookWeight;
    /** When you last stopped looking, for how long a return needs no hint. */
    private static long lookLeftAt = Long.MIN_VALUE;
    /** Until when a first look shows the hint. Client thread only. */
    private static long hintUntil = Long.MIN_VALUE;
    /** Whether a look has shown it, which the first one always does. Client thread only. */
    private static boolean lookShown;

    /** The server's current limit (max blocks per tick), or 0 until the server reports one. */
    private static volatile float limit;

    /** The server's descent cap as a multiplier, or infinity when it sends none. */
    private static volatile double descentCap = Double.POSITIVE_INFINITY;

    /** Where a landing prompt arms, as a percentage. */
    private static volatile int landingPercent;

    /** Whether the ground cap is skipped for the player; the default never skips it. */
    private static Predicate<LocalPlayer> chunksOff = (player) -> false;

    /** The multiplier the server was last told, so a retry or a changed world resends it. */
    private static int sentMultiplier = -1;
    private static @Nullable ClientPacketListener sentOn;

    /** What bounds this frame, for the readout's second line. Client thread only. */
    private static FlightReadout.Hold hold = FlightReadout.Hold.NONE;
    /** The measured speed, eased for the readout. Client thread only. */
    private static double metresPerSecond;

    /** Nanos of the last change of multiplier, or {@code Long.MIN_VALUE} before any change. */
    private static long changedAt = Long.MIN_VALUE;

    public FlightClient(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent event) -> event.register(SPEED));
        modBus.addListener(FlightClient::registerPayloads);
        modBus.addListener(FlightHud::register);
        // NeoForge fires the scroll on its own bus, not the mod bus where the key map registers.
        NeoForge.EVENT_BUS.addListener(FlightClient::scroll);
        NeoForge.EVENT_BUS.addListener(FlightClient::tick);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut logout) -> loggedOut());
    }

    /** Install the check that skips the ground cap, instead of the default, which never skips. */
    public static void provideChunksOff(final Predicate<LocalPlayer> off) {
        chunksOff = Objects.requireNonNull(off);
    }

    /** Install the weight provider instead of the default, which weighs nothing. */
    public static void provideLook(final Look source) {
        look = Objects.requireNonNull(source);
    }

    /** Install the provider instead of the default, which proposes nothing. */
    public static void provideSpeed(final Speed source) {
        speed = Objects.requireNonNull(source);
    }

    private static void registerPayloads(RegisterClientPayloadHandlersEvent event) {
        // A negative limit is stored as 0, which leaves fast flight disabled.
        event.register(FlightPayloads.Limit.TYPE, (payload, ctx) -> limit = Math.max(0, payload.blocksPerTick()));
        event.register(FlightPayloads.Cap.TYPE, (payload, ctx) -> {
            // A cap that is not positive, or is NaN, means none.
            float cap = payload.multiplier();
            // NaN fails every comparison, so it is tested apart from the sign.
            descentCap = cap > 0 && !Float.isNaN(cap) ? cap : Double.POSITIVE_INFINITY;
            // An out-of-range percentage is clamped into 0 to 100.
            landingPercent = Math.clamp(payload.landingPercent(), 0, 100);
        });
    }

    private static void scroll(InputEvent.MouseScrollingEvent event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || !SPEED.isDown() || !mayFlyFast(player)) {
            return;
        }
        // Take the vertical scroll, or the horizontal one negated when there is none.
        int notches = event.getAccumulatedScrollY() != 0
                ? event.getAccumulatedScrollY()
                : -event.getAccumulatedScrollX();
        if (notches == 0) {
            return;
        }
        float nativeSpeed = player.getAbilities().getFlyingSpeed();
        float selectedSpeed = FlightSpeedSelection.nativeSpeed(
            nativeSpeed,
            player.isSpectator(),
            true,
            notches,
            limit
        );
        // The native flying speed is written only when it changes.
        if (Float.compare(nativeSpeed, selectedSpeed) != 0) {
            player.getAbilities().setFlyingSpeed(selectedSpeed);
        }
        // The scroll is consumed only after a nonzero step with the key held, so plain scrolling
        // still reaches the hotbar.
        event.setCanceled(true);
        multiplier = FlightSpeed.stepped(multiplier, notches);
        changedAt = System.nanoTime();
        send();
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        if (player == null || level == null) {
            hold = FlightReadout.Hold.NONE;
            metresPerSecond = 0;
            FlightScale.setLocal(1);
            FlightScale.setLook(0);
            lookWeight = 0;
            return;
        }

        tickLook(player);

        // Resend when the connection or the multiplier changed since the last send.
        if (mc.getConnection() != sentOn || sentMultiplier != multiplier) {
            send();
        }

        double fly = 1;
        FlightReadout.Hold held = FlightReadout.Hold.NONE;
        // NaN marks no proposal, both when flight is not allowed and when the provider makes none;
        // the second branch repeats the gate so NaN from a provider alone falls back to the core's
        // own speed.
        double own = mayFlyFast(player) && !player.isPassenger() && !player.isInLiquid() && limit > 0
            ? FlightClient.speed.effective(player, multiplier)
            : Double.NaN;
        if (!Double.isNaN(own)) {
            // A provider's speed never drops below normal flight.
            fly = Math.max(1, own);
        } else if (mayFlyFast(player) && !player.isPassenger() && !player.isInLiquid() && limit > 0) {
            double clearance = player.getY() - FlightGround.highest(level, player.getX(), player.getZ());
            double e = FlightSpeed.effective(multiplier,
                FlightSpeed.altitudeFactor(clearance, player.getY() - FlightGround.ceiling(level)), limit);
            // While climbing, the ground cap is not measured.
            boolean climbing = player.getDeltaMovement().y > 0.05;
            // The ground cap is only measured when the speed is above normal, since a cap cannot
            // slow normal flight.
            double groundCap = e > 1 && !climbing
                ? groundCap(mc, player, level, clearance)
                : Double.POSITIVE_INFINITY;
            fly = FlightGovernor.flown(e, Math.min(descentCap, groundCap), climbing);
            if (fly < e) {
                // Which cap held the speed back.
                held = descentCap <= groundCap ? FlightReadout.Hold.LANDING : FlightReadout.Hold.GROUND;
            } else if (e > 1 && e >= FlightSpeed.cap(limit) - 1e-6) {
                held = FlightReadout.Hold.TOP_SPEED;
            }
        }
        hold = held;
        FlightScale.setLocal(fly);

        double dx = player.getX() - player.xo;
        double dy = player.getY() - player.yo;
        double dz = player.getZ() - player.zo;
        double now = FlightSpeed.metresPerSecond(Math.sqrt(dx * dx + dy * dy + dz * dz));
        // Each tick closes half the gap: from 0 towards a steady 20 m/s the readout shows 10, 15,
        // 17.5.
        metresPerSecond += (now - metresPerSecond) * SPEED_SMOOTHING;
    }

    /**
     * Updates the look weight, and starts the hint when a look begins; there is no look while
     * riding or not flying.
     */
    private static void tickLook(LocalPlayer player) {
        double w = player.getAbilities().flying && !player.isPassenger()
            ? FlightLook.clamp(look.weight(player))
            : 0;
        long now = System.nanoTime();
        boolean was = lookWeight >= 0.5;
        boolean is = w >= 0.5;
        // The hint shows on the first look, and after that only when the last look ended more than
        // 60 s ago.
        if (is && !was && (!lookShown || now - lookLeftAt > (long) (HINT_AGAIN_AFTER_SECONDS * 1e9))) {
            hintUntil = now + (long) (HINT_SECONDS * 1e9);
            lookShown = true;
        }
        if (was && !is) {
            lookLeftAt = now;
        }
        lookWeight = w;
        FlightScale.setLook(w);
    }

    /**
     * The speed cap from the loaded chunks ahead, weighted by the clearance: infinity when the
     * check is skipped, the ground is out of reach, or the player is neither moving nor steering.
     */
    private static double groundCap(
        Minecraft mc,
        LocalPlayer player,
        ClientLevel level,
        double clearance
    ) {
        if (chunksOff.test(player)) {
            return Double.POSITIVE_INFINITY;
        }
        int view = mc.options.getEffectiveRenderDistance();
        double weight = FlightGovernor.groundWeight(clearance, FlightGovernor.verticalReach(view));
        if (weight <= 0) {
            return Double.POSITIVE_INFINITY;
        }
        Vec3 v = player.getDeltaMovement();
        double dx = v.x;
        double dz = v.z;
        // Compared squared to avoid a root: a horizontal speed under 0.2 blocks per tick uses the
        // keys.
        if (dx * dx + dz * dz < STEER_BY_KEYS * STEER_BY_KEYS) {
            // Nearly still: take the heading from the movement keys.
            float strafe = player.xxa;
            float forward = player.zza;
            // No keys held either, so there is no heading and no cap.
            if (strafe * strafe + forward * forward < 0.0001F) {
                return Double.POSITIVE_INFINITY;
            }
            float sin = Mth.sin(player.getYRot() * (float) (Math.PI / 180.0));
            float cos = Mth.cos(player.getYRot() * (float) (Math.PI / 180.0));
            // The keys are turned by the player's yaw into a world heading on x and z.
            dx = strafe * cos - forward * sin;
            dz = forward * cos + strafe * sin;
        }
        double ahead = FlightGovernor.readyAhead(player.getX(), player.getZ(), dx, dz, view,
                (x, z) -> level.getChunkSource().getChunkNow(x, z) != null);
        return FlightGovernor.weighted(FlightGovernor.groundCap(ahead), weight, FlightSpeed.cap(limit));
    }

    private static void send() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            return;
        }
        // Only a server that registered the channel is sent the choice.
        if (connection.hasChannel(FlightPayloads.Choose.TYPE)) {
            ClientPacketDistributor.sendToServer(new FlightPayloads.Choose(multiplier));
        }
        // The channel test is outside this record, so a server without the channel is not retried
        // every tick for the same multiplier.
        sentOn = connection;
        sentMultiplier = multiplier;
    }

    /** Reset the per-world state: a new connection starts from the login defaults. */
    private static void loggedOut() {
        // The chosen multiplier and its change time are kept across worlds; only what the server
        // told us is reset.
        limit = 0;
        descentCap = Double.POSITIVE_INFINITY;
        landingPercent = 0;
        sentOn = null;
        sentMultiplier = -1;
        hold = FlightReadout.Hold.NONE;
        metresPerSecond = 0;
        FlightScale.setLocal(1);
        FlightScale.setLook(0);
        lookWeight = 0;
        lookShown = false;
        hintUntil = Long.MIN_VALUE;
    }

    /** Fast flight is for flying creative and spectator players only. */
    static boolean mayFlyFast(Player player) {
        return player.getAbilities().flying && (player.isCreative() || player.isSpectator());
    }

    /** The multiplier a control should show. */
    static int multiplier() {
        return multiplier;
    }

    /** What bounds this frame, for the readout's second line. */
    static FlightReadout.Hold hold() {
        return hold;
    }

    /** Where a landing prompt arms, for the readout's second line. */
    static int landingPercent() {
        return landingPercent;
    }

    /** True when the server permits fast flight at all. */
    static boolean enabled() {
        return limit > 0;
    }

    /** The measured speed in metres per second, eased. */
    static double metresPerSecond() {
        return metresPerSecond;
    }

    /** The current look weight. */
    static double lookWeight() {
        return lookWeight;
    }

    /** Whether to show the first-look hint. */
    static boolean lookHint() {
        return lookWeight >= 0.5 && System.nanoTime() < hintUntil;
    }

    /** Nanos of the last change of multiplier, or {@code Long.MIN_VALUE} before any change. */
    static long changedAt() {
        return changedAt;
    }
}
