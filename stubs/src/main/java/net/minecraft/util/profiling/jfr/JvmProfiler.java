// Stand-in for Minecraft's net.minecraft.util.profiling.jfr.JvmProfiler
package net.minecraft.util.profiling.jfr;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/** Java Flight Recorder sessions of the game; the stand-in has no recorder. */
public interface JvmProfiler {
    /**
     * In this stub start always returns false, stop null, and isRunning and isAvailable false,
     * unlike Minecraft, which records through Java Flight Recorder when the JVM offers it.
     */
    JvmProfiler INSTANCE = new JvmProfiler() {
        @Override
        public boolean start(Environment environment) {
            return false;
        }

        @Override
        public @Nullable Path stop() {
            return null;
        }

        @Override
        public boolean isRunning() {
            return false;
        }

        @Override
        public boolean isAvailable() {
            return false;
        }
    };

    boolean start(Environment environment);

    /** Ends the recording and gives the file it was saved to. */
    @Nullable Path stop();

    boolean isRunning();

    boolean isAvailable();
}
