/*
 * Describes research topics as immutable records and holds the fixed list of them. The compact
 * constructor normalises values, the private factory turns minutes into matching points and
 * minimum ticks, and byId searches the list that ResearchLedger uses to look topics up by id.
 */
package com.melnevex.tech.research;

import com.melnevex.tech.computer.parts.PartsContent;
import com.melnevex.tech.electronics.ElectronicsContent;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;

import org.jspecify.annotations.Nullable;

/**
 * One research topic. A lab works on it while the owner has it active and
 * the sample item sits in the lab's sample slot; it finishes once
 * {@link #points()} of work are in and at least {@link #minTicks()} have
 * passed since it started. {@link #requires()} must all be finished first.
 */
public record Research(String id, String title, String about, List<String> requires,
                       Supplier<? extends Item> sample, int points, int minTicks) {

    /** Work a lab adds per tick without boosters (see ResearchLabBlockEntity). */
    public static final int BASE_POINTS_PER_TICK = 4;

    public Research {
        // Copies the prerequisite list so later changes to the caller's list cannot alter the
        // record; List.copyOf also rejects null entries.
        requires = List.copyOf(requires);
        // Points are at least 1, and the minimum time is never negative.
        points = Math.max(1, points);
        minTicks = Math.max(0, minTicks);
    }

    /** How long the research takes at the base rate, in ticks. */
    public int work() {
        // Uses ceiling division: 10 points at 4 per tick takes 3 ticks, unless minTicks is longer.
        return Math.max(minTicks, (points + BASE_POINTS_PER_TICK - 1) / BASE_POINTS_PER_TICK);
    }

    private static Research of(String id, String title, String about, List<String> requires,
                               Supplier<? extends Item> sample, double minutes) {
        // A minute is 1200 ticks, so 1 minute gives 1200 ticks, 4800 points and a 600-tick
        // minimum; work() then returns 1200 ticks.
        int ticks = (int) Math.round(minutes * 1200);
        // The base rate exactly covers the time; boosters only help reach the points sooner,
        // never past the minimum time.
        return new Research(id, title, about, requires, sample, ticks * BASE_POINTS_PER_TICK, ticks / 2);
    }

    private static List<Research> all;

    /** Every research, in the order programs list them. */
    public static List<Research> all() {
        // The list is built on the first call and reused after that; byId goes through here too.
        if (all == null) {
            all = List.of(
                    of("digital_logic", "Digital logic",
                            "Gates from transistors: unlocks etching microcontrollers.",
                            List.of(), ElectronicsContent.LOGIC_BOARD, 1),
                    of("microcontroller_1k", "Bigger chips",
                            "A denser etch: unlocks the 1 KiB microcontroller.",
                            List.of("digital_logic"), ElectronicsContent.MICROCONTROLLER_256B, 3),
                    of("automation", "Automation",
                            "Programs that run machines: unlocks the 4 KiB microcontroller.",
                            List.of("digital_logic"), ElectronicsContent.POWER_BOARD, 2),
                    of("networking", "Networking",
                            "Computers talking to computers: unlocks the network tools bundle.",
                            List.of("digital_logic"), PartsContent.NETWORK_CARD, 2));
        }
        return all;
    }

    public static @Nullable Research byId(@Nullable String id) {
        // A null or empty id, such as a ledger's empty active field, finds nothing.
        if (id == null || id.isEmpty()) return null;
        for (Research r : all()) if (r.id().equals(id)) return r;
        return null;
    }
}
