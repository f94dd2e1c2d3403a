/*
 * Runs a client-side steering test, but only when the scenario kit asks for it by name. Setup
 * builds a flat airless planet fixture on the integrated server and queues six trials. Each later
 * client tick moves a phase machine through teleport, arrival checks, settling, a forward-steering
 * measurement and, for flying trials, a braking check, adding one result row per trial. The
 * pre-tick listener holds the movement keys and the post-tick listener runs the phase logic.
 * Server steps go through onServer, which raises serverBusy so the tick waits, and stores any
 * thrown failure in serverError, which the next tick turns into an abort.
 */
package com.melnevex.portals.client.probe;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.client.dev.probe.ProbeWatchdog;
import com.melnevex.core.client.dev.probe.scenario.ScenarioKit;
import com.melnevex.core.client.flight.FlightClient;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.flight.FlightScale;
import com.melnevex.core.space.celestial.SurfaceLayout;
import com.melnevex.core.space.celestial.SurfaceProfile;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.space.free.FreeSpace;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector2i;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/** Drives the real {@code KeyboardInput} through walking, creative and spectator trials on an airless planet and in free space. */
@EventBusSubscriber(modid = "melnevex_portals", value = Dist.CLIENT)
public final class FlightControlsProbe {
    /**
     * Key checked by ScenarioKit.wanted and also used as the name under which the capture hook is
     * registered.
     */
    public static final String NAME = "flight_controls";

    /**
     * Prefix shared by log lines, watchdog messages and the CSV output.
     */
    private static final String TAG = "FLIGHTCONTROLS";

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Length of the MEASURE phase in ticks; steering passes only if forward input registered on at
     * least MEASURE_TICKS - 1 = 11 of them.
     */
    private static final int MEASURE_TICKS = 12;

    /**
     * Order of use: SETUP, PREPARE, ARRIVE, SETTLE, MEASURE, then BRAKE only for flying trials,
     * then back to PREPARE for the next trial or to DONE. In IDLE and DONE both tick listeners do
     * nothing.
     */
    private enum Phase { IDLE, SETUP, PREPARE, ARRIVE, SETTLE, MEASURE, BRAKE, DONE }

    /**
     * flying is set on the server and then expected on the client; recover marks the trial that
     * runs the zero-speed scroll check during SETTLE.
     */
    private record Trial(
            String name,
            ResourceKey<Level> dimension,
            GameType mode,
            boolean flying,
            Vec3 position,
            boolean recover) {}

    /**
     * Result rows for the whole run; start clears them and finish writes them out.
     */
    private static final List<String> ROWS = new ArrayList<>();

    /**
     * trials, serverBusy and serverError are written inside server tasks and read by the client
     * tick, so they are volatile.
     */
    private static volatile Phase phase = Phase.IDLE;
    private static volatile boolean serverBusy;
    private static volatile @Nullable String serverError;
    private static volatile List<Trial> trials = List.of();
    /**
     * Per-phase counters. ticks resets on every phase change, while inputTicks and maxSpeed reset
     * only when MEASURE begins.
     */
    private static int index;
    private static int ticks;
    private static int inputTicks;
    private static long phaseStart;
    private static Vec3 origin = Vec3.ZERO;
    /**
     * maxSpeed is the largest movement length seen in MEASURE, selectionScale is
     * FlightScale.local() captured before recovery, and releasedSpeed is the speed at the moment
     * keys are released.
     */
    private static double maxSpeed;
    private static double selectionScale;
    private static double releasedSpeed;

    private FlightControlsProbe() {}

    @SubscribeEvent
    static void clientSetup(FMLClientSetupEvent event) {
        // When the scenario is not wanted, no listeners are added and the class stays inert.
        if (!ScenarioKit.wanted(NAME)) return;
        event.enqueueWork(() -> {
            // Pre fires before the client tick polls input, so during MEASURE forward is already
            // held, and in every other active phase all movement keys read as released.
            NeoForge.EVENT_BUS.addListener(ClientTickEvent.Pre.class, ignored -> {
                if (phase != Phase.IDLE && phase != Phase.DONE) keys(phase == Phase.MEASURE);
            });
            NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, ignored -> tick());
            // A watchdog abort during a run still records a FAIL row and finishes, so the CSV is
            // written even on failure.
            ProbeWatchdog.onAbort(reason -> {
                if (phase != Phase.IDLE && phase != Phase.DONE) {
                    row("FAIL", reason);
                    finish();
                }
            });
            ScreenCapture.registerWhole(NAME, ignored -> {
                start();
                return null;
            });
        });
    }

    private static void start() {
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = mc.getSingleplayerServer();
        boolean isolated = false;
        // Every component of the normalised game directory is checked, and one named build in any
        // case is enough, so a directory such as .../build/run passes.
        for (Path part : mc.gameDirectory.toPath().toAbsolutePath().normalize())
            if (part.toString().equalsIgnoreCase("build")) isolated = true;
        if (!isolated || server == null || mc.player == null) {
            ProbeWatchdog.abort(TAG, "requires an isolated integrated capture world under build/");
            return;
        }
        ScenarioKit.prepareOptions(mc, 4);
        ROWS.clear();
        index = 0;
        // SETUP is entered before the server task is queued. tick does not advance while
        // serverBusy is set, so PREPARE reads trials only after the task has filled them.
        next(Phase.SETUP);
        LOGGER.info("{} start: transitions are raw server teleports, not surface handoffs", TAG);
        onServer(server, () -> {
            // Disabling mob spawning and random ticks keeps the fixture unchanged between trials.
            ScenarioKit.commands(server, "gamerule spawn_mobs false", "gamerule random_tick_speed 0");
            PlanetSettings settings = PlanetSettings.tall(77_293_460_867_156L, 16, PlanetSettings.Terrain.FLAT,
                    PlanetSettings.Climate.TEMPERATE, 0)
                    .withLayout(SurfaceLayout.COMPACT).withTraversableCentre(false)
                    .withCaves(false).withStructures(false).withRivers(false)
                    .withProfile(SurfaceProfile.AIRLESS_REGOLITH);
            // If creation yields nothing, orElseThrow throws, and onServer turns that into
            // serverError.
            ServerLevel planet = (ServerLevel) PlanetWorlds.create(server, "flightcontrolsprobe", settings).orElseThrow();
            if (server.getLevel(FreeSpace.LEVEL) == null) throw new IllegalStateException("free-space level missing");
            // Clears a 25×25 area (x and z from 52 to 76 inclusive) to 12 blocks of air above a
            // stone floor placed 32 below the top of the world, centred on 64.5.
            int floor = planet.getMaxY() - 32;
            for (int x = 52; x <= 76; x++) for (int z = 52; z <= 76; z++) {
                // Flag 2 sends the change to clients without neighbour updates.
                for (int y = floor + 1; y <= floor + 12; y++) planet.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                planet.setBlock(new BlockPos(x, floor, z), Blocks.STONE.defaultBlockState(), 2);
            }
            // Standing 0.001 above the floor surface, ground is where the walking trial expects to
            // land; air is 5 blocks higher for the flying trials.
            Vec3 ground = new Vec3(64.5D, floor + 1.001D, 64.5D);
            Vec3 air = ground.add(0.0D, 5.0D, 0.0D);
            Vec3 space = new Vec3(1_000_000.0D, 100_000.0D, 1_000_000.0D);
            trials = List.of(
                    new Trial("planet_walk", planet.dimension(), GameType.CREATIVE, false, ground, false),
                    new Trial("planet_creative", planet.dimension(), GameType.CREATIVE, true, air, false),
                    new Trial("space_creative", FreeSpace.LEVEL, GameType.CREATIVE, true, space, false),
                    new Trial("planet_spectator", planet.dimension(), GameType.SPECTATOR, true, air, false),
                    new Trial("space_spectator", FreeSpace.LEVEL, GameType.SPECTATOR, true, space, false),
                    new Trial("space_zero_scroll", FreeSpace.LEVEL, GameType.SPECTATOR, true, space, true));
        });
    }

    private static void tick() {
        if (phase == Phase.IDLE || phase == Phase.DONE) return;
        ScreenCapture.hold(100);
        // SETUP, which includes creating the planet, gets a longer limit than the other phases.
        if (ProbeWatchdog.passed(TAG, phase + " " + currentName(), phaseStart, phase == Phase.SETUP ? 180_000L : 60_000L))
            return;
        if (serverError != null) {
            ProbeWatchdog.abort(TAG, serverError);
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Closing any open screen keeps key presses going to player movement.
        if (mc.gui.screen() != null) mc.gui.setScreen(null);
        // While a server task runs, ticks is not incremented, so ARRIVE's 600-tick limit counts
        // only after the teleport has executed.
        if (mc.player == null || mc.level == null || serverBusy) return;
        LocalPlayer player = mc.player;
        ticks++;
        switch (phase) {
            case SETUP -> next(Phase.PREPARE);
            case PREPARE -> {
                // Keys are released before moving the player so no input carries over between
                // trials.
                keys(false);
                Trial trial = trials.get(index);
                // The UUID is taken on the client thread, and the server task looks up its own
                // ServerPlayer by it.
                UUID id = player.getUUID();
                // Switching phase before queueing means ARRIVE cannot run until serverBusy clears
                // after the teleport.
                next(Phase.ARRIVE);
                onServer(mc.getSingleplayerServer(), () -> {
                    MinecraftServer server = mc.getSingleplayerServer();
                    if (server == null) throw new IllegalStateException("integrated server missing");
                    ServerPlayer actor = server.getPlayerList().getPlayer(id);
                    if (actor == null) throw new IllegalStateException("probe player missing");
                    ServerLevel destination = server.getLevel(trial.dimension());
                    if (destination == null) throw new IllegalStateException("destination missing");
                    actor.setGameMode(trial.mode());
                    actor.getAbilities().flying = trial.flying();
                    // Native flying speed is reset to 0.05 for every trial, so the zero-speed
                    // trial starts from the same value as the others.
                    actor.getAbilities().setFlyingSpeed(0.05F);
                    actor.onUpdateAbilities();
                    actor.setDeltaMovement(Vec3.ZERO);
                    // The empty relative-movement set makes the coordinates absolute, and yaw and
                    // pitch are set to 0.
                    actor.teleportTo(destination, trial.position().x, trial.position().y, trial.position().z,
                            Set.of(), 0.0F, 0.0F, true);
                    LOGGER.info("{} raw teleport: {} -> {} ({}, flying={})", TAG, trial.name(),
                            trial.dimension().identifier(), trial.mode(), trial.flying());
                });
            }
            case ARRIVE -> {
                Trial trial = trials.get(index);
                // Arrival needs the client dimension, a position within 8 blocks of the target,
                // the matching client game mode and the same flying flag; after 600 ticks without
                // all four, the run aborts.
                if (mc.level.dimension().equals(trial.dimension())
                        && player.position().distanceTo(trial.position()) < 8.0D
                        && (trial.mode() == GameType.SPECTATOR ? player.isSpectator() : player.isCreative())
                        && player.getAbilities().flying == trial.flying()) next(Phase.SETTLE);
                else if (ticks > 600) ProbeWatchdog.abort(TAG, "arrival/abilities failed: " + trial.name());
            }
            case SETTLE -> {
                Trial trial = trials.get(index);
                // Waits at least 30 ticks, and for the walking trial also until the player is on
                // the ground.
                if (ticks < 30 || !(trial.flying() || player.onGround())) return;
                if (player.getAbilities().flying != trial.flying()) {
                    ProbeWatchdog.abort(TAG, "flying changed after arrival: " + trial.name());
                    return;
                }
                if (!(player.input instanceof KeyboardInput)) {
                    ProbeWatchdog.abort(TAG, "LocalPlayer is not using KeyboardInput");
                    return;
                }
                if (!FreeSpace.is(mc.level) && !PlanetFacts.isVacuum(mc.level)) {
                    ProbeWatchdog.abort(TAG, "airless fixture is not vacuum on client");
                    return;
                }
                // When recover fails it has already aborted, so this only returns.
                if (trial.recover() && !recover(player)) return;
                // Velocity and rotation are zeroed before origin is taken, so distance counts only
                // movement caused by the held key.
                player.setDeltaMovement(Vec3.ZERO);
                player.setYRot(0.0F);
                player.setXRot(0.0F);
                origin = player.position();
                inputTicks = 0;
                maxSpeed = 0.0D;
                next(Phase.MEASURE);
            }
            case MEASURE -> {
                Trial trial = trials.get(index);
                // A tick counts only if the forward key registered and the move vector's forward
                // component exceeds 0.5.
                if (player.input.keyPresses.forward() && player.input.getMoveVector().y > 0.5F) inputTicks++;
                maxSpeed = Math.max(maxSpeed, player.getDeltaMovement().length());
                if (!mc.level.dimension().equals(trial.dimension()) || player.getAbilities().flying != trial.flying()) {
                    ProbeWatchdog.abort(TAG, "dimension/flying changed while steering: " + trial.name());
                    return;
                }
                if (ticks < MEASURE_TICKS) return;
                keys(false);
                double distance = player.position().distanceTo(origin);
                // Example of a failure: with 11 input ticks but distance 0.15 or a top speed of
                // 0.005, the trial aborts.
                if (inputTicks < MEASURE_TICKS - 1 || distance < 0.20D || maxSpeed < 0.01D) {
                    ProbeWatchdog.abort(TAG, "steering failed: " + trial.name() + " input=" + inputTicks
                            + " distance=" + distance + " speed=" + maxSpeed);
                    return;
                }
                if (!trial.flying() && !player.onGround()) {
                    ProbeWatchdog.abort(TAG, "walking lost ground contact: " + trial.name());
                    return;
                }
                // For the recovery trial, native speed must be above 0, FlightScale.local() must
                // exceed 1.5 times the value captured before recovery, and the impulse for 0.02
                // must exceed 0.02.
                if (trial.recover() && (player.getAbilities().getFlyingSpeed() <= 0.0F
                        || FlightScale.local() <= selectionScale * 1.5D
                        || FlightScale.impulse(player, 0.02F) <= 0.02F)) {
                    ProbeWatchdog.abort(TAG, "recovered selection did not reach FlightScale");
                    return;
                }
                LOGGER.info("{} steered {}: input {}, distance {}, speed {}, native {}, scale {}", TAG, trial.name(),
                        inputTicks, distance, maxSpeed, player.getAbilities().getFlyingSpeed(), FlightScale.local());
                // Flying trials record their speed at release and go to BRAKE; the walking trial
                // passes at once.
                if (trial.flying()) {
                    releasedSpeed = player.getDeltaMovement().length();
                    next(Phase.BRAKE);
                } else passed();
            }
            case BRAKE -> {
                // After 12 ticks without input, speed must be at most 65% of the release speed, so
                // 0.40 must fall to 0.26 or less.
                if (ticks < 12) return;
                double remaining = player.getDeltaMovement().length();
                if (player.input.keyPresses.forward() || remaining > releasedSpeed * 0.65D) {
                    ProbeWatchdog.abort(TAG, "flight did not damp after releasing input: " + currentName()
                            + " before=" + releasedSpeed + " after=" + remaining);
                    return;
                }
                LOGGER.info("{} released {}: speed {} -> {}", TAG, currentName(), releasedSpeed, remaining);
                passed();
            }
        }
    }

    /**
     * With native speed set to 0, an ordinary scroll must stay uncanceled and leave the speed at
     * 0, while a scroll with SPEED held must be canceled and raise it above 0. SPEED is released
     * again either way.
     */
    private static boolean recover(LocalPlayer player) {
        selectionScale = FlightScale.local();
        player.getAbilities().setFlyingSpeed(0.0F);
        FlightClient.SPEED.setDown(false);
        InputEvent.MouseScrollingEvent ordinary = scroll();
        NeoForge.EVENT_BUS.post(ordinary);
        if (ordinary.isCanceled() || player.getAbilities().getFlyingSpeed() != 0.0F) {
            ProbeWatchdog.abort(TAG, "ordinary scroll changed zero native speed");
            return false;
        }
        FlightClient.SPEED.setDown(true);
        InputEvent.MouseScrollingEvent selected = scroll();
        NeoForge.EVENT_BUS.post(selected);
        FlightClient.SPEED.setDown(false);
        if (!selected.isCanceled() || player.getAbilities().getFlyingSpeed() <= 0.0F) {
            ProbeWatchdog.abort(TAG, "Alt-scroll did not restore zero Spectator speed");
            return false;
        }
        LOGGER.info("{} zero-speed selection: ordinary unconsumed; Alt consumed; restored native {}",
                TAG, player.getAbilities().getFlyingSpeed());
        return true;
    }

    /**
     * A new upward-scroll event is built for each post, so the canceled state of one post never
     * carries into the next check.
     */
    private static InputEvent.MouseScrollingEvent scroll() {
        return new InputEvent.MouseScrollingEvent(0.0D, 1.0D, new Vector2i(0, 1),
                false, false, false, 0.0D, 0.0D);
    }

    /**
     * Only forward can be held; every other movement key and SPEED is forced up each call, so
     * nothing leaks from an earlier phase.
     */
    private static void keys(boolean forward) {
        Minecraft mc = Minecraft.getInstance();
        mc.options.keyUp.setDown(forward);
        mc.options.keyDown.setDown(false);
        mc.options.keyLeft.setDown(false);
        mc.options.keyRight.setDown(false);
        mc.options.keyJump.setDown(false);
        mc.options.keyShift.setDown(false);
        mc.options.keySprint.setDown(false);
        FlightClient.SPEED.setDown(false);
    }

    /**
     * Both the tick count and the watchdog start time reset here, so each phase is timed from its
     * own start.
     */
    private static void next(Phase value) {
        phase = value;
        ticks = 0;
        phaseStart = System.nanoTime();
    }

    /**
     * Returns "setup" when index is past the end, including while trials is still empty.
     */
    private static String currentName() {
        return index < trials.size() ? trials.get(index).name() : "setup";
    }

    /**
     * Advancing past the last trial finishes the run; otherwise the next trial starts at PREPARE.
     */
    private static void passed() {
        row("PASS", "raw teleport; real KeyboardInput steering; "
                + (trials.get(index).flying() ? "flight release damping" : "ground contact retained"));
        LOGGER.info("{} PASS {}", TAG, currentName());
        if (++index == trials.size()) {
            LOGGER.info("{} PASS all {} trials", TAG, trials.size());
            finish();
        } else next(Phase.PREPARE);
    }

    /**
     * Captures the current measurements; with no player, distance and native speed are 0 and the
     * dimension is empty.
     */
    private static void row(String result, String detail) {
        LocalPlayer player = Minecraft.getInstance().player;
        ROWS.add(ScenarioKit.row(ScenarioKit.runId(), currentName(), result, inputTicks,
                player == null ? 0.0D : player.position().distanceTo(origin), maxSpeed,
                player == null ? 0.0F : player.getAbilities().getFlyingSpeed(), FlightScale.local(),
                player == null ? "" : player.level().dimension().identifier(), detail));
    }

    /**
     * Setting DONE stops both tick listeners, and the CSV header lists the columns in the same
     * order row writes them.
     */
    private static void finish() {
        keys(false);
        phase = Phase.DONE;
        ScenarioKit.appendCsv(TAG, "flight-controls",
                "run,trial,result,input_ticks,distance,speed,native_speed,flight_scale,dimension,detail", ROWS);
        ScreenCapture.hold(1);
    }

    /**
     * serverBusy is cleared in finally, so it drops even when the step throws; the Throwable text
     * is stored for the next tick to abort on.
     */
    private static void onServer(@Nullable MinecraftServer server, Runnable work) {
        if (server == null) {
            serverError = "no integrated server";
            return;
        }
        serverBusy = true;
        server.execute(() -> {
            try {
                work.run();
            } catch (Throwable failure) {
                LOGGER.error("{} server step failed", TAG, failure);
                serverError = failure.toString();
            } finally {
                serverBusy = false;
            }
        });
    }
}
