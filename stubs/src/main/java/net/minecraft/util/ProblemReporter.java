// Stand-in for Minecraft's net.minecraft.util.ProblemReporter
package net.minecraft.util;

import java.util.function.Supplier;

/** Collects problems met while reading or writing saved data. */
public interface ProblemReporter {
    /** Drops every problem. */
    ProblemReporter DISCARDING = problem -> { };

    void report(Supplier<String> problem);

    /** Names the part of the data a child reporter speaks for. */
    @FunctionalInterface
    interface PathElement {
        String get();
    }

    /** A reporter for a part of the data; its problems come here named by the part. */
    default ProblemReporter forChild(PathElement child) {
        return problem -> report(() -> child.get() + ": " + problem.get());
    }

    /** Gathers problems while open and logs them together when closed. */
    class ScopedCollector implements ProblemReporter, AutoCloseable {
        private final org.slf4j.Logger logger;
        private final java.util.List<String> problems = new java.util.ArrayList<>();

        public ScopedCollector(org.slf4j.Logger logger) {
            this.logger = logger;
        }

        @Override
        public void report(Supplier<String> problem) {
            problems.add(problem.get());
        }

        @Override
        public void close() {
            if (!problems.isEmpty()) logger.warn("Problems while saving or loading: {}", String.join("; ", problems));
            problems.clear();
        }
    }
}
