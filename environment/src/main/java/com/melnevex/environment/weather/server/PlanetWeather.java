package com.melnevex.environment.weather.server;

import com.melnevex.core.time.LocalTime;
import com.melnevex.environment.weather.model.AirChannels;
import com.melnevex.environment.weather.model.ColumnCache;
import com.melnevex.environment.weather.model.WeatherField;
import com.melnevex.environment.weather.model.WeatherState;
import com.melnevex.environment.weather.model.WeatherView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * One level's weather on the server: the stored field, its save data and column cache, plus bookkeeping of
 * what was last sent to clients.
 *
 * <p>The point queries ({@link #raining}, {@link #rainLevel} and the like) answer at the level's
 * <em>subject</em> ({@link LocalTime#subject}); without one, the flags fall back to any column and the levels
 * to zero.
 */
public final class PlanetWeather implements WeatherView {
    final ServerLevel level;
    final WeatherField field;
    final WeatherSavedData data;
    /** Column cache over the field's state. */
    private final ColumnCache columns;

    int sinceStep;

    final List<WeatherLightning.Warning> warnings = new ArrayList<>();
    /**
     * NaN never equals itself, so rulesChanged reports true until rulesSent has run once.
     */
    float sentSpeed = Float.NaN, sentFrontal = Float.NaN;
    boolean sentFrozen;

    /** Per-player record of the tiles that were sent. */
    private final Map<UUID, Long> sentTiles = new HashMap<>();

    /** Snow drifts accumulated on this level. */
    final WeatherSnow.Drifts drifts = new WeatherSnow.Drifts();

    PlanetWeather(ServerLevel level, WeatherField state, WeatherSavedData data) {
        this.level = level;
        this.field = state;
        this.data = data;
        // The cache is built once over the initial state object; later changes must call changed
        // to invalidate it.
        this.columns = new ColumnCache(state.state());
        // The field reads its live hour from this level.
        state.liveHour(h -> WeatherHours.now(level, h));
    }

    public WeatherField field() {
        return field;
    }

    public ServerLevel level() {
        return level;
    }

    /** The field's current state. */
    @Override
    public WeatherState state() {
        return field.state();
    }

    @Override
    public ColumnCache columns() {
        return columns;
    }

    /** The field's tendency at a position. */
    @Override
    public double tendency(double x, double z) {
        return field.tendency(x, z);
    }

    /** What each player has been sent, keyed by player id. */
    public Map<UUID, Long> sentTiles() {
        return sentTiles;
    }

    @Override
    public com.melnevex.environment.weather.model.AirChannels channels() {
        return field.channels();
    }

    /** Invalidates the column cache and the channels after the field changed. */
    public void changed() {
        // Both caches derive from the field, so both must be dropped together or later reads would
        // be stale.
        columns.invalidate();
        field.channels().invalidate();
    }

    /**
     * Whether speed, frontal or frozen changed since {@link #rulesSent}. Polled rather than routed, so every
     * path that edits them is covered.
     */
    public boolean rulesChanged() {
        WeatherState s = field.state();
        // Exact float comparison: any edit, however small, counts as changed.
        return s.speed != sentSpeed || s.frontal != sentFrontal || s.frozen != sentFrozen;
    }

    public void rulesSent() {
        WeatherState s = field.state();
        sentSpeed = s.speed;
        sentFrontal = s.frontal;
        sentFrozen = s.frozen;
    }

    public @Nullable Entity subject() {
        return LocalTime.subject(level);
    }

    public boolean raining() {
        Entity s = subject();
        // Without a subject, any wet column on the level makes it count as raining.
        return s != null ? columns.wet(Mth.floor(s.getX()), Mth.floor(s.getZ())) : columns.anyWet();
    }

    public boolean thundering() {
        Entity s = subject();
        return s != null ? columns.thundering(Mth.floor(s.getX()), Mth.floor(s.getZ())) : columns.anyThunder();
    }

    public float rainLevel() {
        Entity s = subject();
        // Without a subject the level reads 0, while raining may still be true through anyWet.
        return s != null ? columns.precipitation(Mth.floor(s.getX()), Mth.floor(s.getZ())) : 0f;
    }

    public float thunderLevel() {
        Entity s = subject();
        return s != null ? columns.thunder(Mth.floor(s.getX()), Mth.floor(s.getZ())) : 0f;
    }

}
