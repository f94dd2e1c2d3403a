/*
 * Holds one choice of display unit for each of six quantities as an immutable record of small
 * enums, each of which flags its joke options through Choice.silly(). Three presets give metric,
 * imperial and joke picks, and the with overloads each return a copy with one component swapped,
 * so a custom set is built by chaining them from a preset. UnitText does no rewriting at all when
 * metric() is true.
 */
package com.melnevex.core.units;

public record UnitSet(Temperature temperature, Length length, Speed speed, Pressure pressure,
        Mass mass, Volume volume) {

    /**
     * silly() is true only for the joke units; each enum decides it by checking its own constants.
     */
    public interface Choice {
        boolean silly();
    }

    public enum Temperature implements Choice {
        CELSIUS, FAHRENHEIT, KELVIN, GAS_MARK;
        public boolean silly() { return this == GAS_MARK; }
    }

    public enum Length implements Choice {
        METRES, FEET, BANANAS, PARSECS;
        public boolean silly() { return this == BANANAS || this == PARSECS; }
    }

    public enum Speed implements Choice {
        /**
         * AS_WRITTEN, here and in Pressure, gets no conversion rule in UnitText, so the text keeps
         * whatever metric unit it already used.
         */
        AS_WRITTEN, KILOMETRES_PER_HOUR, MILES_PER_HOUR, PERCENT_OF_LIGHT, FURLONGS_PER_FORTNIGHT;
        public boolean silly() { return this == PERCENT_OF_LIGHT || this == FURLONGS_PER_FORTNIGHT; }
    }

    public enum Pressure implements Choice {
        AS_WRITTEN, PSI, BAR, ELEPHANTS;
        public boolean silly() { return this == ELEPHANTS; }
    }

    public enum Mass implements Choice {
        KILOGRAMS, POUNDS, GOATS;
        public boolean silly() { return this == GOATS; }
    }

    public enum Volume implements Choice {
        LITRES, US_GALLONS, HOGSHEADS;
        public boolean silly() { return this == HOGSHEADS; }
    }

    /**
     * METRIC leaves speed and pressure AS_WRITTEN, so a set picking KILOMETRES_PER_HOUR or BAR is
     * not metric() even though both are metric units.
     */
    public static final UnitSet METRIC = new UnitSet(Temperature.CELSIUS, Length.METRES,
            Speed.AS_WRITTEN, Pressure.AS_WRITTEN, Mass.KILOGRAMS, Volume.LITRES);
    public static final UnitSet IMPERIAL = new UnitSet(Temperature.FAHRENHEIT, Length.FEET,
            Speed.MILES_PER_HOUR, Pressure.PSI, Mass.POUNDS, Volume.US_GALLONS);
    public static final UnitSet ABSURD = new UnitSet(Temperature.GAS_MARK, Length.PARSECS,
            Speed.PERCENT_OF_LIGHT, Pressure.ELEPHANTS, Mass.GOATS, Volume.HOGSHEADS);

    /**
     * Record equality compares all six components, so changing any one of them away from METRIC
     * makes this false.
     */
    public boolean metric() {
        return equals(METRIC);
    }

    public UnitSet with(Temperature t) { return new UnitSet(t, length, speed, pressure, mass, volume); }
    public UnitSet with(Length l) { return new UnitSet(temperature, l, speed, pressure, mass, volume); }
    public UnitSet with(Speed s) { return new UnitSet(temperature, length, s, pressure, mass, volume); }
    public UnitSet with(Pressure p) { return new UnitSet(temperature, length, speed, p, mass, volume); }
    public UnitSet with(Mass m) { return new UnitSet(temperature, length, speed, pressure, m, volume); }
    public UnitSet with(Volume v) { return new UnitSet(temperature, length, speed, pressure, mass, v); }
}
