/*
 * Maps a research id to the text files it unlocks. A fixed switch covers the four ids that
 * Research lists, and each case fills an insertion-ordered map of file name to text. Callers get a
 * fresh map on every call and may change it.
 */
package com.melnevex.tech.research;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The files a finished research hands out, for a program to write to a disk:
 * short Volt programs and notes about what the research unlocked.
 */
public final class ResearchBundles {
    private ResearchBundles() {
    }

    /** {@code name -> text}; empty for a research without a bundle. */
    public static Map<String, Object> files(String id) {
        // LinkedHashMap keeps the files in the order they are put, so README.txt comes first.
        Map<String, Object> out = new LinkedHashMap<>();
        // Switching on a String throws NullPointerException for a null id; an unknown id reaches
        // default and returns the empty map.
        switch (id) {
            case "digital_logic" -> {
                // Text blocks drop their common indentation and end with a newline, so each file
                // ends with one.
                out.put("README.txt", """
                        Digital logic
                        =============
                        You can now etch microcontrollers at the small electronics lab.
                        Burn a program onto one at a terminal, then seat it in an
                        electronics frame. The frame runs each chip once a tick;
                        what a program keeps in mem lasts between ticks.
                        """);
                out.put("not.volt", """
                        // An inverter: output 1 is high when input 1 is low.
                        output(1, not input(1))
                        """);
                // The reset line runs after the set line, so with both inputs high the latch ends
                // up off.
                out.put("latch.volt", """
                        // A set/reset latch: input 1 sets, input 2 resets.
                        // The program starts over each tick; mem keeps values between ticks.
                        if input(1) { mem.state = true }
                        if input(2) { mem.state = false }
                        output(1, mem.state == true)
                        """);
            }
            case "microcontroller_1k" -> out.put("README.txt", """
                    Bigger chips
                    ============
                    The 1 KiB microcontroller can now be etched. Longer programs fit,
                    and chips in a frame pass their rails along, one to the next.
                    """);
            case "automation" -> {
                out.put("README.txt", """
                        Automation
                        ==========
                        The 4 KiB microcontroller can now be etched. A chip in a frame can
                        list the devices touching the frame with devices() and run their
                        operations with call(id, op, ...).
                        """);
                // mem.ticks counts up from 1 each tick. floor(mem.ticks / 20) % 2 is 1 for counts
                // 20 to 39, 60 to 79 and so on, giving twenty ticks on and twenty off.
                out.put("blink.volt", """
                        // Toggles output 1 every twenty ticks.
                        mem.ticks = (mem.ticks or 0) + 1
                        output(1, floor(mem.ticks / 20) % 2 == 1)
                        """);
            }
            case "networking" -> out.put("README.txt", """
                    Networking
                    ==========
                    Network cards let computers reach each other over data cables,
                    routers and exchanges. Seat one in a terminal's NIC socket.
                    """);
            default -> {
            }
        }
        return out;
    }
}
