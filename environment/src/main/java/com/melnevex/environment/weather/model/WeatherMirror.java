/*
 * Wraps a WeatherState that the client overwrites from server data through setClock, setSystems
 * and apply, and advances between updates with tick. Systems are kept as sent and placed from
 * clock and drift, so only the cells need stepping.
 */
package com.melnevex.environment.weather.model;

import java.util.List;

/**
 * The client's copy of a level's weather state, rebuilt from what the server sends and
 * carried forward tick by tick in between: the clock runs, the drift grows and the cells move
 * and age along their velocities.
 */
public final class WeatherMirror {
    private final WeatherState state;

    public WeatherMirror(Winds winds) {
        this.state = new WeatherState(winds);
    }

    public WeatherState state() {
        return state;
    }

    /** The weather at (x, z), from the mirrored state. */
    public Sample sample(double x, double z) {
        return state.sample(x, z);
    }

    public void setSystems(List<WeatherSystem> systems) {
        state.setSystems(systems);
    }

    public void setClock(long clock, double drift, float speed, float frontal, boolean frozen) {
        state.clock = clock;
        state.drift = drift;
        state.speed = speed;
        state.frontal = frontal;
        state.frozen = frozen;
    }

    /** Replaces the cells and holds with the server's. */
    public void apply(List<CellData> cells, List<WeatherState.Hold> holds) {
        state.cells.clear();
        for (CellData data : cells) state.cells.add(data.toCell());
        state.holds.clear();
        state.holds.addAll(holds);
        // Reindexed only after both lists are replaced, so the index is built against the new
        // cells.
        state.reindex(WeatherField.INDEX_MARGIN);
    }

    /** One client tick of extrapolation; nothing moves while the weather is frozen. */
    public void tick() {
        if (state.frozen) return;
        state.clock++;
        state.drift += state.speed;
        for (Cell cell : state.cells) {
            // Cells move by velocity times speed per tick and wrap, matching the drift added
            // above.
            cell.x = Periodic.wrap(cell.x + cell.vx * state.speed, state.width);
            cell.z = Periodic.wrap(cell.z + cell.vz * state.speed, state.depth);
            cell.age++;
        }
        // Dead cells are dropped after aging, so a cell that reaches its life this tick is gone at
        // once.
        state.cells.removeIf(Cell::dead);
        state.pruneHolds();
        // Cells crept only a little; the index margin covers them until the next whole step.
        if (state.clock % WeatherField.STEP == 0) state.reindex(WeatherField.INDEX_MARGIN);
    }

    /**
     * Pressure tendency at a point: the systems now against the same systems
     * {@link WeatherField#TENDENCY_TICKS} ago. Zero while frozen.
     */
    public double tendency(double x, double z) {
        if (state.frozen) return 0;
        List<WeatherSystem> systems = state.systems();
        // The earlier drift is rolled back as ticks times the current speed, which assumes the
        // speed held over that span; the result is positive when the summed system pressure has
        // risen.
        return state.systemPressure(systems, x, z, state.clock, state.drift)
                - state.systemPressure(systems, x, z, state.clock - WeatherField.TENDENCY_TICKS,
                state.drift - WeatherField.TENDENCY_TICKS * (double) state.speed);
    }
}
