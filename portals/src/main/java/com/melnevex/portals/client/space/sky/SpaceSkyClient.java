package com.melnevex.portals.client.space.sky;

import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.time.LocalTime;
import com.melnevex.portals.client.space.free.render.FreeRenderClient;
import com.melnevex.portals.client.space.free.render.FreeSkyFrames;
import com.melnevex.portals.client.space.free.render.PlanetHandover;
import com.melnevex.portals.mixin.spacesky.SpaceSkySeedAccess;
import com.melnevex.portals.space.SpaceBands;
import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.commands.RenderPass;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.CustomWeatherEffectRenderer;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.PrepareRenderBuffersEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.resources.VanillaClientListeners;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Client side of the space sky: replaces the overworld skybox with the space sky where the camera is high
 * enough, and over free space.
 *
 * <p>{@link #install} swaps in another set of bodies.
 */
public final class SpaceSkyClient {

    private SpaceSkyClient() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** The frame's content, handed from extraction to the sky renderer. */
    static final ContextKey<SkyFrame> FRAME = new ContextKey<>(SpacePipelines.id("space_sky_frame"));

    /** Draws no rain or snow. */
    private static final CustomWeatherEffectRenderer NO_WEATHER = new CustomWeatherEffectRenderer() {
        @Override
        public boolean renderSnowAndRain(LevelRenderState levelRenderState, WeatherRenderState weatherRenderState,
                Vec3 camPos, RenderPass renderPass) {
            return true;
        }

        @Override
        public boolean renderSnowAndRainOit(LevelRenderState levelRenderState, WeatherRenderState weatherRenderState,
                Vec3 camPos, OitStage oitStage, RenderPass renderPass) {
            return true;
        }
    };

    /**
     * Volatile because install() may run on another thread; each frame reads it once into a local
     * so one frame sees a single provider.
     */
    private static volatile SkyBodies provider = DemoSkyBodies.INSTANCE;

    /** Warn once per provider, not once per frame. */
    private static boolean providerWarned;

    /** As above, for the hand-over to free space. */
    private static boolean handoverWarned;

    public static void init(IEventBus modBus) {
        modBus.addListener(SpacePipelines::register);
        // Runs after the shaders reload.
        modBus.addListener((AddClientReloadListenersEvent event) -> {
            Identifier id = SpacePipelines.id("space_sky_pipelines");
            // On every reload this clears the compile failure and the renderer's own state, so the
            // sky can come back.
            event.addListener(id, (ResourceManagerReloadListener)
                    (ResourceManager manager) -> {
                        // Shaders reloaded: let the pipelines try to compile again.
                        SpacePipelines.reloaded();
                        SpaceSkyRenderer.INSTANCE.reloaded();
                    });
            // Ordered after the vanilla shader listener, so the pipelines get their next chance
            // against freshly loaded shaders.
            event.addDependency(VanillaClientListeners.SHADERS, id);
        });
        NeoForge.EVENT_BUS.addListener(SpaceSkyClient::extract);
        NeoForge.EVENT_BUS.addListener(SpaceSkyClient::prepare);
        // Lowest priority, so the fade applies to whatever fog the other listeners have already
        // set.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ViewportEvent.RenderFog.class, SpaceSkyClient::fog);
        NeoForge.EVENT_BUS.addListener(
                EventPriority.LOWEST, ViewportEvent.ComputeFogColor.class, SpaceSkyClient::fogColour);
    }

    /** Swaps the bodies provider. */
    public static void install(SkyBodies bodies) {
        provider = Objects.requireNonNull(bodies);
        // A new provider gets its own chance to log one error.
        providerWarned = false;
    }

    public static SkyBodies provider() {
        return provider;
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = event.getLevel();
        // Only the main level as seen by the main camera; other extractions keep their vanilla
        // sky.
        if (level != mc.level || event.getCamera() != mc.gameRenderer.mainCamera()) {
            return;
        }
        LevelRenderState state = event.getRenderState();
        Vec3 camera = state.cameraRenderState.pos;

        // Free space draws its own sky.
        if (FreeRenderClient.drawsFreeSpace(level)) {
            freeSpace(level, state, camera);
            return;
        }

        SpaceBands bands = SkyPlanet.bands(level);
        float s = SkyFade.sky(bands, camera.y);
        // No bands, or a fade of zero or less, leaves the vanilla sky and weather untouched.
        if (bands == null || s <= 0F) {
            return;
        }

        // Hide rain and snow where the sky has faded far enough into space.
        if (SkyFade.hidesRain(camera.y, s, bands.frame().worldTop())
                && state.customWeatherEffectRenderer == null) {
            // Another mod's weather renderer is kept; this one only fills an empty slot.
            state.customWeatherEffectRenderer = NO_WEATHER;
        }

        SkyRenderState sky = state.skyRenderState;
        // Only the overworld skybox, and only if nothing else replaced it.
        if (state.customSkyboxRenderer != null || sky.skybox != DimensionType.Skybox.OVERWORLD) {
            return;
        }
        state.setRenderData(FRAME, frame(level, state, sky, camera, s));
        state.customSkyboxRenderer = SpaceSkyRenderer.INSTANCE;
    }

    /** The free-space frame: no weather, clouds fully transparent, and the sky from {@link FreeSkyFrames}. */
    private static void freeSpace(ClientLevel level, LevelRenderState state, Vec3 camera) {
        if (state.customWeatherEffectRenderer == null) {
            state.customWeatherEffectRenderer = NO_WEATHER;
        }
        // Keeps the cloud colour's RGB and clears the top byte, the alpha, so clouds draw fully
        // transparent.
        state.cloudColor &= 0x00FFFFFF;
        if (state.customSkyboxRenderer != null) {
            return;
        }
        FreeSkyFrames.Content content;
        try {
            content = FreeSkyFrames.freeSpace(level, camera, state.cameraRenderState.cameraEntityPartialTicks);
        } catch (RuntimeException e) {
            // The provider's warn flag is shared with the bodies provider, so a failure in either
            // is logged once until install() is called again.
            if (!providerWarned) {
                LOGGER.error("Hard Hoof: free space's sky could not be made", e);
            }
            providerWarned = true;
            return;
        }
        // With no content the vanilla sky stays, since no skybox renderer has been set.
        if (content == null) {
            return;
        }
        long seed = ((SpaceSkySeedAccess) level.getBiomeManager()).melnevex$skySeed();
        // Seconds of wall-clock time taken modulo 1000, so the value stays small enough for float
        // precision; for example 12345.6 s gives 345.6.
        float time = (float) ((System.nanoTime() / 1e9) % 1000);
        // Forced to the overworld skybox, because the planet path only takes over that skybox.
        state.skyRenderState.skybox = DimensionType.Skybox.OVERWORLD;
        // Fully faded into space, with no vanilla sky left and no weather dimming.
        state.setRenderData(FRAME, new SkyFrame(
                1F, 1F, 0F, time, content.starRotation(), 0F, 1F, seed,
                content.suns(), content.discs(), content.extras()));
        state.customSkyboxRenderer = SpaceSkyRenderer.INSTANCE;
    }

    /** The frame for a planet's sky, faded in by {@code s}. */
    private static SkyFrame frame(ClientLevel level, LevelRenderState state, SkyRenderState sky, Vec3 camera, float s) {
        // The sun's direction on the celestial sphere.
        double[] sun = new double[3];
        // Fills sun with a unit direction worked out from the sun angle.
        SkyGeometry.celestial(sky.sunAngle, sun);
        long seed = ((SpaceSkySeedAccess) level.getBiomeManager()).melnevex$skySeed();
        SkyBodies.Sky view = new SkyBodies.Sky(
                level.dimension(), level.getGameTime(), LocalTime.clockTicks(level), state.worldPartialTicks,
                sky.sunAngle, sky.moonAngle, sky.starAngle, sky.moonPhase.index(),
                sun[0], sun[1], sun[2], camera.x, camera.y, camera.z, s, seed);
        SkyBodies bodies = provider;
        List<SkyBodies.Body> list = new ArrayList<>();
        SkyBodies.Star star;
        long starSeed;
        // All three provider calls run in one try, so a failure halfway never mixes the provider's
        // bodies with the fallback.
        try {
            star = bodies.star(view);
            bodies.bodies(view, list);
            starSeed = bodies.starSeed(view);
        } catch (RuntimeException e) {
            // A throwing provider falls back to the demo's sun and no other bodies.
            if (!providerWarned) {
                LOGGER.error("Hard Hoof: the sky's bodies could not be read; only the sun is drawn", e);
            }
            providerWarned = true;
            star = DemoSkyBodies.INSTANCE.star(view);
            // Drops any bodies the provider added before it threw.
            list.clear();
            // The fallback star field uses the level's own sky seed.
            starSeed = seed;
        }
        float share = SkyFade.spaceShare(s);
        float time = (float) ((System.nanoTime() / 1e9) % 1000);
        Matrix4fc starRotation = SkyGeometry.celestialRotation(sky.starAngle);
        List<SkyBodies.Star> suns = List.of(star);
        List<SkyDisc> discs = list.stream().map(SkyDisc::of).toList();
        List<SkyDrawable> extras = List.of();
        PlanetHandover handover = handover(level, state, sun);
        // The hand-over's star rotation always applies, but its bodies replace the provider's only
        // once its share is above zero.
        if (handover != null) {
            starRotation = handover.starRotation();
            if (handover.share() > 0) {
                FreeSkyFrames.Content content = FreeSkyFrames.planet(handover);
                suns = content.suns();
                discs = content.discs();
                extras = content.extras();
            }
        }
        return new SkyFrame(
                s,
                sky.starBrightness * share,
                SkyFade.twinkle(s),
                time,
                starRotation,
                SkyFade.vanillaShare(s),
                // Rain dims the space sky by its share.
                share * SkyFade.weather(sky.rainBrightness, s),
                starSeed,
                suns,
                discs,
                extras);
    }

    /** The hand-over to free space, or null when free space is off or the hand-over fails. */
    private static @Nullable PlanetHandover handover(ClientLevel level, LevelRenderState state, double[] sun) {
        if (!FreeRenderClient.enabled()) {
            return null;
        }
        try {
            return PlanetHandover.of(level, state.cameraRenderState.pos,
                    state.cameraRenderState.cameraEntityPartialTicks, new Vec3d(sun[0], sun[1], sun[2]));
        } catch (RuntimeException e) {
            // Like the provider's errors: warn once, and draw the planet's own sky.
            if (!handoverWarned) {
                LOGGER.error("Hard Hoof: the sky's hand-over to free space failed; the planet's own sky is drawn", e);
            }
            // Set after the check, so the log is written once; it is never reset in this class.
            handoverWarned = true;
            return null;
        }
    }

    private static void prepare(PrepareRenderBuffersEvent event) {
        // Only the main level renderer's frame.
        if (event.getLevelRenderer() != Minecraft.getInstance().levelRenderer) {
            return;
        }
        // The frame may be absent when this extraction did not take over the sky; the renderer is
        // handed whatever was stored.
        SpaceSkyRenderer.INSTANCE.prepare(event.getLevelRenderState().getRenderData(FRAME));
    }

    /** The sky fade at the main camera's height; 0 for any other camera or without a level. */
    private static float mainCameraSky(Camera camera) {
        Minecraft mc = Minecraft.getInstance();
        // Other cameras and a missing level get 0, which makes both fog handlers do nothing.
        if (camera != mc.gameRenderer.mainCamera() || mc.level == null) {
            return 0F;
        }
        return SkyPlanet.sky(mc.level, camera.position().y);
    }

    /** Fades atmospheric fog out as the sky turns to space. */
    private static void fog(ViewportEvent.RenderFog event) {
        if (event.getType() == FogType.ATMOSPHERIC
                && event.getEnvironment() instanceof AtmosphericFogEnvironment) {
            float s = mainCameraSky(event.getCamera());
            if (s > 0F) {
                FogData fog = event.getFogData();
                // Only the fog colour's alpha is faded; its RGB is darkened separately in
                // fogColour.
                fog.color.w = SkyFade.fadeOut(fog.color.w, s);
            }
        }
    }

    /** Darkens the fog colour as the sky turns to space. */
    private static void fogColour(ViewportEvent.ComputeFogColor event) {
        Camera camera = event.getCamera();
        // Fog seen from under water, lava or snow keeps its own colour.
        if (camera.getFluidInCamera() != FogType.NONE) {
            return;
        }
        // Blindness and darkness keep their own fog colour.
        if (camera.entity() instanceof LivingEntity living
                && (living.hasEffect(MobEffects.BLINDNESS) || living.hasEffect(MobEffects.DARKNESS))) {
            return;
        }
        float s = mainCameraSky(camera);
        if (s <= 0F) {
            return;
        }
        // All three channels are scaled by the same factor, so the hue is kept while the fog gets
        // darker.
        float k = SkyFade.darken(s);
        event.setRed(event.getRed() * k);
        event.setGreen(event.getGreen() * k);
        event.setBlue(event.getBlue() * k);
    }

}
