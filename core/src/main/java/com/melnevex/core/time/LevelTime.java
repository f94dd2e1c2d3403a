package com.melnevex.core.time;

import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The per-level state behind {@link LocalTime}: the {@link Planet} memoized by provider version,
 * the {@link Entity} currently entered as subject, a per-chunk-column sky darkness cache, and
 * memos of the last solar and physical light reads.
 */
public final class LevelTime {
    /** Slots of the darkness cache; a power of two so a hash can be masked into it. */
    private static final int SLOTS = 1024;

    /** Bit 4 of a slot marks it as filled. */
    private static final long VALID = 1L << 4;

    private final Level level;
    private volatile @Nullable Planet planet;
    // Provider version the planet was resolved at; -1 until the first resolution.
    private volatile int resolved = -1;
    private final long[] darkness = new long[SLOTS];
    private @Nullable Entity subject;
    private volatile @Nullable SolarMemo solar;
    private volatile @Nullable PhysicalMemo physical;

    private LevelTime(Level level) {
        this.level = level;
    }

    public static LevelTime create(Level level) {
        return new LevelTime(level);
    }

    /**
     * Makes the entity the subject of this state and returns the previous subject, to be put
     * back with {@link #leave}.
     */
    public static @Nullable Entity enter(LevelTime state, Entity entity) {
        Entity previous = state.subject;
        state.subject = entity;
        return previous;
    }

    /** Restores whatever subject was standing before {@link #enter}. */
    public static void leave(LevelTime state, @Nullable Entity previous) {
        state.subject = previous;
    }

    /**
     * The level's subject if the level has captured solar light or a local-time planet;
     * otherwise {@code null}.
     */
    public static @Nullable Entity localSubject(Level level) {
        LevelTime state = LocalTime.state(level);
        Entity subject = state.subject;
        if (subject == null) {
            return null;
        }
        if (SolarLight.capture(level) != null) {
            return subject;
        }
        Planet planet = state.planet();
        return planet != null && planet.localTime() ? subject : null;
    }

    /** The memoized planet, re-resolved only when the provider's version has changed. */
    @Nullable Planet planet() {
        int version = LocalTime.version(level);
        if (version != this.resolved) {
            this.planet = LocalTime.resolve(level);
            this.resolved = version;
        }
        return this.planet;
    }

    /** The currently entered subject. */
    @Nullable Entity subject() {
        return this.subject;
    }

    int skyDarken(int x, int z) {
        // Cached per chunk column. The key holds the column and a 15-bit stamp of clock and game
        // time; bit 4 marks a filled slot and the low four bits hold the darkness.
        int cx = x >> 4;
        int cz = z >> 4;
        // Combines clock and game time into a 15-bit stamp, so a cached entry goes stale on any
        // tick; & binds looser than + here, so the whole sum is masked. Stamps repeat every 32768
        // combinations.
        long stamp = LocalTime.clockTicks(this.level) * 31L + this.level.getGameTime() & 0x7FFFL;
        // Each coordinate keeps 22 bits, so columns 2^22 chunks apart share a key; the stamp sits
        // in bits 5 to 19 above VALID and the 4-bit value.
        long key = (long) (cx & 0x3FFFFF) << 42
                | (long) (cz & 0x3FFFFF) << 20
                | stamp << 5;
        // Two columns can share a slot; the full key check below tells them apart, and the newer
        // one replaces the older.
        int slot = (int) (LevelTime.mix(cx, cz) & (SLOTS - 1));
        long entry = this.darkness[slot];
        // The low five bits (valid flag and value) are masked off before comparing keys.
        if ((entry & VALID) != 0 && (entry & ~0x1FL) == key) {
            return (int) (entry & 0xF);
        }
        int value = this.compute(cx, cz);
        this.darkness[slot] = key | VALID | value;
        return value;
    }

    private record SolarMemo(Planet planet, long clock, int x, int z, long ticks) {}

    private record PhysicalMemo(
            SolarLight.Scene scene, double x, double y, double z, SolarLight.Sample sample) {}

    /** Reads the scene's light at a position, reusing the last read for the same scene and position. */
    SolarLight.Sample physicalLight(SolarLight.Scene scene, double x, double y, double z) {
        PhysicalMemo cached = this.physical;
        // The scene is compared by identity and the coordinates exactly; any change reads again.
        if (cached != null && cached.scene == scene
                && cached.x == x && cached.y == y && cached.z == z) {
            return cached.sample;
        }
        // The scene's columns count from the body's own meridian; on a local-time planet the read
        // moves by the reference meridian, so the flux is read at the local hour LocalTime gives x.
        Planet planet = this.planet();
        SolarLight.Sample sample = scene.read(planet != null && planet.localTime() ? x - planet.referenceX() : x, y, z);
        this.physical = new PhysicalMemo(scene, x, y, z, sample);
        return sample;
    }

    /** Darkness from the sky light level at the centre of the block. */
    int physicalDarken(int x, int y, int z) {
        float light = this.level.environmentAttributes()
                .getValue(EnvironmentAttributes.SKY_LIGHT_LEVEL, new Vec3(x + 0.5, y + 0.5, z + 0.5));
        // Light of 15 gives darkness 0; light is cut to an int, then held to 0..15 for light
        // outside that range.
        return Math.clamp((int) (15.0F - light), 0, 15);
    }

    /** Solar ticks at the block column, reusing the last result for the same planet, clock and column. */
    long solarTicks(Planet planet, long clock, double x, double z) {
        // Positions inside one block share the result.
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        SolarMemo cached = this.solar;
        if (cached != null && cached.clock == clock && cached.x == bx && cached.z == bz
                && cached.planet == planet) {
            return cached.ticks;
        }
        long ticks = SolarTime.solarTicks(planet, clock, bx + 0.5, bz + 0.5);
        this.solar = new SolarMemo(planet, clock, bx, bz, ticks);
        return ticks;
    }

    /** Darkness from the sky light at sea level in the centre of the chunk column. */
    private int compute(int cx, int cz) {
        // Shifting by 4 gives the column's first block; adding 8 gives its centre.
        Vec3 at = new Vec3((cx << 4) + 8.0, this.level.getSeaLevel(), (cz << 4) + 8.0);
        float light = this.level.environmentAttributes().getValue(EnvironmentAttributes.SKY_LIGHT_LEVEL, at);
        return Math.clamp((int) (15.0F - light), 0, 15);
    }

    /** Hashes a chunk column for picking its cache slot. */
    private static long mix(int cx, int cz) {
        // Multiplies in long after widening, so negative columns hash as well as positive ones.
        long h = cx * 0x9E3779B97F4A7C15L + cz * 0xC2B2AE3D27D4EB4FL;
        return h ^ (h >>> 29);
    }
}
