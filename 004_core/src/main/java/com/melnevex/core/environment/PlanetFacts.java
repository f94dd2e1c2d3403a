package com.melnevex.core.environment;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * What one planet knows about its physics, column by column.
 *
 * <p>An installed table is asked first; when it has nothing for a column, {@link #DEFAULT}
 * answers.
 */
public interface PlanetFacts {

    /** One column's physics. */
    interface Column {

        /** The sea level y, 63 by default. */
        default int seaLevel() {
            // This literal matches Physics.SEA_LEVEL_Y; the two are not linked.
            return 63;
        }

        /** The y of the ground in this column. */
        int groundY();

        /** The y of the water's surface in this column. */
        int waterLevel();

        /** Air temperature at a y. */
        double airTemperatureC(int y);

        /** Water temperature at a y under a surface at {@code waterLevel}, in sea or fresh water. */
        double waterTemperatureC(int y, int waterLevel, boolean sea);

        /** Rock temperature at a y. */
        double rockTemperatureC(int y);

        /** Whether the water at a y is salt. */
        boolean salt(int y);
    }

    PlanetFacts DEFAULT = new DefaultPlanetFacts();

    /** This column's physics, or {@code null} when the table has nothing for it. */
    @Nullable Column column(Level level, int x, int z);

    /** The table that has been installed, if any. */
    static Optional<PlanetFacts> installed() {
        return Optional.ofNullable(Holder.INSTALLED.get());
    }

    /** The column's facts — the installed table's if it has any for it, else {@link #DEFAULT}'s. */
    static Column of(Level level, int x, int z) {
        PlanetFacts facts = Holder.INSTALLED.get();
        // Before any install the reference is null, and every column goes to DEFAULT.
        Column column = facts == null ? null : facts.column(level, x, z);
        // A null from the installed table falls through to DEFAULT, so it only needs to cover the
        // columns it knows.
        return column != null ? column : DEFAULT.column(level, x, z);
    }

    /** Installs the table, replacing any installed before. */
    static void install(PlanetFacts facts) {
        // Passing null uninstalls the table.
        Holder.INSTALLED.set(facts);
    }

    /** Holds the installed table. */
    final class Holder {
        private static final AtomicReference<PlanetFacts> INSTALLED = new AtomicReference<>();

        private Holder() {}
    }
}
