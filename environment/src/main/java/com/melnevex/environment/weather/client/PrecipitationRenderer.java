package com.melnevex.environment.weather.client;

import com.melnevex.environment.weather.server.LocalWeathers;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.WeatherEffectRenderer;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Rain and snow columns for levels whose weather is a {@link ClientWeather}. The
 * field ({@link PrecipitationField}) decides how hard it falls at each column;
 * this renderer picks rain or snow per column and builds the streak quads.
 */
public final class PrecipitationRenderer {

    private static final Identifier RAIN_TEXTURE =
            Identifier.withDefaultNamespace("textures/environment/rain.png");
    private static final Identifier SNOW_TEXTURE =
            Identifier.withDefaultNamespace("textures/environment/snow.png");
    /** Placeholder entry so the render state's column counts match the built columns. */
    private static final WeatherEffectRenderer.ColumnInstance STAND_IN =
            new WeatherEffectRenderer.ColumnInstance(0, 0, 0, 0, 0f, 0f, 0);

    /** Snow's alpha near the camera; rain uses full alpha. */
    private static final float SNOW_ALPHA = 0.8f;

    private final PrecipitationField field = new PrecipitationField();

    private final Columns rain = new Columns();
    private final Columns snow = new Columns();
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    private @Nullable ByteBufferBuilder bytes;
    private boolean owned;
    private int radius;
    /** Streak slant per block of height, for rain and snow. */
    private float rainLean;
    private float snowLean;
    /** Direction against the wind; streaks slant along it scaled by the lean. */
    private float upwindX = -1;
    private float upwindZ;

    /** Rain streak sprite. */
    public static Identifier rainTexture() {
        return RAIN_TEXTURE;
    }

    public static Identifier snowTexture() {
        return SNOW_TEXTURE;
    }

    /* --- frame driver -------------------------------------------------------- */

    /** Whether this level's weather is a {@link ClientWeather}. */
    public static boolean local(ClientLevel level) {
        return LocalWeathers.view(level) instanceof ClientWeather;
    }

    /** {@code true} when the last extract handled its level. */
    public boolean owns() {
        return owned;
    }

    /**
     * Fills this frame's rain and snow columns and the state record. Returns
     * whether this renderer handles the level; {@code false} leaves it to vanilla.
     */
    public boolean extract(ClientLevel level, float partialTicks, Vec3 camera,
            WeatherRenderState state) {
        // Cleared first so a non-local level reports no ownership.
        owned = false;
        if (!(LocalWeathers.view(level) instanceof ClientWeather weather)) return false;
        owned = true;
        this.rain.clear();
        this.snow.clear();
        // Render state lists are cleared up front so an early return leaves them empty, matching
        // the cleared columns that build() compares against.
        state.rainColumns.clear();
        state.snowColumns.clear();
        // the weather radius option, capped at 16
        this.radius = Math.min(Minecraft.getInstance().options.weatherRadius().get(), 16);
        state.radius = this.radius;
        // Returning true with no columns still claims the level, so vanilla draws nothing for it.
        if (!weather.columns().anyWet()) return true;
        int cx = Mth.floor(camera.x);
        int cy = Mth.floor(camera.y);
        int cz = Mth.floor(camera.z);
        this.field.fill(weather.precipitation(), cx, cz, this.radius);
        // At most 0.15 precipitation in the whole field, no column is drawn.
        if (this.field.max() <= 0.15f) return true;
        // One slot per column of the square: radius 16 gives 33*33 = 1089.
        int spots = (2 * this.radius + 1) * (2 * this.radius + 1);
        this.rain.ensure(spots);
        this.snow.ensure(spots);
        float density = WeatherClientConfig.density();
        boolean calm = WeatherClientConfig.calm();
        this.rainLean = WeatherLook.rainLean(weather.wind(), calm);
        this.snowLean = WeatherLook.snowLean(weather.wind(), weather.blizzard(), calm);
        this.upwindX = -weather.windX();
        this.upwindZ = -weather.windZ();
        // Game time masked to 17 bits keeps the float scroll math small and precise.
        int wrappedTicks = (int) (level.getGameTime() & 131071L);
        double airC = LocalWeathers.temperatureC(level, camera.x, cy + 0.5, camera.z);
        float snowFall = weather.snowFall(partialTicks);
        float snowWander = weather.snowWander(partialTicks);
        int seaLevel = level.getSeaLevel();
        for (int z = cz - this.radius; z <= cz + this.radius; z++) {
            for (int x = cx - this.radius; x <= cx + this.radius; x++) {
                if (x == cx && z == cz) continue; // never draw at the player
                float p = this.field.at(x, z);
                float alpha = PrecipitationField.alpha(p);
                if (alpha <= 0.004f) continue;
                // cheap gate before touching terrain or biome lookups
                if (PrecipitationField.hash01(x, z, 0)
                        >= PrecipitationField.keep(p) * density) continue;
                if (!level.getChunkSource().hasChunk(x >> 4, z >> 4)) continue;
                int terrain = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                // the column spans the view range but never reaches below the terrain
                int bottom = Math.max(cy - this.radius, terrain);
                // Where terrain rises above the view range, top equals bottom and the column is
                // skipped.
                int top = Math.max(cy + this.radius, terrain);
                if (top == bottom) continue;
                Biome.Precipitation falls = LocalWeathers.falls(
                        level.getBiome(this.pos.set(x, cy, z)).value()
                                .getPrecipitationAt(this.pos, seaLevel), airC);
                if (falls == Biome.Precipitation.NONE) continue;

                int light = LightCoordsUtil.getLightCoords(level,
                        this.pos.set(x, Math.max(cy, terrain), z));
                if (falls == Biome.Precipitation.RAIN) {
                    // per-column phase and speed scroll the streak texture
                    int tickOffset = x * x * 3121 + x * 45238971 + z * z * 418711
                            + z * 13761 & 0xff;
                    float speed = 3.0f + PrecipitationField.hash01(x, z, 1);
                    float v = -(wrappedTicks + tickOffset + partialTicks) / 32.0f
                            * speed % 32.0f;
                    this.rain.add(x, z, bottom, top, 0, v, light, alpha);
                    state.rainColumns.add(STAND_IN);
                } else {
                    float u = PrecipitationField.hash01(x, z, 2)
                            + snowWander * PrecipitationField.wander(x, z);
                    float v = PrecipitationField.hash01(x, z, 3) - snowFall;
                    // snow is lit a quarter of the way toward full brightness
                    int b = (LightCoordsUtil.block(light) * 3 + 15) / 4;
                    int s = (LightCoordsUtil.sky(light) * 3 + 15) / 4;
                    this.snow.add(x, z, bottom, top, u, v,
                            LightCoordsUtil.pack(b, s), alpha);
                    state.snowColumns.add(STAND_IN);
                }
            }
        }
        // Intensity only signals whether anything was drawn.
        state.intensity = this.rain.n + this.snow.n > 0 ? 1 : 0;
        return true;
    }

    /**
     * Builds this frame's columns into one quad mesh, rain first, snow second.
     * Null when there is nothing to draw or the state record no longer matches
     * the extracted columns.
     */
    public @Nullable MeshData build(Vec3 camera, WeatherRenderState state) {
        // A mismatch means the state was changed or extracted elsewhere since this renderer's
        // extract.
        if (state.rainColumns.size() != this.rain.n
                || state.snowColumns.size() != this.snow.n) {
            // the state no longer matches this renderer's columns: draw nothing
            state.rainColumns.clear();
            state.snowColumns.clear();
            return null;
        }
        if (this.rain.n + this.snow.n == 0) return null;
        ByteBufferBuilder memory = this.bytes;
        if (memory == null) {
            // The first frame's column count only sizes the initial buffer, and the buffer is
            // reused later.
            this.bytes = memory = new ByteBufferBuilder(
                    (this.rain.n + this.snow.n) * 4
                            * DefaultVertexFormat.PARTICLE.getVertexSize());
        }
        BufferBuilder builder = new BufferBuilder(memory, PrimitiveTopology.QUADS,
                DefaultVertexFormat.PARTICLE);
        // Rain is emitted before snow, into the same mesh.
        emit(builder, this.rain, camera, 1.0f, this.rainLean);
        emit(builder, this.snow, camera, SNOW_ALPHA, this.snowLean);
        return builder.buildOrThrow();
    }

    public void close() {
        if (this.bytes != null) this.bytes.close();
        this.bytes = null;
        this.owned = false;
    }

    /* --- rendering (client GL) ----------------------------------------------- */

    /**
     * Emits one quad per column in camera-relative coordinates, turned toward the
     * camera on the XZ plane and slanted along the wind about an anchor height.
     */
    private void emit(VertexConsumer out, Columns c, Vec3 camera,
            float maxAlpha, float lean) {
        int bx = Mth.floor(camera.x);
        int bz = Mth.floor(camera.z);
        // At least 1 so a zero radius cannot divide by zero.
        float radiusSq = Math.max(1, this.radius * this.radius);
        // horizontal slant per block of height
        float sx = this.upwindX * lean;
        float sz = this.upwindZ * lean;
        for (int i = 0; i < c.n; i++) {
            float rx = (float) (c.x[i] + 0.5 - camera.x);
            float rz = (float) (c.z[i] + 0.5 - camera.z);
            // fade toward half alpha at the rim
            float alpha = Mth.lerp(Math.min((rx * rx + rz * rz) / radiusSq, 1.0f),
                    maxAlpha, 0.5f) * c.alpha[i];
            int color = ARGB.white(alpha);
            // the quad turns to face the camera on the XZ plane
            int dx = c.x[i] - bx;
            int dz = c.z[i] - bz;
            float length = Mth.sqrt(dx * dx + dz * dz);
            // Half-width 0.5 perpendicular to the camera direction; with no offset the quad lies
            // along x.
            float hx = length > 0.0f ? -dz / length * 0.5f : 0.5f;
            float hz = length > 0.0f ? dx / length * 0.5f : 0;

            float top = (float) (c.top[i] - camera.y);
            float bottom = (float) (c.bottom[i] - camera.y);
            float anchor = WeatherLook.anchor(bottom, top);
            // Points above the anchor shift along the slant and points below shift the other way,
            // so the anchor height stays in place.
            float topX = rx + sx * (top - anchor);
            float topZ = rz + sz * (top - anchor);
            float bottomX = rx + sx * (bottom - anchor);
            float bottomZ = rz + sz * (bottom - anchor);
            float u0 = c.u[i];
            float u1 = u0 + 1.0f;
            // V runs 0.25 per block of world height, so the texture stays fixed in the world as
            // the column's bounds change.
            float v0 = c.bottom[i] * 0.25f + c.v[i];
            float v1 = c.top[i] * 0.25f + c.v[i];
            int light = c.light[i];
            out.addVertex(topX - hx, top, topZ - hz).setUv(u0, v0).setColor(color).setLight(light);
            out.addVertex(topX + hx, top, topZ + hz).setUv(u1, v0).setColor(color).setLight(light);
            out.addVertex(bottomX + hx, bottom, bottomZ + hz).setUv(u1, v1).setColor(color).setLight(light);
            out.addVertex(bottomX - hx, bottom, bottomZ - hz).setUv(u0, v1).setColor(color).setLight(light);
        }
    }

    private static final class Columns {
        int[] x = new int[0];
        int[] z = new int[0];
        int[] bottom = new int[0];
        int[] top = new int[0];
        int[] light = new int[0];
        float[] u = new float[0];
        float[] v = new float[0];
        float[] alpha = new float[0];
        int n;

        void clear() {
            this.n = 0;
        }

        void ensure(int capacity) {
            // Growth drops old contents; it only runs after clear(), while the columns are empty.
            if (this.x.length >= capacity) return;
            this.x = new int[capacity];
            this.z = new int[capacity];
            this.bottom = new int[capacity];
            this.top = new int[capacity];
            this.light = new int[capacity];
            this.u = new float[capacity];
            this.v = new float[capacity];
            this.alpha = new float[capacity];
        }

        void add(int x, int z, int bottom, int top, float u, float v,
                int light, float alpha) {
            this.x[this.n] = x;
            this.z[this.n] = z;
            this.bottom[this.n] = bottom;
            this.top[this.n] = top;
            this.u[this.n] = u;
            this.v[this.n] = v;
            this.light[this.n] = light;
            this.alpha[this.n] = alpha;
            this.n++;
        }
    }

}
