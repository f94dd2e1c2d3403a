package com.melnevex.core.client.dev.probe;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonInfo;
import net.neoforged.fml.i18n.FMLTranslations;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.gui.LoadingErrorScreen;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

import org.slf4j.Logger;

/// Watchdog for unattended probe runs.
///
/// On every client tick `guard()` presses the launch-anyway button of a [LoadingErrorScreen],
/// and aborts the run when no world appears within [#WORLD_LIMIT_S] after loading.
/// A daemon thread polls [ProbeWatchState] every 5 s: it aborts a run that passes
/// [ProbeMode#LIMIT_SEC], and halts the JVM when the client stops ticking or does not quit
/// in time after a stop.
public final class ProbeWatchdog {

    private static final Logger LOGGER = LogUtils.getLogger();

    /// Seconds a world may take to appear once loading is over and no overlay is showing.
    static final long WORLD_LIMIT_S = 120;

    /// Seconds the client may go without ticking before the JVM is halted.
    static final long FROZEN_LIMIT_S = 120;

    /// Seconds the client has to quit after a finish or shutdown.
    static final long FINISH_QUIT_S = 60;

    /// Seconds the client has to quit after an abort.
    static final long ABORT_QUIT_S = 30;

    /**
     * System.nanoTime units per second; every limit in seconds is multiplied by this before it
     * reaches ProbeWatchState.
     */
    private static final long SECOND = 1_000_000_000L;

    /**
     * Copy-on-write so a hook can be registered from any thread while an abort iterates the list
     * on the render thread.
     */
    private static final List<Consumer<String>> ON_ABORT = new CopyOnWriteArrayList<>();

    /**
     * Volatile because the watchdog thread reads it; null until start() runs, so stop() and
     * stopping() treat null as "not armed".
     */
    private static volatile ProbeWatchState state;
    /**
     * The fields below are touched only from the tick handler and the render-thread half of
     * abort(), so they need no locking.
     */
    private static boolean continuedPastWarnings;
    private static boolean worldSeen;
    private static boolean aborting;
    private static long loadedAt;

    /// Arms the watchdog once. When a runner started this run, it also opts out of power
    /// throttling and writes `probe.pid` to the game directory.
    public static synchronized void start() {
        // A second call is a no-op; the state, listeners and watcher thread exist once per JVM.
        if (state != null) return;

        /// Backdates the start to the JVM's launch.
        final var jvmStartedAt = System.nanoTime()
                - ManagementFactory.getRuntimeMXBean().getUptime() * 1_000_000L;
        // The run limit is measured from JVM launch, not from this call, so time spent before the
        // mod loaded counts against it.
        state = new ProbeWatchState(jvmStartedAt, FROZEN_LIMIT_S * SECOND, ProbeMode.LIMIT_SEC * SECOND);

        var qos = "left alone (not a runner run)";
        if (ProbeMode.runnerStarted()) {
            qos = ProbeQos.optOut().detail();
            writeGameFile("probe.pid", "pid=" + ProcessHandle.current().pid() + "\nrun=" + ProbeMode.RUN_ID
                                       + "\nhidden=" + ProbeMode.HIDDEN + "\n");
        }
        LOGGER.info("PROBE start: {}, pid {}, power throttling {}",
                ProbeMode.describe(), ProcessHandle.current().pid(), qos);

        // Beats come from the pre-tick hook; if ticks stop, the watcher sees no beat and halts
        // after FROZEN_LIMIT_S.
        NeoForge.EVENT_BUS.addListener((final ClientTickEvent.Pre tick) -> guard());
        // A normal shutdown still arms the quit clock, so a client that hangs while closing is
        // halted after 60 s.
        NeoForge.EVENT_BUS.addListener((final GameShuttingDownEvent shutdown) -> stop(FINISH_QUIT_S, "shutting down"));

        final var watcher = new Thread(ProbeWatchdog::watch, "Hard Hoof probe watchdog");
        // Daemon so the watcher never keeps the JVM alive after the client exits.
        watcher.setDaemon(true);
        watcher.start();
    }

    /// Registers a hook that runs during an abort, before the client is stopped, with the reason.
    /// A hook that throws is logged and the others still run.
    public static void onAbort(final Consumer<String> hook) {
        ON_ABORT.add(hook);
    }

    /// Aborts the run: arms the force-quit clock, logs, dumps all threads, writes
    /// `probe-abort.txt`, runs the abort hooks and stops the client.
    ///
    /// Off the render thread the force-quit clock is armed at once and the rest is handed to
    /// the render thread. Only the first abort on the render thread does the work.
    @SuppressWarnings("LoggingSimilarMessage")
    public static void abort(final String tag, final String why) {
        final var game = Minecraft.getInstance();
        // A null instance means no client yet; the work then runs on the calling thread.
        if (game != null && !game.isSameThread()) {
            /// Arm the clock now; the deferred task may run late or never.
            stop(ABORT_QUIT_S, tag + " ABORT " + why);
            game.execute(() -> abort(tag, why));
            return;
        }
        // Repeat aborts on the render thread, including the deferred copy queued above, return
        // here; only the first dumps, writes and runs hooks.
        if (aborting) return;
        aborting = true;
        // Arming the 30 s clock first means a hook that hangs still ends in a halt.
        stop(ABORT_QUIT_S, tag + " ABORT " + why);
        LOGGER.error("{} ABORT {}", tag, why);

        dumpThreads(tag);

        /// Written before the hooks run and the client stops.
        writeGameFile("probe-abort.txt", tag + " ABORT " + why + "\n");

        for (final var hook : ON_ABORT) {
            try {
                hook.accept(why);
            } catch (final RuntimeException unisolated) {
                LOGGER.error("{} abort hook failed", tag, unisolated);
            }
        }
        if (game != null) game.stop();
    }

    /// {@code true}, after an [#abort], when more than {@code milliseconds} have passed since
    /// {@code nanos}.
    public static boolean passed(final String tag, final String what, final long nanos, final long milliseconds) {
        // Example: nanos taken 6 s ago with milliseconds 5000 gives 6e9 > 5e9, so the run aborts
        // with "passed 5 s"; exactly 5 s does not.
        if (System.nanoTime() - nanos <= milliseconds * 1_000_000L) return false;
        abort(tag, what + " passed " + milliseconds / 1000 + " s");
        return true;
    }

    /// The probe is done: the client has [#FINISH_QUIT_S] to quit.
    public static void finished() {
        stop(FINISH_QUIT_S, "finished");
    }

    /// {@code true} once a stop has been armed.
    public static boolean stopping() {
        final var s = state;
        return s != null && s.stopping();
    }

    /// Logs every live thread's stack.
    public static void dumpThreads(final String tag) {
        // The dump is one formatted string, logged at error level so it survives filtered logs.
        LOGGER.error(ProbeWatchState.threadDump(tag, Thread.getAllStackTraces()));
    }

    private static void stop(final long limitS, final String why) {
        final var s = state;
        // Before start() this does nothing, so finished() or abort() before arming sets no quit
        // clock.
        if (s != null) s.stop(System.nanoTime(), limitS * SECOND, why);
    }

    private static void guard() {
        final var now = System.nanoTime();
        // Assumes start() ran first; the listener is only registered there, so state is never null
        // here.
        state.beat(now);

        /// Nothing left to guard once a stop is armed.
        if (state.stopping()) return;

        final var game = Minecraft.getInstance();

        /// Mod-loading warnings wait for a click: press the continue-launch button once.
        if (!continuedPastWarnings && game.gui.screen() instanceof final LoadingErrorScreen screen) {
            // The label is compared as translated text, so the match follows the current language
            // file.
            final var proceed = FMLTranslations.parseMessage("fml.button.continue.launch");
            for (final var child : screen.children()) {
                if (child instanceof final Button button
                    && button.getMessage().getString().equals(proceed)) {
                    continuedPastWarnings = true;
                    LOGGER.info("PROBE continuing past the mod-loading warnings");
                    // Returning after the press leaves the screen change to settle before the
                    // world timer looks at the screen.
                    button.onPress(new MouseButtonInfo(0, 0));
                    return;
                }
            }
        }

        /// Once a world has been seen, the world timer stands down.
        if (worldSeen) return;

        // Both level and player are needed; a level without a player still counts as not in a
        // world.
        if (game.level != null && game.player != null) {
            worldSeen = true;
            LOGGER.info("PROBE world ready {} s into the run", state.seconds(now));
            return;
        }
        /// The world timer starts once no overlay and no loading-error screen is showing.
        if (game.gui.overlay() == null && !(game.gui.screen() instanceof LoadingErrorScreen)) {
            // Zero means unset; the timer starts once and is never reset, even if an overlay
            // returns later.
            if (loadedAt == 0) loadedAt = now;
            if (now - loadedAt > WORLD_LIMIT_S * SECOND) {
                abort("PROBE", "no world " + WORLD_LIMIT_S + " s after loading; the screen is "
                               + (game.gui.screen() == null
                               ? "none"
                               : game.gui.screen().getClass().getName()));
            }
            return;
        }
    }

    private static void watch() {
        while (true) {
            try {
                // Checks run at most every 5 s, so each limit may be overrun by up to that much.
                Thread.sleep(5_000);
            } catch (final InterruptedException shutdown) {
                // Interrupt ends the watcher silently, with no more checks.
                return;
            }
            // Reads the field once so the stop reason matches the state that was checked.
            final var s = state;
            switch (s.check(System.nanoTime())) {
                case ABORT_RUN_LIMIT -> abort("PROBE", "the run passed its limit of " + ProbeMode.LIMIT_SEC + " s");
                case HALT_FROZEN -> halt("the client has not ticked for " + FROZEN_LIMIT_S + " s");
                case HALT_NO_QUIT -> halt("the client did not quit after '" + s.stopReason() + "'");
                default -> {
                }
            }
        }
    }

    /// Last resort: logs, dumps all threads, writes `probe-abort.txt` and halts the JVM
    /// with exit code 3, skipping shutdown hooks.
    private static void halt(final String why) {
        LOGGER.error("PROBE ABORT {}; halting", why);
        dumpThreads("PROBE");
        writeGameFile("probe-abort.txt", "PROBE ABORT " + why + "; halted\n");
        // Halt rather than exit, so shutdown hooks that may themselves hang are skipped.
        Runtime.getRuntime().halt(3);
    }

    private static void writeGameFile(final String name, final String text) {
        try {
            Files.writeString(FMLPaths.GAMEDIR.get().resolve(name), text);
        } catch (final IOException | RuntimeException unwritten) {
            LOGGER.warn("PROBE could not write {}", name, unwritten);
        }
    }

    private ProbeWatchdog() {
    }
}
