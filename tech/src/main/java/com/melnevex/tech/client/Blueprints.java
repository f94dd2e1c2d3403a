/*
 * Builds translatable chat components from lang keys under one shared prefix, for blueprint spec
 * labels, machine notes and numbered setup steps, and reads which setup steps a bit mask marks as
 * done.
 */
package com.melnevex.tech.client;

import net.minecraft.network.chat.Component;

/**
 * The shared wording of machine blueprint panels: spec labels, the machine's note and its setup
 * steps, all from the {@code blueprint.melnevex_tech} lang keys.
 */
public final class Blueprints {

    private static final String PREFIX = "blueprint.melnevex_tech.";

    private Blueprints() {
    }

    /** A spec label, e.g. {@code label("draw")}. */
    public static Component label(String key) {
        return Component.translatable(PREFIX + "label." + key);
    }

    /** A machine's one-line note. */
    public static Component note(String machine) {
        return Component.translatable(PREFIX + "note." + machine);
    }

    /** Setup step {@code n} (from 1) of a machine. */
    public static Component step(String machine, int n) {
        // The key nests the machine name and then the step number, so step("press", 2) asks for
        // blueprint.melnevex_tech.step.press.2.
        return Component.translatable(PREFIX + "step." + machine + "." + n);
    }

    /** Whether step {@code index} (from 0) is done in a setup bit mask. */
    public static boolean done(int bits, int index) {
        // Shifts before masking, since >> binds tighter than &. With bits 0b101, index 2 gives 1
        // (done) and index 1 gives 0. Java uses only the low five bits of an int shift count, so
        // index 32 reads bit 0 again.
        return (bits >> index & 1) != 0;
    }
}
