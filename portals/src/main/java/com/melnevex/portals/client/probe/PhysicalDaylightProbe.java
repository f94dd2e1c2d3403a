/*
 * Registers a whole-screen capture callback at client setup. Inside one captured client tick, the
 * callback swaps controlled SolarLight scenes for the current client level and checks that both a
 * standalone EnvironmentAttributeProbe and a LightmapRenderStateExtractor see each swap without
 * extra ticks. The check clears rain and thunder first. It then installs a provider that answers
 * this level from an AtomicReference and hands other levels to the previously installed provider.
 * Each passing stage adds a CSV row, and any exception turns into an ABORT row plus a watchdog
 * abort. The finally block reinstalls the previous provider, restores weather and refreshes the
 * camera probe whether or not a check failed.
 */
package com.melnevex.portals.client.probe;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.client.dev.probe.ProbeWatchdog;
import com.melnevex.core.client.dev.probe.scenario.ScenarioKit;
import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.time.SolarLight;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightmapRenderStateExtractor;
import net.minecraft.client.renderer.state.LightmapRenderState;
import net.minecraft.world.attribute.EnvironmentAttributeProbe;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.slf4j.Logger;

/**
 * Controlled client check that daylight reads the current immutable {@link SolarLight}
 * scene at probe-owned positions and that scene replacements become visible in
 * one captured client tick without an additional probe or lightmap tick.
 */
@EventBusSubscriber(modid = "melnevex_portals", value = Dist.CLIENT)
public final class PhysicalDaylightProbe {
    /**
     * Used to gate the scenario, to match the capture.only list and to name the capture
     * registration.
     */
    public static final String NAME = "physical_daylight";
    private static final String TAG = "PHYSICALDAYLIGHT";
    /**
     * Column order matches the argument order of ScenarioKit.row: run id, check, result, tick,
     * scene, sky factor, detail.
     */
    private static final String HEADER = "run,check,result,game_tick,scene,sky_factor,detail";
    private static final Logger LOGGER = LogUtils.getLogger();

    private PhysicalDaylightProbe() {}

    @SubscribeEvent
    static void clientSetup(FMLClientSetupEvent event) {
        // Runs only when the scenario is wanted and the name also appears in the comma-separated,
        // trimmed melnevex.capture.only list. An empty property never matches.
        if (!ScenarioKit.wanted(NAME)
                || !List.of(System.getProperty("melnevex.capture.only", "").split(","))
                        .stream().map(String::trim).anyMatch(NAME::equals)) {
            return;
        }
        // The callback returns null because check records its own outcome through CSV rows, the
        // log and the watchdog.
        event.enqueueWork(() -> ScreenCapture.registerWhole(NAME, player -> {
            check();
            return null;
        }));
    }

    /**
     * Runs every stage in sequence on one client tick and shares one scene reference among them.
     * Each stage relies on the scene and probe state left by the one before, so reordering stages
     * changes what each assertion sees.
     */
    private static void check() {
        Minecraft mc = Minecraft.getInstance();
        boolean isolated = false;
        // Iterating a Path yields its name elements, so any directory named build passes,
        // case-insensitively. For example, /work/build/run passes, while /work/builds/run does
        // not.
        for (Path part : mc.gameDirectory.toPath().toAbsolutePath().normalize()) {
            if (part.toString().equalsIgnoreCase("build")) {
                isolated = true;
            }
        }
        // The integrated server, level and player are all needed before anything is mutated.
        // Aborting here leaves weather and the provider untouched.
        if (!isolated || mc.getSingleplayerServer() == null || mc.level == null || mc.player == null) {
            LOGGER.error("{} ABORT requires an isolated integrated capture clone under build/", TAG);
            ProbeWatchdog.abort(TAG, "requires an isolated integrated capture clone under build/");
            return;
        }
        ClientLevel level = mc.level;
        long tick = level.getGameTime();
        // May be null when no provider was installed; the finally block reinstalls exactly this
        // value.
        SolarLight.Provider previous = SolarLight.installed().orElse(null);
        // Every replacement scene carries a different sequence number, so each swap presents a new
        // identity to the probe and the extractor.
        AtomicReference<SolarLight.Scene> scene = new AtomicReference<>(
                new ConstantScene(true, 1361.0, 1L));
        List<String> rows = new ArrayList<>();
        WeatherBackup weather = null;
        String failure = null;
        try {
            weather = new WeatherBackup(level);
            // The backup is taken on the line above before zeroing, so restore returns the exact
            // previous and current rain and thunder pairs.
            level.setRainLevel(0.0f);
            level.setThunderLevel(0.0f);
            // Only the captured level gets the controlled scene. Any other level queries the
            // previous provider, or gets null when there was none.
            SolarLight.install(queried -> queried == level
                    ? scene.get()
                    : previous == null ? null : previous.capture(queried));
            LOGGER.info("{} controlled immutable scene replacement; this does not test real orbit packet adoption", TAG);

            // Sample at a probe-owned point offset from the camera.
            Vec3 point = mc.gameRenderer.mainCamera().position().add(11.25, 13.5, 17.75);
            // A fresh probe ticked once here; the later same-tick checks read it without ticking
            // again.
            EnvironmentAttributeProbe probe = new EnvironmentAttributeProbe();
            probe.tick(level, point);
            near(probe.getValue(EnvironmentAttributes.SKY_LIGHT_FACTOR, 1.0f), 1.0f, "initial bright probe");
            near(probe.getValue(EnvironmentAttributes.SKY_LIGHT_LEVEL, 1.0f), 15.0f, "initial bright gameplay level");
            require(probe.getValue(EnvironmentAttributes.MONSTERS_BURN, 1.0f), "initial bright monster attribute");

            // Deliberately do not call probe.tick: night must arrive in the same client tick.
            scene.set(new ConstantScene(true, 0.0, 2L));
            near(probe.getValue(EnvironmentAttributes.SKY_LIGHT_FACTOR, 1.0f), 0.24f,
                    "same-tick night probe without probe.tick");
            near(probe.getValue(EnvironmentAttributes.SKY_LIGHT_LEVEL, 1.0f), 4.0f, "same-tick night gameplay level");
            require(!probe.getValue(EnvironmentAttributes.MONSTERS_BURN, 1.0f), "same-tick night monster attribute");
            row(rows, "probe_bright_night", tick, "night:2", 0.24f, "no probe tick between scene identities");

            // PENDING is expected to keep the last factor, 0.24, rather than fall back to another
            // source.
            scene.set(SolarLight.PENDING);
            near(probe.getValue(EnvironmentAttributes.SKY_LIGHT_FACTOR, 1.0f), 0.24f, "pending probe");
            scene.set(new ConstantScene(true, 1361.0, 3L));
            near(probe.getValue(EnvironmentAttributes.SKY_LIGHT_FACTOR, 1.0f), 1.0f,
                    "same-tick pending to ready probe");
            row(rows, "probe_pending_ready", tick, "ready:3", 1.0f, "pending never uses the editable day clock");

            // The coordinate scene is bright only within 0.5 blocks of point on every axis.
            // Ticking at point yields 1.0; an offset of 2 along any single axis gives, for
            // example, |2 - 0| = 2, which is not below 0.5, so flux 0 and factor 0.24.
            scene.set(new CoordinateScene(point));
            probe.tick(level, point);
            near(probe.getValue(EnvironmentAttributes.SKY_LIGHT_FACTOR, 1.0f), 1.0f, "coordinate scene origin");
            for (Vec3 offset : new Vec3[] {new Vec3(2.0, 0.0, 0.0), new Vec3(0.0, 2.0, 0.0),
                    new Vec3(0.0, 0.0, 2.0)}) {
                probe.tick(level, point.add(offset));
                near(probe.getValue(EnvironmentAttributes.SKY_LIGHT_FACTOR, 1.0f), 0.24f,
                        "probe-owned XYZ offset " + offset);
            }
            row(rows, "probe_xyz", tick, "coordinate:4", 0.24f,
                    "each of x/y/z changes physical sampling at the probe's own position");

            Camera camera = mc.gameRenderer.mainCamera();
            // The camera's own probe is refreshed at the camera position before the extractor is
            // built and ticked once. Every later extract in this method happens without another
            // tick.
            camera.attributeProbe().tick(level, camera.position());
            LightmapRenderStateExtractor extractor = new LightmapRenderStateExtractor(mc.gameRenderer, mc);
            extractor.tick();
            // Scene 5 is set after the extractor tick, so the first extract must still report an
            // upload and the bright factor.
            scene.set(new ConstantScene(true, 1361.0, 5L));
            LightmapRenderState lightmap = new LightmapRenderState();
            extractor.extract(lightmap, 1.0f);
            require(lightmap.needsUpdate, "initial lightmap must upload");
            near(lightmap.skyFactor, 1.0f, "initial bright lightmap");
            // Snapshot of the non-sky lightmap terms, compared after each later scene change to
            // show that only the sky term moved.
            Eyes eyes = Eyes.of(lightmap);
            // A second extract with the same scene identity must leave needsUpdate false.
            extractor.extract(lightmap, 1.0f);
            require(!lightmap.needsUpdate, "unchanged captured identity must not force another lightmap upload");

            scene.set(new ConstantScene(true, 0.0, 6L));
            extractor.extract(lightmap, 1.0f);
            require(lightmap.needsUpdate, "new scene must upload the lightmap in the same client tick");
            near(lightmap.skyFactor, 0.24f, "same-tick night lightmap");
            eyes.verify(lightmap);
            row(rows, "lightmap_bright_night", tick, "night:6", lightmap.skyFactor,
                    "one extractor tick; torch, night vision, gamma, darkness and boss terms preserved");

            scene.set(SolarLight.PENDING);
            extractor.extract(lightmap, 1.0f);
            require(lightmap.needsUpdate, "pending identity must upload");
            near(lightmap.skyFactor, 0.24f, "pending lightmap");
            eyes.verify(lightmap);
            scene.set(new ConstantScene(true, 1361.0, 7L));
            extractor.extract(lightmap, 1.0f);
            require(lightmap.needsUpdate, "pending to ready must upload without another tick");
            near(lightmap.skyFactor, 1.0f, "ready lightmap");
            eyes.verify(lightmap);
            row(rows, "lightmap_pending_ready", tick, "ready:7", lightmap.skyFactor,
                    "no additional extractor or camera probe tick");
            // An unchanged level and game time show that every replacement finished within the
            // captured tick.
            require(mc.level == level && level.getGameTime() == tick,
                    "all replacements must finish in one captured client tick");
        } catch (Exception problem) {
            // Catches the IllegalStateException thrown by require as well as any other failure,
            // keeping only its text.
            failure = problem.toString();
        } finally {
            // Reinstalled first and outside the inner try, so the provider is restored even if
            // weather or probe restoration throws.
            SolarLight.install(previous);
            try {
                if (weather != null) {
                    weather.restore(level);
                }
                // Clears cached attribute values and resets the camera probe, then retakes them,
                // so values computed under controlled scenes do not persist.
                level.environmentAttributes().invalidateTickCache();
                Camera restoredCamera = mc.gameRenderer.mainCamera();
                restoredCamera.attributeProbe().reset();
                restoredCamera.attributeProbe().tick(level, restoredCamera.position());
            } catch (Exception restoreFailure) {
                // A restore failure is appended to any earlier failure with "; " instead of
                // replacing it.
                failure = (failure == null ? "" : failure + "; ") + "restore failed: " + restoreFailure;
            }
        }
        if (failure != null) {
            // The ABORT row keeps any PASS rows written before the failure and leaves the sky
            // column empty.
            rows.add(ScenarioKit.row(ScenarioKit.runId(), "complete", "ABORT", tick,
                    "restored", "", failure));
            ScenarioKit.appendCsv(TAG, "physical-daylight", HEADER, rows);
            LOGGER.error("{} ABORT {}", TAG, failure);
            ProbeWatchdog.abort(TAG, failure);
        } else {
            ScenarioKit.appendCsv(TAG, "physical-daylight", HEADER, rows);
            // On success there are six rows, one per completed stage.
            LOGGER.info("{} PASS {} checks; controlled scenes and client weather restored; no visual claims",
                    TAG, rows.size());
        }
    }

    /**
     * Returns the same sample for every coordinate. The ready flag also selects the last sample
     * field, 1.0 when ready and 0.0 otherwise.
     */
    private record ConstantScene(boolean ready, double flux, long sequence) implements SolarLight.Scene {
        @Override
        public SolarLight.Sample read(double x, double y, double z) {
            return new SolarLight.Sample(ready, 40.0, sequence,
                    new Vec3d(0.0, 1.0, 0.0),
                    flux, flux, ready ? 1.0 : 0.0);
        }
    }

    /**
     * Flux is 1361 inside the half-block box around brightPoint and 0 elsewhere, and the sequence
     * is fixed at 4.
     */
    private record CoordinateScene(Vec3 brightPoint) implements SolarLight.Scene {
        @Override
        public SolarLight.Sample read(double x, double y, double z) {
            double flux = Math.abs(x - brightPoint.x) < 0.5
                    && Math.abs(y - brightPoint.y) < 0.5
                    && Math.abs(z - brightPoint.z) < 0.5 ? 1361.0 : 0.0;
            return new SolarLight.Sample(true, 40.0, 4L,
                    new Vec3d(0.0, 1.0, 0.0),
                    flux, flux, 1.0);
        }
    }

    /**
     * Copies each vector into a new Vector3f so that later extracts into the same state object
     * cannot change the snapshot.
     */
    private record Eyes(float torch, Vector3fc torchTint, Vector3fc ambient, float brightness,
            float darkness, float nightVision, Vector3fc nightVisionTint, float boss) {
        static Eyes of(LightmapRenderState state) {
            return new Eyes(state.blockFactor, new Vector3f(state.blockLightTint),
                    new Vector3f(state.ambientColor), state.brightness, state.darknessEffectScale,
                    state.nightVisionEffectIntensity, new Vector3f(state.nightVisionColor),
                    state.bossOverlayWorldDarkening);
        }

        void verify(LightmapRenderState state) {
            near(state.blockFactor, torch, "torch flicker");
            vector(state.blockLightTint, torchTint, "torch tint");
            vector(state.ambientColor, ambient, "ambient tint");
            near(state.brightness, brightness, "gamma/brightness");
            near(state.darknessEffectScale, darkness, "darkness effect");
            near(state.nightVisionEffectIntensity, nightVision, "night vision");
            vector(state.nightVisionColor, nightVisionTint, "night vision tint");
            near(state.bossOverlayWorldDarkening, boss, "boss darkening");
        }
    }

    /**
     * Holds both previous-tick and current rain and thunder levels, so restoring also restores
     * interpolation between them.
     */
    private record WeatherBackup(float oldRain, float rain, float oldThunder, float thunder) {
        WeatherBackup(ClientLevel level) {
            this(level.oRainLevel, level.rainLevel, level.oThunderLevel, level.thunderLevel);
        }

        void restore(ClientLevel level) {
            level.oRainLevel = oldRain;
            level.rainLevel = rain;
            level.oThunderLevel = oldThunder;
            level.thunderLevel = thunder;
        }
    }

    private static void row(List<String> rows, String check, long tick, String scene,
            float sky, String detail) {
        rows.add(ScenarioKit.row(ScenarioKit.runId(), check, "PASS", tick, scene, sky, detail));
    }

    /**
     * Absolute tolerance is 1e-6, and NaN or infinite values always fail. For example, 0.2400001
     * against 0.24 passes, and 0.2401 fails.
     */
    private static void near(float actual, float expected, String detail) {
        require(Float.isFinite(actual) && Math.abs(actual - expected) < 1.0e-6f,
                detail + ": expected " + expected + ", got " + actual);
    }

    private static void vector(Vector3fc actual, Vector3fc expected, String detail) {
        near(actual.x(), expected.x(), detail + " red");
        near(actual.y(), expected.y(), detail + " green");
        near(actual.z(), expected.z(), detail + " blue");
    }

    /**
     * The thrown exception ends the current stage, and check turns its message into the ABORT
     * detail.
     */
    private static void require(boolean condition, String detail) {
        if (!condition) {
            throw new IllegalStateException(detail);
        }
    }
}
