/*
 * Keeps the player's chosen units as one immutable set in a volatile field, plus a counter that
 * rises whenever that set changes. register attaches a client config spec and listens for its load
 * and reload events, each of which rebuilds the set from the six enum values. set writes the
 * values to the file only once the spec is loaded and then applies them, while preview only
 * applies them. apply swaps the field and bumps the counter only when the new set differs from the
 * current one.
 */
package com.melnevex.core.client.units;

import com.melnevex.core.units.UnitSet;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The player's unit preferences.
 *
 * <p>{@link #current()} is an immutable {@link UnitSet} behind a field; loading or reloading the
 * config ({@code ModConfigEvent.Loading}/{@code .Reloading}) only ever swaps the field.
 */
public final class UnitConfig {

    /**
     * Static fields initialise in textual order, so every defineEnum below runs on this builder
     * before SPEC is built from it.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    private static final ModConfigSpec.EnumValue<UnitSet.Temperature> TEMPERATURE = BUILDER
            .comment("Temperatures: CELSIUS, FAHRENHEIT, KELVIN, or GAS_MARK (the British oven dial).")
            .translation("melnevex_core.settings.units.temperature")
            .defineEnum("units.temperature", UnitSet.Temperature.CELSIUS);

    private static final ModConfigSpec.EnumValue<UnitSet.Length> LENGTH = BUILDER
            .comment("Distances, depths and heights: METRES (km, cm, mm), FEET (miles, inches), BANANAS"
                    + " or PARSECS. Blocks stay blocks.")
            .translation("melnevex_core.settings.units.length")
            .defineEnum("units.length", UnitSet.Length.METRES);

    private static final ModConfigSpec.EnumValue<UnitSet.Speed> SPEED = BUILDER
            .comment("Speeds: AS_WRITTEN (m/s), KILOMETRES_PER_HOUR, MILES_PER_HOUR, PERCENT_OF_LIGHT"
                    + " or FURLONGS_PER_FORTNIGHT.")
            .translation("melnevex_core.settings.units.speed")
            .defineEnum("units.speed", UnitSet.Speed.AS_WRITTEN);

    private static final ModConfigSpec.EnumValue<UnitSet.Pressure> PRESSURE = BUILDER
            .comment("Pressures: AS_WRITTEN (atm under water, kPa and hPa in air), PSI (inHg for weather),"
                    + " BAR, or ELEPHANTS (6-tonne elephants per square metre).")
            .translation("melnevex_core.settings.units.pressure")
            .defineEnum("units.pressure", UnitSet.Pressure.AS_WRITTEN);

    private static final ModConfigSpec.EnumValue<UnitSet.Mass> MASS = BUILDER
            .comment("Masses: KILOGRAMS, POUNDS or GOATS (60 kg each).")
            .translation("melnevex_core.settings.units.mass")
            .defineEnum("units.mass", UnitSet.Mass.KILOGRAMS);

    private static final ModConfigSpec.EnumValue<UnitSet.Volume> VOLUME = BUILDER
            .comment("Gas and water volumes: LITRES, US_GALLONS or HOGSHEADS. Fluids in machines stay in mB.")
            .translation("melnevex_core.settings.units.volume")
            .defineEnum("units.volume", UnitSet.Volume.LITRES);

    static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Metric until the first load event replaces it; volatile so a swap made on one thread is seen
     * by readers on others without locking.
     */
    private static volatile UnitSet current = UnitSet.METRIC;
    /**
     * Starts at 0 and is changed only by apply, one step per real change of units.
     */
    private static volatile int generation;

    private UnitConfig() {}

    public static void register(IEventBus bus, ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, SPEC, "melnevex_core-units.toml");
        bus.addListener(ModConfigEvent.Loading.class, e -> {
            // The identity check keeps events for any other config on the same bus from triggering
            // a reload.
            if (e.getConfig().getSpec() == SPEC) {
                reload();
            }
        });
        bus.addListener(ModConfigEvent.Reloading.class, e -> {
            if (e.getConfig().getSpec() == SPEC) {
                reload();
            }
        });
    }

    /** The units in force. Cheap to read, so read it when you draw, not once. */
    public static UnitSet current() {
        return current;
    }

    /** Bumped whenever the units change, for anything that caches converted text. */
    public static int generation() {
        return generation;
    }

    /** Take a new set of units: applied now and, once the config is loaded, written to the config file. */
    public static void set(UnitSet units) {
        // Before the spec is loaded the new units still take effect in memory but are not
        // persisted, and the later load event replaces them with what the file holds.
        if (SPEC.isLoaded()) {
            TEMPERATURE.set(units.temperature());
            LENGTH.set(units.length());
            SPEED.set(units.speed());
            PRESSURE.set(units.pressure());
            MASS.set(units.mass());
            VOLUME.set(units.volume());
            // Saved once, after all six values are set, so the file is written a single time.
            SPEC.save();
        }
        apply(units);
    }

    /**
     * Apply a set of units without writing them to the config file.
     */
    public static void preview(UnitSet units) {
        apply(units);
    }

    private static void reload() {
        // If reading the values throws IllegalStateException, metric is applied instead of leaving
        // the previous set in force.
        try {
            apply(new UnitSet(
                    TEMPERATURE.get(), LENGTH.get(), SPEED.get(),
                    PRESSURE.get(), MASS.get(), VOLUME.get()));
        } catch (IllegalStateException e) {
            apply(UnitSet.METRIC);
        }
    }

    private static void apply(UnitSet units) {
        // Skipping an equal set means a reload of an unchanged file leaves generation alone, so
        // cached converted text is not rebuilt for nothing.
        if (units.equals(current)) {
            return;
        }
        // The field is written before the volatile counter, so a reader that sees the new
        // generation also sees the new set.
        current = units;
        generation++;
    }
}
