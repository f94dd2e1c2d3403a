package com.melnevex.tech.tier;

import com.melnevex.core.tier.Tier;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.item.Item;

/**
 * The parts an age appears on a machine as — the load-bearing piece of each
 * family.
 *
 * <p>The list is the single truth: which families wear which parts, and which
 * ages a part exists at. A part is forged at those ages and no others; {@link
 * #at(Tier)} resolves to the newest one at or below a machine's own age.
 * Families outside the map take no part.
 */
public enum SignaturePart {
    /** Worn by the balance head, the compressor and the zip anchor. */
    MOTOR(Tier.T1, Tier.T4, Tier.T8),
    /** Worn by the electric furnace. */
    HEATING_COIL(Tier.T1, Tier.T6),
    /** Worn by the crusher and the hammer mill. */
    ROLLERS(Tier.T1, Tier.T4, Tier.T8),
    /** Worn by the air cooler, the bellows pump, the mine fan and the ore washer. */
    IMPELLER(Tier.T2, Tier.T4, Tier.T7),
    /** Worn by the air separator, the gas blender, the geothermal exchanger and the leach. */
    VALVE(Tier.T2, Tier.T6),
    /**
     * Worn by no family in the map, so forFamily never returns this part; its steps are still
     * registered as items.
     */
    CONTACTS(Tier.T1, Tier.T3),
    BATTERY_CELL(Tier.T3, Tier.T6);

    /** Machine family -> its age-tagged part; families not listed take none. */
    private static final Map<String, SignaturePart> FAMILIES = Map.ofEntries(
            Map.entry("air_cooler", IMPELLER),
            Map.entry("air_separator", VALVE),
            Map.entry("balance_head", MOTOR),
            Map.entry("bellows_pump", IMPELLER),
            Map.entry("compressor", MOTOR),
            Map.entry("crusher", ROLLERS),
            Map.entry("electric_furnace", HEATING_COIL),
            Map.entry("gas_blender", VALVE),
            Map.entry("geothermal_exchanger", VALVE),
            Map.entry("hammer_mill", ROLLERS),
            Map.entry("leach", VALVE),
            Map.entry("mine_fan", IMPELLER),
            Map.entry("ore_washer", IMPELLER),
            Map.entry("zip_anchor", MOTOR));

    /** The ages this part exists at, ascending; also this part's items' path suffixes. */
    private final List<Tier> steps;

    /**
     * Steps must be given ascending: stepFor keeps the last one not above the tier, so an
     * out-of-order list would resolve to the wrong step.
     */
    SignaturePart(Tier... steps) {
        this.steps = List.of(steps);
    }

    /** The lowercase id — the part's prefix in its item paths. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The ages this part exists at, ascending. */
    public List<Tier> steps() {
        return steps;
    }

    /** The item path of this part at one of its steps. */
    public String path(Tier step) {
        // The suffix is the tier's number, not the enum name, so MOTOR at T4 becomes "motor_4";
        // TierContent registers items under exactly this path.
        return id() + "_" + step.number();
    }

    /** The newest step this part has at or below {@code tier}; empty when below the first. */
    public Optional<Tier> stepFor(Tier tier) {
        // With steps T1, T4, T8 and a T5 machine, T1 and T4 both pass and T4 is kept; with a
        // T0-like tier below the first step nothing passes and the result is empty.
        Tier best = null;
        for (Tier step : steps) {
            if (!step.isAbove(tier)) {
                best = step;
            }
        }
        return Optional.ofNullable(best);
    }

    /** The registered item for the step a machine's own age calls for. */
    public Optional<Item> at(Tier tier) {
        // Empty both when the tier is below the first step and when that step is above the highest
        // available tier, since no item is then registered for it.
        return stepFor(tier).flatMap(step -> TierContent.part(this, step)).map(holder -> (Item) holder.get());
    }

    /** The part a machine family wears, empty for the families that have none. */
    public static Optional<SignaturePart> forFamily(String familyPath) {
        // An unknown or null-free but unlisted family path gives empty rather than failing.
        return Optional.ofNullable(FAMILIES.get(familyPath));
    }
}
