/*
 * Maps a column x and weather clock to an hour; fixed ignores both and returns one constant.
 */
package com.melnevex.environment.weather.model;

/** The hour of day (0..24) the weather sees at a column x and weather clock. */
@FunctionalInterface
public interface LocalHours {
    double hour(double x, long clock);

    /** The same hour everywhere and always. */
    static LocalHours fixed(double hour) {
        return (x, clock) -> hour;
    }
}
