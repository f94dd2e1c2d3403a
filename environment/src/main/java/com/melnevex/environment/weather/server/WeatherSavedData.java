/*
 * Persists one level's weather as saved data: a game time plus an optional field snapshot, written
 * through nested codecs that carry every float and double as raw int bits. Before attach,
 * snapshot() hands back whatever was decoded. After attach, the decoded copy is dropped and each
 * save asks the live field for a fresh snapshot. attach and stepped both mark the data dirty so
 * the next world save writes it. Decoding tolerates damage: missing or malformed fields take their
 * defaults, and bad list entries are logged and skipped.
 */
package com.melnevex.environment.weather.server;

import com.melnevex.environment.MelneVexEnvironment;
import com.melnevex.environment.weather.model.CellData;
import com.melnevex.environment.weather.model.CellKind;
import com.melnevex.environment.weather.model.WeatherField;
import com.melnevex.environment.weather.model.WeatherState;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * Between two server runs, the atmosphere. Only the {@link #gameTime()} and the {@link WeatherField.Snapshot} cross the save;
 * everything else is rebuilt on the next {@link WeatherService#attach attach}.
 */
public final class WeatherSavedData extends SavedData {

    /** Raw float bits stored as ints, so the save round-trips bit-exact. */
    static final Codec<float[]> FLOATS =
            Codec.INT_STREAM.xmap(ints -> {
                // Each int is turned back into a float by its bit pattern, the inverse of
                // floatToRawIntBits below, so values such as negative zero come back exactly.
                int[] v = ints.toArray();
                float[] out = new float[v.length];
                for (int i = 0; i < v.length; i++) {
                    out[i] = Float.intBitsToFloat(v[i]);
                }
                return out;
            }, a -> IntStream.range(0, a.length).map(i -> Float.floatToRawIntBits(a[i])));

    /**
     * One cell, as a fixed run of raw numbers rather than a map per cell; the order is the codec's contract.
     */
    static final Codec<CellData> CELL =
            Codec.INT_STREAM.comapFlatMap(WeatherSavedData::decodeCell, WeatherSavedData::encodeCell);

    /**
     * A hold is stored as a keyed record. The validate step rejects a non-finite x, z or radius,
     * and inside the holds list that rejection drops only that one hold.
     */
    static final Codec<WeatherState.Hold> HOLD = RecordCodecBuilder.<WeatherState.Hold>create(i -> i.group(
            Codec.DOUBLE.fieldOf("x").forGetter(WeatherState.Hold::x),
            Codec.DOUBLE.fieldOf("z").forGetter(WeatherState.Hold::z),
            Codec.DOUBLE.fieldOf("radius").forGetter(WeatherState.Hold::radius),
            Codec.LONG.fieldOf("until").forGetter(WeatherState.Hold::until)
    ).apply(i, WeatherState.Hold::new)).validate(h -> Double.isFinite(h.x()) && Double.isFinite(h.z()) && Double.isFinite(h.radius())
            ? DataResult.success(h)
            : DataResult.error(() -> "a weather hold is not finite: " + h));

    /**
     * One shared empty array serves as the default for all three float fields when they are absent
     * or malformed.
     */
    private static final float[] NO_FLOATS = new float[0];

    /**
     * Every field is optional and lenient: a missing or malformed entry falls back to its default instead of failing the
     * whole snapshot.
     */
    static final Codec<WeatherField.Snapshot> SNAPSHOT = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.lenientOptionalFieldOf("clock", 0L).forGetter(WeatherField.Snapshot::clock),
            Codec.DOUBLE.lenientOptionalFieldOf("drift", 0.0).forGetter(WeatherField.Snapshot::drift),
            Codec.LONG.lenientOptionalFieldOf("steps", 0L).forGetter(WeatherField.Snapshot::steps),
            Codec.INT.lenientOptionalFieldOf("next_id", 1).forGetter(WeatherField.Snapshot::nextId),
            FLOATS.lenientOptionalFieldOf("moisture", NO_FLOATS).forGetter(WeatherField.Snapshot::moisture),
            FLOATS.lenientOptionalFieldOf("instability", NO_FLOATS).forGetter(WeatherField.Snapshot::instability),
            FLOATS.lenientOptionalFieldOf("cloud", NO_FLOATS).forGetter(WeatherField.Snapshot::cloud),
            lenientList(CELL, "cell").lenientOptionalFieldOf("cells", List.<CellData>of())
                    .forGetter(WeatherField.Snapshot::cells),
            lenientList(HOLD, "hold").lenientOptionalFieldOf("holds", List.<WeatherState.Hold>of())
                    .forGetter(WeatherField.Snapshot::holds)
    ).apply(i, WeatherField.Snapshot::new));

    /**
     * A missing or malformed field decodes to a null snapshot, so loaded() is null and
     * WeatherService.attach creates a fresh field instead of restoring one.
     */
    static final Codec<WeatherSavedData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.lenientOptionalFieldOf("game_time", 0L).forGetter(WeatherSavedData::gameTime),
            SNAPSHOT.lenientOptionalFieldOf("field").forGetter(d -> Optional.ofNullable(d.snapshot()))
    ).apply(i, (time, field) -> new WeatherSavedData(time, field.orElse(null))));

    /**
     * The supplier builds the empty instance, time 0 and no snapshot, when the level has no saved
     * weather yet.
     */
    public static final SavedDataType<WeatherSavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("melnevex_environment", "weather"),
            WeatherSavedData::new,
            CODEC);

    private long gameTime;
    /**
     * Holds the decoded snapshot only until attach clears it.
     */
    private WeatherField.@Nullable Snapshot saved;
    /**
     * Set by attach; from then on it is the source of every saved snapshot.
     */
    private @Nullable WeatherField live;

    public WeatherSavedData() {
        this(0, null);
    }

    private WeatherSavedData(long gameTime, WeatherField.@Nullable Snapshot saved) {
        this.gameTime = gameTime;
        this.saved = saved;
    }

    public long gameTime() {
        return gameTime;
    }

    public WeatherField.@Nullable Snapshot snapshot() {
        // The live field wins, so a save reflects the current state. Before attach, the loaded
        // snapshot is written back unchanged, so a level whose weather never attached keeps its
        // save.
        return live != null ? live.snapshot() : saved;
    }

    /**
     * Unlike snapshot(), this returns only decoded state and is null after attach; WeatherService
     * uses it to choose between restoring and creating a field.
     */
    public WeatherField.@Nullable Snapshot loaded() {
        return saved;
    }

    public void attach(WeatherField field, long gameTime) {
        this.live = field;
        this.gameTime = gameTime;
        // Clearing the decoded copy makes loaded() null, so a later attach on the same data cannot
        // restore the old snapshot over the running one.
        this.saved = null;
        setDirty();
    }

    /** Re-stamp the game time (and so schedule a save) without adopting the field. */
    public void stepped(long gameTime) {
        this.gameTime = gameTime;
        setDirty();
    }

    /**
     * Every element on its own. A list decodes whole or not at all, so one bad entry would otherwise take the rest of the
     * list down with it; here it is logged and dropped.
     */
    static <A> Codec<List<A>> lenientList(Codec<A> element, String what) {
        // Used only for encoding, which stays strict because in-memory lists need no filtering.
        Codec<List<A>> strict = element.listOf();
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                // If the input is not a list, getList fails and the surrounding
                // lenientOptionalFieldOf falls back to the empty list.
                return ops.getList(input).map(stream -> {
                    List<A> out = new ArrayList<>();
                    // Each element is parsed on its own; resultOrPartial logs the error and still
                    // keeps a partial result when the codec produced one.
                    stream.accept(t -> element.parse(ops, t)
                            .resultOrPartial(e -> MelneVexEnvironment.LOGGER.warn("Hard Hoof: dropped a saved weather {}: {}", what, e))
                            .ifPresent(out::add));
                    return Pair.of(out, input);
                });
            }

            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                return strict.encode(input, ops, prefix);
            }
        };
    }

    /**
     * The layout is 19 ints: id, kind ordinal, seed, age, life and the forced flag, then nine
     * float bit patterns, then x and z, each split into a high and a low 32-bit half.
     */
    private static java.util.stream.IntStream encodeCell(CellData c) {
        long x = Double.doubleToRawLongBits(c.x());
        long z = Double.doubleToRawLongBits(c.z());
        return java.util.stream.IntStream.of(
                c.id(), c.kind().ordinal(), c.seed(), c.age(), c.life(), c.forced() ? 1 : 0,
                bits(c.vx()), bits(c.vz()), bits(c.radius()), bits(c.aspect()), bits(c.angle()),
                bits(c.peak()), bits(c.peakBorn()), bits(c.thunder()), bits(c.wind()),
                (int) (x >>> 32), (int) x, (int) (z >>> 32), (int) z);
    }

    private static DataResult<CellData> decodeCell(java.util.stream.IntStream stream) {
        int[] v = stream.toArray();
        // Shorter arrays fail, and lenientList drops that cell; longer arrays pass, and their
        // extra ints are ignored.
        if (v.length < CELL_INTS) {
            return DataResult.error(() -> "a weather cell is " + CELL_INTS + " ints, not " + v.length);
        }
        // The low half is masked to unsigned so its sign does not spread into the high word. For
        // example, a low word of -1 would otherwise OR in as all ones and erase the high half.
        double x = Double.longBitsToDouble(((long) v[15] << 32) | (v[16] & 0xffffffffL));
        double z = Double.longBitsToDouble(((long) v[17] << 32) | (v[18] & 0xffffffffL));
        if (!Double.isFinite(x) || !Double.isFinite(z)) {
            return DataResult.error(() -> "a weather cell's position is not finite");
        }
        // The constructor order differs from the stored order. The position comes right after
        // seed, and age, life and forced (v[3] to v[5]) go last.
        return DataResult.success(new CellData(
                v[0], CellKind.byId(v[1]), v[2], x, z, floatOf(v[6]), floatOf(v[7]),
                floatOf(v[8]), floatOf(v[9]), floatOf(v[10]), floatOf(v[11]), floatOf(v[12]),
                floatOf(v[13]), floatOf(v[14]), v[3], v[4], v[5] != 0));
    }

    /**
     * This count must match the number of ints encodeCell emits; the check in decodeCell depends
     * on it.
     */
    private static final int CELL_INTS = 19;

    private static int bits(float v) {
        return Float.floatToRawIntBits(v);
    }

    private static float floatOf(int bits) {
        return Float.intBitsToFloat(bits);
    }
}
