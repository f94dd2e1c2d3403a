package com.melnevex.environment.weather.model;

import com.melnevex.core.planet.PlanetGrid;
import com.melnevex.core.time.Orbit;
import com.melnevex.core.time.Seasons;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleSupplier;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * The weather field: a grid of moisture, instability and cloud over the climate
 * layers, plus the weather cells it spawns and the surface systems it tracks.
 *
 * <p>Advances in {@link #STEP}-tick steps through {@link #step} and {@link #catchUp};
 * {@link #snapshot} and {@link #restore} carry the clock, the grid, the cells and
 * the holds.</p>
 */
public final class WeatherField {
    /** Server ticks per weather step. */
    public static final int STEP = 20;
    /** Cap on concurrent weather cells. */
    public static final int MAX_CELLS = 128;

    /** {@link #catchUp} runs whole steps up to this gap; longer gaps skip ahead. */
    public static final int CATCH_UP_TICKS = 6000;
    /** Boosted steps run after generation or a long skip. */
    public static final int SPIN_UP_STEPS = 15;
    /** Pressure-tendency window in ticks. */
    public static final int TENDENCY_TICKS = 3000;
    /** Margin passed to {@link WeatherState#reindex}. */
    public static final double INDEX_MARGIN = 32;
    /**
     * A new hold, or one extended while it had at most this many ticks left,
     * marks everything changed.
     */
    public static final int QUIET_EXTENSION = 400;

    /** Spawn chances per step, scaled by the frequency. */
    static final double CONVECTIVE_RATE = 0.0025;
    static final double SNOW_RATE = 0.004;
    /** Per low-pressure system per step. */
    static final double SQUALL_RATE = 0.03;
    /** Chance a maturing thunderstorm spawns a daughter cell. */
    static final double DAUGHTER_CHANCE = 0.35;
    /** Measured wind speed at which its direction fully replaces the belt direction. */
    static final double FACTS_STEER = 0.3;

    private final long seed;
    private final ClimateGrid climate;
    private final Systems systems;
    private final WeatherState state;
    // Grid fields, one value per texel, and the step's write buffers.
    private final float[] moisture;
    private final float[] instability;
    private final float[] cloud;
    private final float[] nextMoisture;
    private final float[] nextCloud;
    /** Surface systems {@link #TENDENCY_TICKS} ago, for pressure tendency. */
    private final List<WeatherSystem> past = new ArrayList<>();

    /** The routed channel field; invalidated after every step. */
    private final AirChannels channels;
    private final AirSeason season = new AirSeason();
    /** This step's seasonal anomalies (deg C), filled by {@link #refreshSeason}. */
    private final float[] seasonAir;
    private final float[] seasonSea;
    /** This step's latitude- and season-shifted convection field (see {@link #refreshSeason}). */
    private final double[] convection;

    /** Reused blend scratch for {@link FieldAir#at}. */
    private final PlanetGrid.Blend blend = new PlanetGrid.Blend();
    /** Hour source used when no live hour is set. */
    private LocalHours hours = LocalHours.fixed(12.0);
    /** When set, supplies the hour for a column instead of {@link #hours}. */
    private @Nullable DoubleUnaryOperator liveHour;
    /** Scratch for steering queries, so they never allocate. */
    private final double[] tmp = new double[2];
    /** Scratch for system headings and equatorward directions. */
    private final double[] heading = new double[2];
    private final double[] equator = new double[2];

    private int nextId = 1;
    private long steps;
    private long systemsVersion = Long.MIN_VALUE;
    private boolean systemsChanged;
    private boolean changedEverywhere;
    private final List<double[]> changes = new ArrayList<>();

    private WeatherField(long seed, ClimateSource source) {
        this.seed = seed;
        this.climate = new ClimateGrid(source);
        Winds winds = Winds.of(seed, source.width(), source.depth(), source.belts());
        // The mean air temperature of the climate sets the systems' warmth.
        double meanAir = 0;
        for (float a : climate.airC) meanAir += a;
        meanAir /= climate.airC.length;
        this.systems = new Systems(seed, winds, (meanAir + 10) / 40);
        this.state = new WeatherState(winds);
        int cells = climate.nx * climate.nz;
        this.moisture = new float[cells];
        this.instability = new float[cells];
        this.cloud = new float[cells];
        this.nextMoisture = new float[cells];
        this.nextCloud = new float[cells];
        this.seasonAir = new float[cells];
        this.seasonSea = new float[cells];
        this.convection = new double[cells];
        // The air view must be in place before AirChannels is built over the state.
        state.air = new FieldAir();
        this.channels = new AirChannels(climate.grid(), state);
    }

    /**
     * Builds the field, rolls the grid to its targets, refreshes the systems and
     * runs {@link #SPIN_UP_STEPS} boosted steps. No orbit is configured.
     */
    public static WeatherField create(long seed, ClimateSource source, LocalHours hours,
                                      double frequency) {
        return create(seed, source, hours, frequency, () -> Orbit.NONE, () -> 0);
    }

    /** As {@link #create(long, ClimateSource, LocalHours, double)} plus the orbit and day-of-year feeding the season. */
    public static WeatherField create(long seed, ClimateSource source, LocalHours hours,
                                      double frequency, Supplier<Orbit> orbit,
                                      DoubleSupplier dayOfYear) {
        WeatherField field = new WeatherField(seed, source);
        field.season.set(orbit, dayOfYear);
        field.hours = hours;
        field.resetGrid(hours);
        field.refreshSystems();
        // A speed of 1 is used for the generation spin-up.
        field.spinUp(1, frequency, hours);
        return field;
    }

    /**
     * Rebuilds the field from a snapshot: grid arrays of the current size are
     * scrubbed and kept, others are re-rolled; cells beyond {@link #MAX_CELLS}
     * are dropped.
     */
    public static WeatherField restore(long seed, ClimateSource source, Snapshot snapshot,
                                       LocalHours hours) {
        WeatherField field = new WeatherField(seed, source);
        field.hours = hours;
        field.state.clock = snapshot.clock;
        field.state.drift = snapshot.drift;
        field.steps = snapshot.steps;
        // Starts ids at least at 1. The cell loop below then raises nextId past every restored id,
        // so new cells never reuse one.
        field.nextId = Math.max(1, snapshot.nextId);

        int cells = field.moisture.length;
        // The stored grid is kept only when all three arrays match the current texel count.
        // Otherwise the whole grid re-rolls, even if just one array differs.
        if (snapshot.moisture.length == cells
                && snapshot.instability.length == cells
                && snapshot.cloud.length == cells) {
            System.arraycopy(snapshot.moisture, 0, field.moisture, 0, cells);
            System.arraycopy(snapshot.instability, 0, field.instability, 0, cells);
            System.arraycopy(snapshot.cloud, 0, field.cloud, 0, cells);
            field.clampGrid();
        } else {
            // Shape mismatch: roll fresh from the targets at the restored clock.
            field.resetGrid(hours);
        }

        for (CellData data : snapshot.cells) {
            // Extra cells are dropped in snapshot order, so the first MAX_CELLS are kept.
            if (field.state.cells.size() >= MAX_CELLS) break;
            Cell cell = data.toCell();
            // Wraps restored positions into the current world size.
            cell.x = Periodic.wrap(cell.x, field.state.width);
            cell.z = Periodic.wrap(cell.z, field.state.depth);
            field.state.cells.add(cell);
            field.nextId = Math.max(field.nextId, cell.id + 1);
        }
        for (WeatherState.Hold hold : snapshot.holds) field.state.addHold(hold);
        field.refreshSystems();
        // Reindexes after all the restored cells and holds are in place.
        field.state.reindex(INDEX_MARGIN);
        return field;
    }

    /* ---------- surface ---------- */

    public WeatherState state() { return state; }
    public ClimateGrid climate() { return climate; }
    public Winds winds() { return state.winds; }

    /**
     * The field's {@link AirClimate} view: blends the climate and grid layers at a
     * point and adds the seasonal offset.
     */
    private final class FieldAir implements AirClimate {
        @Override public boolean at(double x, double z, AirPoint out) {
            out.blend(climate.grid().blend(x, z, blend), climate.airC, climate.seaC, climate.humidity,
                    climate.seaShare, climate.windward, climate.windEast, climate.windSouth,
                    climate.surfaceY, moisture, instability, cloud);
            season.fill(out, z, state.depth);
            return true;
        }

        @Override public double hour(double x) {
            // Reads the field once so a concurrent reset to null cannot strike between the test
            // and the call.
            DoubleUnaryOperator live = liveHour;
            return live != null ? live.applyAsDouble(x) : hours.hour(x, state.clock);
        }

        /** Reads one texel directly, plus the seasonal offset for its row. */
        @Override public boolean texel(int k, AirPoint out) {
            out.texel(k, climate.airC, climate.seaC, climate.humidity, climate.seaShare,
                    climate.windward, climate.windEast, climate.windSouth, climate.surfaceY,
                    moisture, instability, cloud);
            PlanetGrid grid = climate.grid();
            // Seasonal offsets depend only on the row, so the texel's row centre stands in for its
            // z.
            season.fill(out, grid.centerZ(grid.row(k)), state.depth);
            return true;
        }
    }

    /**
     * Every layer the sampler blends, as 11 row-major {@code columns x rows} arrays in
     * channel order (airC, seaC, humidity, seaShare, windward, windEast, windSouth,
     * surfaceY, moisture, instability, cloud). Allocates.
     */
    public float[][] tile(int i0, int j0, int columns, int rows) {
        float[][] fields = {
                climate.airC, climate.seaC, climate.humidity, climate.seaShare,
                climate.windward, climate.windEast, climate.windSouth, climate.surfaceY,
                moisture, instability, cloud};
        PlanetGrid grid = climate.grid();
        float[][] out = new float[fields.length][columns * rows];
        for (int j = 0; j < rows; j++) {
            for (int i = 0; i < columns; i++) {
                int k = grid.index(i0 + i, j0 + j);
                // Grid indices come from grid.index, so out-of-range i0 or j0 behave however
                // PlanetGrid handles them.
                for (int c = 0; c < fields.length; c++) out[c][j * columns + i] = fields[c][k];
            }
        }
        return out;
    }

    /** The sampled weather at a point. */
    public Sample sample(double x, double z) {
        return state.sample(x, z);
    }

    /**
     * Pressure tendency at a point: the current surface systems' pressure minus
     * that of the systems {@link #TENDENCY_TICKS} ago. Zero while frozen.
     */
    public double tendency(double x, double z) {
        if (state.frozen) return 0;
        double now = state.systemPressure(state.systems, x, z,
                state.clock, state.drift);
        // The past systems are evaluated at the clock and drift they had TENDENCY_TICKS ago,
        // assuming the current speed held throughout.
        double was = state.systemPressure(past, x, z,
                state.clock - TENDENCY_TICKS,
                state.drift - TENDENCY_TICKS * (double) state.speed);
        return now - was;
    }

    public double moisture(double x, double z) { return climate.sample(moisture, x, z); }
    public double instability(double x, double z) { return climate.sample(instability, x, z); }
    public double gridCloud(double x, double z) { return climate.sample(cloud, x, z); }

    /** The routed channel field. */
    public AirChannels channels() {
        return channels;
    }

    /** The field's {@link AirClimate} view. */
    public AirClimate air() {
        return state.air;
    }

    /** The season configuration feeding the seasonal anomalies. */
    public AirSeason season() {
        return season;
    }

    /** This step's seasonal air anomaly at a point; zero when no season is active. */
    public double seasonAir(double x, double z) {
        return climate.sample(seasonAir, x, z);
    }

    /**
     * Sets the per-column hour source used by {@link #air()}; {@code null} keeps the
     * field's own hours.
     */
    public void liveHour(@Nullable DoubleUnaryOperator hour) {
        liveHour = hour;
    }

    /** Steps taken since generation. */
    public long steps() {
        return steps;
    }

    /* ---------- change tracking (rendering) ---------- */

    /**
     * What changed since the last {@link #takeChanges}: either everywhere, or a
     * list of {@code {x, z, reach}} marks.
     */
    public record Changes(boolean everywhere, List<double[]> places) {
        /**
         * True when any mark lies within {@code range} plus its reach of
         * {@code (x, z)}, wrapped on {@code width} and {@code depth}.
         */
        public boolean near(double x, double z, double range, int width, int depth) {
            if (everywhere) return true;
            for (double[] p : places) {
                if (Periodic.distance(x, z, p[0], p[1], width, depth) <= range + p[2]) return true;
            }
            return false;
        }

        public boolean any() {
            return everywhere || !places.isEmpty();
        }
    }

    private static final int MAX_CHANGE_MARKS = 256;

    /** The accumulated changes since the last call; resets. */
    public Changes takeChanges() {
        // Copies the marks so the caller's view is not affected by the clear that follows.
        Changes out = new Changes(changedEverywhere, List.copyOf(changes));
        changes.clear();
        changedEverywhere = false;
        return out;
    }

    /** Records a change at a cell's position — coalescing to everywhere past a cap. */
    private void changedAt(Cell cell) {
        // Past the cap, further marks are dropped and the whole batch coalesces to everywhere.
        if (changes.size() >= MAX_CHANGE_MARKS) {
            changedEverywhere = true;
        } else {
            changes.add(new double[] {cell.x, cell.z, cell.reach()});
        }
    }

    /** Whether the surface systems' version changed since the last call; resets. */
    public boolean takeSystemsChanged() {
        boolean changed = systemsChanged;
        systemsChanged = false;
        return changed;
    }

    /** Runs one {@link #STEP}-tick step. */
    public void step(double speed, double frequency, LocalHours hours) {
        step(speed, frequency, hours, 0.0);
    }

    /**
     * As {@link #step(double, double, LocalHours)}, with spawning boosted by
     * {@code spin} during spin-up (0 for normal steps).
     */
    private void step(double speed, double frequency, LocalHours hours, double spin) {
        this.hours = hours;
        // Any step unfreezes the weather, including catch-up and spin-up steps.
        state.frozen = false;
        state.speed = (float) speed;
        state.frontal = (float) Math.clamp(frequency, 0, 1);
        // The clock advances before anything else. Every later stage in this step reads the new
        // time.
        state.clock += STEP;
        state.drift += STEP * speed;
        steps++;
        // Systems refresh first, and the season refreshes before the grid update, because
        // updateGrid reads this step's seasonAir, seasonSea and convection. Spawning then sees the
        // updated grid, and reindex runs last, after every add and remove.
        refreshSystems();
        advect(speed);
        refreshSeason();
        updateGrid(speed, hours);
        feedCells();
        // Each dead cell leaves a change mark where it was, so renderers repaint the spot it
        // vanished from.
        state.cells.removeIf(cell -> {
            if (!cell.dead()) return false;
            changedAt(cell);
            return true;
        });
        spawn(frequency, hours, spin);
        state.pruneHolds();
        state.reindex(INDEX_MARGIN);
        // Grid fields changed this step; the channel routing must be rebuilt.
        channels.invalidate();
    }

    /**
     * Advances by {@code gap} ticks. Up to {@link #CATCH_UP_TICKS} it runs whole
     * steps and adds the remainder to the clock; longer gaps jump ahead, clear the
     * cells, re-roll the grid and spin up again.
     */
    public void catchUp(long gap, double speed, double frequency, LocalHours hours) {
        if (gap <= 0) return;
        if (gap <= CATCH_UP_TICKS) {
            // Short gaps run whole steps. The remainder is added to the clock and drift without a
            // step, so fractional ticks are not lost.
            long full = gap / STEP;
            for (long i = 0; i < full; i++) step(speed, frequency, hours);
            long rest = gap - full * STEP;
            state.clock += rest;
            state.drift += rest * speed;
            return;
        }

        // Jump to the spin-up's length short of the gap; the spin-up steps cover the rest.
        long jump = Math.max(0, gap - STEP * 15);
        state.clock += jump;
        state.drift += jump * speed;
        // Counts the skipped ticks as whole steps so that steps, which seeds the spawn streams,
        // keeps moving roughly in line with the clock.
        steps += jump / STEP;
        changedEverywhere = true;
        // A long skip drops every cell and marks everything changed. The grid then re-rolls at the
        // new clock before the spin-up.
        state.cells.clear();
        state.pruneHolds();
        resetGrid(hours);
        refreshSystems();
        spinUp(speed, frequency, hours);
    }

    /** Pauses the weather; tendency reads zero while frozen. The next step unfreezes. */
    public void freeze(boolean frozen) {
        state.frozen = frozen;
    }

    /** Live rules tuning. */
    public void rules(double speed, double frequency) {
        state.speed = (float) speed;
        state.frontal = (float) Math.clamp(frequency, 0, 1);
    }

    /* ---------- cells ---------- */

    // Runs the spin-up steps with spawning boosted.
    private void spinUp(double speed, double frequency, LocalHours hours) {
        double boost = 20.0;
        for (int i = 0; i < SPIN_UP_STEPS; i++) step(speed, frequency, hours, boost);
    }

    private void refreshSystems() {
        state.setSystems(systems.at(state.clock));
        past.clear();
        // past is rebuilt on every refresh, so tendency always compares against the current clock
        // minus the window.
        past.addAll(systems.at(state.clock - TENDENCY_TICKS));
        long version = systems.version(state.clock);
        // systemsChanged is raised only when the version differs from the last one seen, and it
        // stays raised until taken.
        if (version != systemsVersion) {
            systemsVersion = version;
            systemsChanged = true;
        }
    }

    private void advect(double speed) {
        double dt = STEP * speed;
        for (Cell cell : state.cells) {
            // Squalls are never steered after birth. Their velocity stays as spawn set it from the
            // parent system.
            if (cell.kind != CellKind.SQUALL) { // squalls keep the velocity they were born with
                steer(cell.x, cell.z, tmp);
                // Each cell gets its own seeded speed factor and turn off the steering wind.
                double k = 0.85 + 0.3 * Seeded.unit(Seeded.hash(cell.seed, 1));
                double turn = (Seeded.unit(Seeded.hash(cell.seed, 2)) - 0.5) * 0.35;
                double tx = k * (tmp[0] * Math.cos(turn) - tmp[1] * Math.sin(turn));
                double tz = k * (tmp[0] * Math.sin(turn) + tmp[1] * Math.cos(turn));
                // Ease the velocity a quarter of the way toward the target each step.
                cell.vx += (float) ((tx - cell.vx) * 0.25);
                cell.vz += (float) ((tz - cell.vz) * 0.25);
            }
            cell.x = Periodic.wrap(cell.x + cell.vx * dt, state.width);
            cell.z = Periodic.wrap(cell.z + cell.vz * dt, state.depth);
            cell.age += STEP;
        }
    }

    /**
     * Steering wind at a point: the belt wind, turned toward the measured wind
     * direction where one exists while keeping the belt speed.
     */
    public void steering(double x, double z, double[] out) {
        state.winds.steering(z, state.clock, out);
        // Without belts the winds' own steering is returned unchanged.
        if (!state.winds.belts()) return;
        double e = climate.sample(climate.windEast, x, z);
        double s = climate.sample(climate.windSouth, x, z);
        if (Double.isNaN(e) || Double.isNaN(s)) return;
        double facts = Math.hypot(e, s);
        // A near-zero measured wind has no usable direction, so the belt wind stands.
        if (facts < 1e-9) return;
        double belt = Math.hypot(out[0], out[1]);
        // Blends from the belt direction toward the measured direction as the measured speed rises
        // from 0 to FACTS_STEER. The result keeps the belt wind's magnitude and takes only the
        // direction.
        double w = Periodic.smoothstep(0, FACTS_STEER, facts);
        out[0] += (e / facts * belt - out[0]) * w;
        out[1] += (s / facts * belt - out[1]) * w;
    }

    private void steer(double x, double z, double[] out) {
        steering(x, z, out);
    }

    /**
     * One pass over the grid: moisture and cloud take a semi-Lagrangian step along
     * the steering wind and ease toward their targets; instability eases toward its
     * target in place.
     */
    private void updateGrid(double speed, LocalHours hours) {
        int nx = climate.nx;
        int nz = climate.nz;
        double dt = STEP * speed;
        double[] row = new double[2]; // belt wind shared by a whole row
        for (int j = 0; j < nz; j++) {
            double cz = climate.centerZ(j);
            state.winds.steering(cz, state.clock, row);
            for (int i = 0; i < nx; i++) {
                int k = j * nx + i;
                double cx = climate.centerX(i);
                // Texels with no measured wind use the row's belt wind directly. This avoids a
                // steering query per texel.
                if (Float.isNaN(climate.windEast[k])) {
                    tmp[0] = row[0];
                    tmp[1] = row[1];
                } else {
                    steer(cx, cz, tmp);
                }
                // Takes each texel's new moisture and cloud from where the wind carried them from,
                // one step upwind. The values are read from the old arrays and written to the next
                // buffers. Writing in place would let texels already updated in this pass feed
                // later ones.
                double sx = cx - tmp[0] * dt; // semi-Lagrangian backtrace
                double sz = cz - tmp[1] * dt;
                double m = climate.sample(moisture, sx, sz);
                double c = climate.sample(cloud, sx, sz);
                m += (climate.moistureTarget(k) - m) * (climate.sea[k] ? 0.005 : 0.0025);
                double s = instability[k];
                double target = Periodic.unit(climate.instabilityTarget(k,
                                hours.hour(cx, state.clock), seasonAir[k], seasonSea[k])
                        * convection[k]);
                // Instability relaxes 1/150 of the gap per step. Moisture eases at 0.5% per step
                // over sea and 0.25% over land.
                s += (target - s) / 150;
                double cloudTarget = TerrainWeather.cloudTarget(
                        1.2 * m * s + 0.35 * Math.max(0, m - 0.6),
                        m, climate.windward[k]);
                c += (cloudTarget - c) / 150;
                // Clamp the stored fields to 0..1.
                nextMoisture[k] = (float) Periodic.unit(m);
                instability[k] = (float) Periodic.unit(s);
                nextCloud[k] = (float) Periodic.unit(c);
            }
        }
        // Swaps the buffers in only after the whole pass, for the same reason the backtrace reads
        // from the old arrays.
        System.arraycopy(nextMoisture, 0, moisture, 0, moisture.length);
        System.arraycopy(nextCloud, 0, cloud, 0, cloud.length);
    }

    /**
     * Updates each cell from the ground under it: cells that aren't forced take
     * their peak from moisture and slope and age faster once past 70% of their
     * life; every cell's rain draws down the moisture of its texel.
     */
    private void feedCells() {
        double area = climate.texelArea();
        for (Cell cell : state.cells) {
            int k = climate.texelAt(cell.x, cell.z);
            double slope = climate.sample(climate.windward, cell.x, cell.z);
            double wet = climate.sample(moisture, cell.x, cell.z);
            if (!cell.forced) {
                cell.peak = (float) TerrainWeather.peak(cell.peakBorn, wet, slope);
                // Past 70% of its life, an unforced cell's age gets extra ticks, so it dies sooner
                // on dry or sloped ground.
                if (cell.progress() >= 0.7) cell.age += TerrainWeather.decayTicks(wet, slope);
            }
            // The footprint is the cell's ellipse area in texels. The rain loss draws down only
            // the texel under the centre, and it is floored at zero.
            double footprint = Math.PI * cell.radius * cell.radius * cell.aspect / area;
            moisture[k] = (float) Math.max(0, moisture[k]
                    - TerrainWeather.rainLoss(cell.intensity(), footprint, slope));
        }
    }

    /* ---------- climate ---------- */

    /**
     * Fills this step's seasonal anomalies and convection per texel. Without an
     * active season the anomalies are zero and convection is the belt base.
     */
    private void refreshSeason() {
        boolean active = season.active();
        Orbit orbit = season.orbit();
        double day = active ? season.dayOfYear() : 0;
        for (int j = 0; j < climate.nz; j++) {
            double cz = climate.centerZ(j);
            double latitude = Seasons.latitude(cz, state.depth);
            double base = state.winds.convection(cz);
            for (int i = 0; i < climate.nx; i++) {
                int k = j * climate.nx + i;
                if (!active) {
                    seasonAir[k] = 0;
                    seasonSea[k] = 0;
                    convection[k] = base;
                } else {
                    // The air anomaly weighs in the land share; the sea anomaly is pure sea.
                    double land = 1 - climate.seaShare[k];
                    seasonAir[k] = (float) orbit.seasonalAnomalyC(latitude, day, land);
                    seasonSea[k] = (float) orbit.seasonalAnomalyC(latitude, day, 0);
                    convection[k] = state.winds.convection(cz,
                            season.beltShiftDeg(land));
                }
            }
        }
    }

    /**
     * Rolls every texel straight to its targets — used at generation, on a
     * restore mismatch and after a long skip.
     */
    private void resetGrid(LocalHours hours) {
        refreshSeason();
        for (int j = 0; j < climate.nz; j++) {
            for (int i = 0; i < climate.nx; i++) {
                int k = j * climate.nx + i;
                double m = climate.moistureTarget(k);
                double s = Periodic.unit(climate.instabilityTarget(k,
                                hours.hour(climate.centerX(i), state.clock), seasonAir[k], seasonSea[k])
                        * convection[k]);
                moisture[k] = (float) m;
                instability[k] = (float) s;
                cloud[k] = (float) TerrainWeather.cloudTarget(
                        1.2 * m * s + 0.35 * Math.max(0, m - 0.6), m, climate.windward[k]);
            }
        }
    }

    /**
     * Scrubs a restored grid: non-finite values are replaced with defaults and
     * everything is clamped to 0..1.
     */
    private void clampGrid() {
        for (int k = 0; k < moisture.length; k++) {
            // Non-finite restored values fall back to 0.5 for moisture and 0 for instability and
            // cloud.
            moisture[k] = (float) Periodic.unit(Float.isFinite(moisture[k]) ? moisture[k] : 0.5);
            instability[k] = (float) Periodic.unit(Float.isFinite(instability[k]) ? instability[k] : 0);
            cloud[k] = (float) Periodic.unit(Float.isFinite(cloud[k]) ? cloud[k] : 0);
        }
    }

    /**
     * Weather-born cells: showers and thunderstorms over unstable, moist texels,
     * snow bands in cold, moist texels near strong lows, squalls in the warm
     * sector of strong lows, and daughter thunderstorms beside maturing parents.
     * Stops at {@link #MAX_CELLS}.
     */
    private void spawn(double frequency, LocalHours hours, double spin) {
        if (frequency <= 0) return;
        // Each step seeds its spawn stream from the seed and the step count. Replaying from the
        // same snapshot therefore spawns the same cells.
        Seeded.Stream r = new Seeded.Stream(Seeded.hash(seed, 900, steps));
        double boost = spin > 0 ? spin : 1;
        int nx = climate.nx;
        int nz = climate.nz;
        for (int j = 0; j < nz; j++) {
            for (int i = 0; i < nx; i++) {
                if (state.cells.size() >= MAX_CELLS) return;
                // The roll is drawn for every texel, even those skipped by the q test below. That
                // keeps the stream position, and therefore every later draw, fixed by texel index
                // alone.
                int k = j * nx + i;
                double roll = r.next();
                double q = instability[k] * moisture[k];
                // Spawns only where instability times moisture reaches 0.18. The chance then rises
                // to full scale at q of 0.68, with an exponent of 1.5.
                if (q < 0.18) continue;
                double cx = climate.centerX(i);
                double cz = climate.centerZ(j);
                double chance = CONVECTIVE_RATE * frequency * boost * waveBoost(cx, cz)
                        * Math.pow(Math.min(1, (q - 0.18) / 0.5), 1.5);
                if (roll >= chance) continue;
                double px = cx + (r.next() - 0.5) * climate.cellX;
                double pz = cz + (r.next() - 0.5) * climate.cellZ;
                if (state.held(px, pz)) continue;
                double s = instability[k];
                boolean warm = climate.sea[k]
                        ? climate.seaC[k] + seasonSea[k] > 18F : climate.airC[k] + seasonAir[k] > 8F;
                // Weak or cool instability makes showers instead of thunderstorms.
                double thunder = Periodic.unit((s - 0.35) / 0.4) * (warm ? 1 : 0.3);
                Cell cell = make(thunder < 0.3 ? CellKind.SHOWER : CellKind.THUNDERSTORM, px, pz, r);
                if (cell.kind == CellKind.THUNDERSTORM) {
                    // Keeps the thunder value within 0.5 and the smaller of the rolled value and
                    // the instability-based value.
                    cell.thunder = (float) Math.max(0.5,
                            Math.min(cell.thunder, 0.4 + thunder * 0.6));
                }
                born(cell, spin > 0, r);
            }
        }

        // Snow bands in cold, moist texels near strong lows.
        for (int j = 0; j < nz; j++) {
            for (int i = 0; i < nx; i++) {
                if (state.cells.size() >= MAX_CELLS) return;
                int k = j * nx + i;
                if (climate.airC[k] + seasonAir[k] >= -1F || moisture[k] <= 0.35) continue;
                // Texels that fail the cold-and-moist test draw nothing. So the snow pass's stream
                // use depends on the current grid.
                double roll = r.next();
                double cx = climate.centerX(i);
                double cz = climate.centerZ(j);
                double gale = Periodic.unit((lowWind(cx, cz) - 0.35) / 0.4);
                if (gale <= 0 || roll >= SNOW_RATE * frequency * boost * gale * moisture[k]) continue;
                double px = cx + (r.next() - 0.5) * climate.cellX;
                double pz = cz + (r.next() - 0.5) * climate.cellZ;
                if (state.held(px, pz)) continue;
                born(make(CellKind.SNOW_BAND, px, pz, r), spin > 0, r);
            }
        }

        // Squalls on the equatorward side of strong lows, in warm, moist air,
        // oriented along their offset from the centre and moving with the system.
        for (WeatherSystem s : state.systems) {
            if (state.cells.size() >= MAX_CELLS) return;
            if (s.kind() != com.melnevex.environment.weather.model.SystemKind.LOW) continue;
            double strength = s.strength(state.clock);
            // Drawn before the strength test for the same reason: each low uses up one draw
            // whether or not it qualifies.
            double roll = r.next();
            if (strength < 0.4) continue;
            s.heading(heading);
            s.equatorward(state.winds.belts(), heading, equator);
            // Offsets mostly equatorward with a slight tilt against the heading. The coefficients
            // form a unit vector, since 0.08 squared plus 0.9968 squared is about 1.
            double ux = -0.08 * heading[0] + 0.9968 * equator[0];
            double uz = -0.08 * heading[1] + 0.9968 * equator[1];
            double t = r.range(0.15, 1.0) * s.radius();
            double px = s.x(state.drift, state.width) + ux * t;
            double pz = s.z(state.clock, state.drift, state.depth) + uz * t;
            int k = climate.texelAt(px, pz);
            double warmSector = Periodic.unit((climate.airC[k] + seasonAir[k] - 6F) / 14.0)
                    * moisture[k];
            if (roll >= SQUALL_RATE * frequency * boost * strength * s.frontal() * warmSector
                    || state.held(px, pz)) continue;
            Cell cell = make(CellKind.SQUALL, px, pz, r);
            cell.angle = (float) Math.atan2(uz, ux);
            cell.vx = (float) s.vx();
            cell.vz = (float) s.vz();
            born(cell, spin > 0, r);
        }

        // Daughter cells: a thunderstorm crossing 40% of its life may spawn one nearby.
        int n = state.cells.size();
        for (int c = 0; c < n; c++) {
            if (state.cells.size() >= MAX_CELLS) return;
            Cell parent = state.cells.get(c);
            if (parent.kind != CellKind.THUNDERSTORM || parent.forced) continue;
            // This is the progress one step ago. advect adds STEP to age before spawn runs, so
            // this is where the cell stood before this step's ageing.
            double before = (parent.age - STEP) / (double) parent.life;
            double now = parent.progress();
            // Fires only on the step in which progress crosses 0.4. That means before was still
            // under 0.4 and now is at or past it. The negated comparisons also let a NaN progress
            // through, so a parent is never skipped just because its life is zero.
            if (!(before >= 0.4) && !(now < 0.4)) {
                double roll = r.next();
                int k = climate.texelAt(parent.x, parent.z);
                if (roll >= DAUGHTER_CHANCE || instability[k] * moisture[k] < 0.3) continue;
                double dir = Math.atan2(parent.vz, parent.vx) + r.range(-0.7, 0.7);
                double d = parent.radius * r.range(0.8, 1.3);
                double px = parent.x + Math.cos(dir) * d;
                double pz = parent.z + Math.sin(dir) * d;
                if (state.held(px, pz)) continue;
                // Daughters are never spun-up, even during spin-up steps, so they start at age
                // zero.
                born(make(CellKind.THUNDERSTORM, px, pz, r), false, r);
            }
        }
    }

    private double waveBoost(double x, double z) {
        double boost = 1;
        for (WeatherSystem s : state.systems) {
            if (s.kind() != com.melnevex.environment.weather.model.SystemKind.WAVE) continue;
            double strength = s.strength(state.clock);
            if (strength <= 0) continue;
            s.heading(heading);
            double r = s.radius();
            // The boost is centred behind the wave, narrow in x and wide in z.
            double cx = s.x(state.drift, state.width) - heading[0] * 0.4 * r;
            double cz = s.z(state.clock, state.drift, state.depth) - heading[1] * 0.4 * r;
            double dx = Periodic.delta(x - cx, state.width);
            double dz = Periodic.delta(z - cz, state.depth);
            // Each active wave adds up to 2 × frontal × strength, on a Gaussian whose widths are
            // half the radius in x and 1.5 radii in z.
            boost += 2F * s.frontal() * strength
                    * Math.exp(-(dx / (0.5 * r) * (dx / (0.5 * r)) + dz / (1.5 * r) * (dz / (1.5 * r))));
        }
        return boost;
    }

    /**
     * Wind factor of nearby lows, in 0..1: zero at the centre, peaking inside the
     * radius and ignored beyond 2.5 radii.
     */
    private double lowWind(double x, double z) {
        double wind = 0;
        for (WeatherSystem s : state.systems) {
            if (s.kind() != com.melnevex.environment.weather.model.SystemKind.LOW) continue;
            double strength = s.strength(state.clock);
            if (strength <= 0) continue;
            double r = s.radius();
            double dx = Periodic.delta(x - s.x(state.drift, state.width), state.width);
            double dz = Periodic.delta(z - s.z(state.clock, state.drift, state.depth),
                    state.depth);
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > 2.5 * r) continue;
            // The factor is zero at the centre, peaks inside the radius as (d/r)·exp(-(d/r)²) and
            // is scaled by depth over 0.04. The maximum over all lows is clamped to 1.
            wind = Math.max(wind, Math.abs(s.depth()) * strength / 0.04 * 2.33
                    * (d / r) * Math.exp(-(d * d) / (r * r)));
        }
        return Math.min(1, wind);
    }

    /** Adds a cell; spun-up cells start at a random age up to 80% of their life. */
    private void born(Cell cell, boolean spun, Seeded.Stream r) {
        // Spun-up cells start partway through their life, so the spin-up leaves mixed ages rather
        // than a wave of newborn cells.
        if (spun) cell.age = (int) (cell.life * r.range(0.0, 0.8));
        state.cells.add(cell);
        changedAt(cell);
    }

    private Cell make(CellKind kind, double x, double z, Seeded.Stream r) {
        Cell cell = new Cell(nextId++, kind, (int) r.nextLong());
        cell.x = Periodic.wrap(x, state.width);
        cell.z = Periodic.wrap(z, state.depth);
        steer(cell.x, cell.z, tmp);
        cell.vx = (float) tmp[0];
        cell.vz = (float) tmp[1];
        // Every kind faces its initial steering direction. Squalls overwrite this at spawn.
        cell.angle = (float) Math.atan2(tmp[1], tmp[0]);
        switch (kind) {
            case THUNDERSTORM -> set(cell, r.range(45, 75), r.range(1.0, 1.4),
                    r.range(0.75, 1.0), r.range(0.5, 0.95), r.range(0.35, 0.6), r.range(4800, 9600));
            case SHOWER -> set(cell, r.range(18, 36), r.range(1.0, 1.3),
                    r.range(0.45, 0.7), 0.0, r.range(0.20, 0.35), r.range(2400, 4800));
            case SQUALL -> set(cell, r.range(25, 40), r.range(2.5, 3.5),
                    r.range(0.85, 1.0), r.range(0.55, 0.9), r.range(0.6, 0.8), r.range(3000, 6000));
            case SNOW_BAND -> set(cell, r.range(30, 60), r.range(3.0, 5.0),
                    r.range(0.55, 0.8), 0, r.range(0.70, 0.90), r.range(6000, 18000));
            case RAIN_BAND -> set(cell, r.range(100, 140), r.range(1.6, 2.2),
                    r.range(0.6, 0.7), 0, r.range(0.25, 0.35), r.range(9000, 15000));
        }
        return cell;
    }

    private static void set(Cell cell, double radius, double aspect, double peak, double thunder,
                            double wind, double life) {
        cell.radius = (float) radius;
        cell.aspect = (float) aspect;
        cell.peak = cell.peakBorn = (float) peak;
        cell.thunder = (float) thunder;
        cell.wind = (float) wind;
        cell.life = (int) life;
    }

    /* ---------- commands ---------- */

    /**
     * Places a forced cell at a position. When the cap is reached the weakest
     * unforced cell (or else the first cell) makes room. A NaN intensity keeps the
     * kind's default peak; otherwise it sets the peak, clamped to 0..1. A positive
     * {@code life} overrides the rolled life; {@code mature} starts the cell 30% of
     * the way through a correspondingly lengthened life.
     */
    public Cell spawn(CellKind kind, double x, double z, double intensity, int life, boolean mature) {
        if (state.cells.size() >= MAX_CELLS) {
            Cell weakest = null;
            for (Cell c : state.cells) {
                if (c.forced) continue;
                if (weakest == null || c.intensity() < weakest.intensity()) weakest = c;
            }
            // When every cell is forced there is no weakest unforced one, so the oldest entry in
            // the list makes room instead.
            Cell gone = weakest != null ? weakest : state.cells.getFirst();
            state.cells.remove(gone);
            changedAt(gone);
        }
        // Forced spawns seed from nextId as well as the step count. Several commands within one
        // step therefore get distinct streams, and none of them touches the step's spawn stream.
        Seeded.Stream r = new Seeded.Stream(Seeded.hash(seed, 1000 + nextId, steps));
        Cell cell = make(kind, x, z, r);
        // Forced cells skip the terrain-driven peak and decay in feedCells, and they never bear
        // daughter cells.
        cell.forced = true;
        if (!Double.isNaN(intensity)) cell.peak = cell.peakBorn = (float) Periodic.unit(intensity);
        if (life > 0) cell.life = life;
        if (mature) {
            // Ages the cell to 30% of a life lengthened so the time still left equals the original
            // life. For a life of 7000, grown is 3000, age is 3000 and the new life is 10000,
            // leaving 7000 ticks.
            int grown = (int) Math.ceil(cell.life * 0.3 / 0.7);
            cell.age = grown;
            cell.life += grown;
        }
        state.cells.add(cell);
        changedAt(cell);
        state.reindex(INDEX_MARGIN);
        return cell;
    }

    /**
     * Removes cells within a radius, or all of them when the radius is
     * non-positive. Returns how many were removed.
     */
    public int dissolve(double x, double z, double radius) {
        int before = state.cells.size();
        state.cells.removeIf(cell -> {
            // A non-positive radius removes every cell.
            if (radius > 0 && Periodic.distance(x, z, cell.x, cell.z, state.width, state.depth)
                    > radius) {
                return false;
            }
            changedAt(cell);
            return true;
        });
        int gone = before - state.cells.size();
        if (gone > 0) state.reindex(INDEX_MARGIN);
        return gone;
    }

    /**
     * Holds a region for {@code ticks} ticks; no cells spawn inside it. A new
     * hold, or one extended while it had at most {@link #QUIET_EXTENSION} ticks
     * left, marks everything changed.
     */
    public void hold(double x, double z, double radius, int ticks) {
        if (ticks <= 0) return;
        long was = state.addHold(new WeatherState.Hold(
                Periodic.wrap(x, state.width), Periodic.wrap(z, state.depth),
                radius, state.clock + ticks));
        if (was == Long.MAX_VALUE) return;
        // addHold's return value decides the rest. MAX_VALUE means nothing changed, so return.
        // MIN_VALUE means a new hold. Any other value is the old expiry, so an extension counts
        // only when it revives a hold that was nearly over.
        if (was == Long.MIN_VALUE || was - state.clock <= QUIET_EXTENSION) {
            changedEverywhere = true;
        }
    }

    /* ---------- snapshot ---------- */

    /** The persisted state: clock, grid arrays, cells and holds. */
    public record Snapshot(long clock, double drift, long steps, int nextId,
                           float[] moisture, float[] instability, float[] cloud,
                           List<CellData> cells, List<WeatherState.Hold> holds) {
    }

    public Snapshot snapshot() {
        List<CellData> cells = new ArrayList<>(state.cells.size());
        for (Cell cell : state.cells) cells.add(CellData.of(cell));
        // The grid arrays and the hold list are copied. The cells are carried as CellData values.
        return new Snapshot(state.clock, state.drift, steps, nextId,
                moisture.clone(), instability.clone(), cloud.clone(), cells, List.copyOf(state.holds));
    }
}
