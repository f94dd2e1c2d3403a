// Stand-in for Minecraft's net.minecraft.util.ProblemReporter
package net.minecraft.util;

import java.util.function.Supplier;

/** Collects problems met while reading or writing saved data. */
public interface ProblemReporter {
    /** Drops every problem. */
    ProblemReporter DISCARDING = problem -> { };

    void report(Supplier<String> problem);
}
