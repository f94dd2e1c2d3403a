package com.melnevex.environment.weather.client;

import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.planet.PlanetGrid;
import com.melnevex.core.planet.PlanetState;
import com.melnevex.core.time.LocalTime;
import com.melnevex.core.time.Orbit;
import com.melnevex.environment.weather.model.AirChannels;
import com.melnevex.environment.weather.model.ClimateTile;
import com.melnevex.environment.weather.model.ColumnCache;
import com.melnevex.environment.weather.model.Sample;
import com.melnevex.environment.weather.model.WeatherHolder;
import com.melnevex.environment.weather.model.WeatherMirror;
import com.melnevex.environment.weather.model.WeatherState;
import com.melnevex.environment.weather.model.WeatherView;
import com.melnevex.environment.weather.net.WeatherPayloads.Cells;
import com.melnevex.environment.weather.net.WeatherPayloads.Climate;
import com.melnevex.environment.weather.net.WeatherPayloads.Hello;
import com.melnevex.environment.weather.server.LocalWeathers;
import com.melnevex.environment.weather.server.PlanetAir;
import com.melnevex.environment.weather.server.WeatherHours;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/** The client's copy of the weather for one dimension: the renderers ask it where it is raining and how hard the wind is blowing. The level's rain and thunder ease toward the sampled values rather than jumping. */
public final class ClientWeather implements WeatherView {
	private static final int SMOOTH = 32;
	private static final float EASE = 0.05F;
	/** How fast the felt wind, blizzard, whiteout and mist follow their targets each tick. */
	private static final float FOLLOW = 0.06F;

	/** Ticks after a noted bolt during which a flash request uses that bolt's distance. */
	private static final int BOLT_TICKS = 2;
	/** The blue-white tint the sky is pulled toward during a flash. */
	private static final Vector3fc FLASH_COLOUR = new Vector3f(0.8F, 0.8F, 1.0F);
	private static @Nullable ClientWeather current;

	private final ResourceKey<Level> dimension;
	private final WeatherMirror mirror;
	private final ColumnCache columns;
	private final PrecipitationField.Sampler precipitation;
	private final SkyFlash flash = new SkyFlash();
	private int sinceInvalidate;
	private float nearby;
	/** The felt wind, easing toward the sampled wind at the camera. */
	private float vx;
	private float vz;
	private float wind;
	/** The unit wind direction. Kept at its last value when the wind dies away. */
	private float windX = 1;
	private float windZ;
	/** How much of a blizzard the camera is in, 0..1, eased. */
	private float blizzard;
	/** How far the air has gone to whiteout, 0 to 1, eased each tick. */
	private float whiteout;
	private float whiteoutBefore;
	/** The haze, smoothed the way the whiteout is. */
	private float mist;
	private float mistBefore;

	/** The climate tile built from the server's climate payloads; null until the first full one arrives. */
	private @Nullable ClimateTile tile;

	private @Nullable AirChannels channels;
	/** Accumulated snow fall and drift offsets, wrapped to stay small, with the previous values kept for interpolation. */
	private double snowFall;
	private double snowFallBefore;
	private double snowWander;
	private double snowWanderBefore;

	/** The distance and game tick of the last bolt noted. */
	private float boltDistance = Float.NaN;
	/**
	 * Half of Long.MIN_VALUE keeps now - boltTick from overflowing. The result stays huge and
	 * positive, so no bolt counts as recent until one is noted.
	 */
	private long boltTick = Long.MIN_VALUE / 2;

	private ClientWeather(ResourceKey<Level> dimension, WeatherMirror mirror) {
		this.dimension = dimension;
		this.mirror = mirror;
		columns = new ColumnCache(mirror.state());
		precipitation = columns::precipitation;
	}

	public static void init(IEventBus modBus) {
		modBus.addListener(ClientWeather::payloads);
		NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre event) -> tickFlash());
		NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
			current = null;
			WeatherSounds.stop();
		});
		WeatherClientConfig.register();
		WeatherSounds.init();
		WeatherFog.init();
		StormCloudRenderer.init(modBus);
		WeatherSceneProbe.register();
	}

	private static void payloads(RegisterClientPayloadHandlersEvent event) {
		event.register(Hello.TYPE, (payload, context) -> hello(payload));
		event.register(Cells.TYPE, (payload, context) -> cells(payload));
		event.register(Climate.TYPE, (payload, context) -> climate(payload));
	}

	@Override
	public WeatherState state() { return mirror.state(); }

	@Override
	public ColumnCache columns() { return columns; }

	@Override
	public double tendency(double x, double z) { return mirror.tendency(x, z); }

	/** The air channels over the climate tile. Null until the first full {@link Climate} arrives. */
	@Override
	public @Nullable AirChannels channels() {
		return channels;
	}

	/* == the server end == */

	private static void hello(Hello hello) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level != null && level.dimension().equals(hello.dimension())
				&& !PlanetFacts.weatherAllowed(level)) {
			// Forgets the weather for this dimension and clears the level's rain and thunder when
			// the server announces weather where it is not allowed here.
			if (current != null && current.dimension.equals(hello.dimension())) current = null;
			detach(level);
			WeatherSounds.stop();
			return;
		}
		if (!hello.active()) {
			if (current != null && current.dimension.equals(hello.dimension())) current = null;
			if (level != null && level.dimension().equals(hello.dimension())) detach(level);
			return;
		}

		// Every active hello replaces the client weather with a fresh mirror and column cache,
		// discarding earlier cells and climate.
		ClientWeather weather = new ClientWeather(hello.dimension(),
				new WeatherMirror(hello.winds()));
		weather.mirror.setSystems(hello.systems());
		current = weather;
		if (level != null && level.dimension().equals(hello.dimension())) attach(level, weather);
	}

	private static void cells(Cells cells) {
		ClientWeather weather = current;
		// Cells for another dimension, or arriving before any hello, are ignored.
		if (weather == null || !weather.dimension.equals(cells.dimension())) return;

		weather.mirror.setClock(cells.clock(), cells.drift(), cells.speed(), cells.frontal(), cells.frozen());
		cells.systems().ifPresent(weather.mirror::setSystems);
		weather.mirror.apply(cells.cells(), cells.holds());
		weather.columns.invalidate();
		// Resetting the counter delays the periodic invalidation in tick, since the cache was just
		// refreshed.
		weather.sinceInvalidate = 0;
	}

	private static void climate(Climate climate) {
		ClientWeather weather = current;
		if (weather == null || !weather.dimension.equals(climate.dimension())) return;

		ClimateTile tile = weather.tile;
		// A new tile is built only from a full payload, and again when the grid size changes.
		// Partial payloads before that are dropped because there is no tile to patch.
		if (tile == null || tile.grid().width() != climate.width() || tile.grid().depth() != climate.depth()) {
			if (!climate.full()) return;
			tile = new ClimateTile(new PlanetGrid(climate.width(), climate.depth()));
			// Without a level the hour falls back to 12, the orbit to Orbit.NONE and the day of
			// year to 0.
			tile.hour(x -> {
				ClientLevel level = Minecraft.getInstance().level;
				return level == null ? 12 : WeatherHours.now(level, x);
			});
			tile.season().set(() -> {
				ClientLevel level = Minecraft.getInstance().level;
				Orbit orbit = level == null ? null : LocalTime.orbit(level);
				return orbit == null ? Orbit.NONE : orbit;
			}, () -> {
				ClientLevel level = Minecraft.getInstance().level;
				return level == null ? 0 : LocalTime.dayOfYear(level);
			});
			weather.tile = tile;
			// The channels and the state's air are rebound to the new tile so that nothing keeps
			// reading the old grid.
			weather.channels = new AirChannels(tile.grid(), weather.mirror.state());
			weather.mirror.state().air = tile;
		}

		tile.apply(climate.i0(), climate.j0(), climate.columns(), climate.rows(), climate.values());
		// Each climate update drops cached column and channel values so the next samples see the
		// new tile.
		weather.columns.invalidate();
		if (weather.channels != null) weather.channels.invalidate();
	}

	private static void attach(ClientLevel level, ClientWeather weather) {
		if (!PlanetFacts.weatherAllowed(level)) {
			detach(level);
			return;
		}
		((WeatherHolder) level).melnevex$setWeather(weather);
	}

	private static void detach(ClientLevel level) {
		((WeatherHolder) level).melnevex$setWeather(null);
		// Both the current and previous values are zeroed so interpolation does not fade out stale
		// rain or thunder.
		level.rainLevel = 0; level.oRainLevel = 0;
		level.thunderLevel = 0; level.oThunderLevel = 0;
	}

	/* == the flash == */

	/** Advances the sky flash each client tick unless the game is paused. */
	private static void tickFlash() {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level != null && !mc.isPaused()
				&& LocalWeathers.view(mc.level) instanceof ClientWeather weather) {
			weather.flash.tick();
		}
	}

	/* == the frame == */

	private static void tick() {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		// Checked before the current weather so a level that disallows weather always ends up
		// detached and silent.
		if (level != null && !PlanetFacts.weatherAllowed(level)) {
			if (current != null && current.dimension.equals(level.dimension())) current = null;
			detach(level);
			WeatherSounds.stop();
			return;
		}
		ClientWeather weather = current;
		if (level == null || weather == null || !level.dimension().equals(weather.dimension)) {
			WeatherSounds.stop();
			return;
		}
		// Reattaches whenever the level's view differs, covering a level that was loaded after the
		// hello.
		if (LocalWeathers.view(level) != weather) attach(level, weather);
		// While paused or with the tick rate frozen, the mirror, easing and sounds all hold still.
		if (mc.isPaused() || !level.tickRateManager().runsNormally()) return;

		weather.mirror.tick();
		// Invalidates every 10 ticks at most, so that sampling follows the mirror's clock without
		// a payload.
		if (++weather.sinceInvalidate >= 10) {
			weather.columns.invalidate();
			if (weather.channels != null) weather.channels.invalidate();
			weather.sinceInvalidate = 0;
		}

		Vec3 camera = mc.gameRenderer.mainCamera().position();
		int cx = Mth.floor(camera.x), cz = Mth.floor(camera.z);
		float rain = 0, thunder = 0;
		int n = 0;
		// Samples a 5x5 grid at 16-block steps, keeping only points within 32 blocks of the
		// camera. That gives 13 samples, so n is never zero and the division below is safe.
		for (int dz = -SMOOTH; dz <= SMOOTH; dz += SMOOTH / 2) {
			for (int dx = -SMOOTH; dx <= SMOOTH; dx += SMOOTH / 2) {
				if (dx * dx + dz * dz > SMOOTH * SMOOTH) continue;
				rain += weather.columns.precipitation(cx + dx, cz + dz);
				thunder += weather.columns.thunder(cx + dx, cz + dz);
				n++;
			}
		}
		rain /= n; thunder /= n;

		level.oRainLevel = level.rainLevel;
		// The level's rain moves at most EASE (0.05) per tick toward the averaged sample. A full
		// swing from 0 to 1 therefore takes 20 ticks. The previous value is stored first so the
		// renderer can interpolate between ticks.
		level.rainLevel = Mth.clamp(level.rainLevel
				+ Mth.clamp(rain - level.rainLevel, -EASE, EASE), 0, 1);
		level.oThunderLevel = level.thunderLevel;
		level.thunderLevel = Mth.clamp(level.thunderLevel
				+ Mth.clamp(thunder - level.thunderLevel, -EASE, EASE), 0, 1);

		// The strongest precipitation within the weather radius.
		int radius = mc.options.weatherRadius().get();
		float strongest = 0;
		// The step is at least 1, so a radius of 0 or 1 still ends the loop. With radius 10 the
		// step is 5, sampling a 5x5 grid from -10 to 10.
		for (int dz = -radius; dz <= radius; dz += Math.max(1, radius / 2)) {
			for (int dx = -radius; dx <= radius; dx += Math.max(1, radius / 2)) {
				strongest = Math.max(strongest,
						weather.columns.precipitation(cx + dx, cz + dz));
			}
		}
		weather.nearby = strongest;
		weather.look(mc, level, camera);
	}

	/** Eases the felt wind, blizzard, whiteout and mist at the camera, advances the snow offsets and drives the weather sounds. */
	private void look(Minecraft mc, ClientLevel level, Vec3 camera) {
		boolean calm = WeatherClientConfig.calm();
		Sample here = mirror.sample(camera.x, camera.z);
		vx += (here.windX() * here.wind() - vx) * FOLLOW;
		vz += (here.windZ() * here.wind() - vz) * FOLLOW;
		wind = Math.min(1, (float) Math.hypot(vx, vz));
		// Below this the direction is kept, avoiding a division by near zero.
		if (wind > 0.0001F) {
			windX = vx / wind;
			windZ = vz / wind;
		}

		BlockPos eye = BlockPos.containing(camera);
		float p = columns.precipitation(eye.getX(), eye.getZ());
		// Light precipitation at or below 0.15 never counts as snowing.
		boolean snowing = p > 0.15F
				&& LocalWeathers.falls(level, eye) == Biome.Precipitation.SNOW;
		float exposure = WeatherLook.exposure(
				level.getBrightness(LightLayer.SKY, eye));

		// Blizzard and whiteout ease toward their targets.
		blizzard += ((snowing ? WeatherLook.blizzard(p, wind) : 0) - blizzard) * FOLLOW;
		whiteoutBefore = whiteout;
		whiteout += (WeatherLook.whiteout(p, wind, snowing) * exposure
				* WeatherClientConfig.whiteoutStrength() - whiteout) * FOLLOW;

		// The haze, eased the same way.
		PlanetState.Air air = PlanetAir.INSTANCE.air(level, camera.x, camera.y, camera.z);
		// No air gives no fog; otherwise fog is scaled by sky exposure, floored at 0.35.
		float fog = air == null ? 0
				: (float) air.fog() * Math.max(exposure, 0.35F);
		mistBefore = mist;
		mist += (fog - mist) * FOLLOW;

		snowFallBefore = snowFall;
		snowFall += WeatherLook.snowFall(blizzard, calm);
		// The offsets wrap by 1024 to keep the doubles small. The previous value is shifted by the
		// same amount so interpolation does not jump across the wrap.
		if (snowFall >= 1024.0) {
			snowFall -= 1024.0;
			snowFallBefore -= 1024.0;
		}
		snowWanderBefore = snowWander;
		snowWander += WeatherLook.snowWander(blizzard, calm);
		if (snowWander >= 1024.0) {
			snowWander -= 1024.0;
			snowWanderBefore -= 1024.0;
		}

		WeatherSounds.tick(mc, camera, vx, vz, wind, blizzard, exposure);
	}

	PrecipitationField.Sampler precipitation() { return precipitation; }
	float nearby() { return nearby; }
	float wind() { return wind; }
	float windX() { return windX; }
	float windZ() { return windZ; }
	float blizzard() { return blizzard; }

	/** The interpolated snow fall offset for one frame, reduced to its fractional part. */
	float snowFall(float partialTicks) {
		// The wrap by 1024 leaves the fractional part unchanged, so reducing modulo 1 gives a
		// continuous offset across it.
		return (float) ((snowFallBefore + (snowFall - snowFallBefore) * partialTicks) % 1);
	}

	/** The interpolated snow drift offset for one frame; not reduced to 0..1. */
	float snowWander(float partialTicks) {
		return (float) (snowWanderBefore + (snowWander - snowWanderBefore) * partialTicks);
	}

	/** The whiteout for one frame, interpolated between ticks; 0 without client weather. */
	static float whiteout(@Nullable ClientLevel level, float partialTicks) {
		return level != null && LocalWeathers.view(level) instanceof ClientWeather weather
				? Mth.lerp(partialTicks, weather.whiteoutBefore, weather.whiteout) : 0;
	}

	/** The haze for one frame, interpolated between ticks; 0 without client weather. */
	static float mist(@Nullable ClientLevel level, float partialTicks) {
		return level != null && LocalWeathers.view(level) instanceof ClientWeather weather
				? Mth.lerp(partialTicks, weather.mistBefore, weather.mist) : 0;
	}

	/** The view distance for a haze of this strength: 20000 with none, falling exponentially to 50 at full. */
	static float mistView(float fog) {
		// ln(400) makes full haze divide the distance by 400: 20000 / 400 = 50. At half haze it
		// gives 20000 / 20 = 1000.
		return (float) (20000.0 * Math.exp(-Math.log(400.0) * Math.clamp(fog, 0.0F, 1.0F)));
	}

	/* == the flash == */

	void noteBolt(ClientLevel level, float distance) {
		boltDistance = distance;
		boltTick = level.getGameTime();
	}

	/** Requests a sky flash, scaled by the distance of a bolt noted within the last few ticks. Returns true when handled here, including where weather is not allowed. */
	public static boolean askFlash(ClientLevel level) {
		// Returns true so a flash is suppressed where weather is disallowed.
		if (!PlanetFacts.weatherAllowed(level)) return true;
		if (LocalWeathers.view(level) instanceof ClientWeather weather) {
			long now = level.getGameTime();
			// A bolt noted more than BOLT_TICKS (2) ticks ago gives NaN, so the flash is scaled as
			// if no distance were known.
			float distance = now - weather.boltTick <= BOLT_TICKS
					? weather.boltDistance : Float.NaN;
			weather.flash.ask(now, WeatherClientConfig.flashBrightness()
					* SkyFlash.distanceFactor(distance));
			return true;
		}
		// No client weather: the caller handles the flash itself.
		return false;
	}

	/** The lightning brightness to draw the sky at this frame: 0 outside a flash. */
	public static float flash(ClientLevel level) {
		return LocalWeathers.view(level) instanceof ClientWeather weather ? weather.flash.level() : 0;
	}

	/** The sky light factor, pulled toward full during a flash. */
	public static Float flashSkyLight(ClientLevel level, Float skyFactor) {
		float flash = flash(level);
		return flash > 0 ? Mth.lerp(flash, skyFactor, 1) : skyFactor;
	}

	/** The sky colour, tinted toward {@link #FLASH_COLOUR} during a flash. */
	public static Vector3fc flashSkyColour(ClientLevel level, Vector3fc skyColor) {
		float flash = flash(level);
		return flash > 0 ? ARGB.srgbLerp(0.22F * flash, skyColor, FLASH_COLOUR) : skyColor;
	}
}
