package com.melnevex.core.client.dev.probe;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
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

/**
 * The probes' life cycle: one watch thread shared by every harness, so the run limit, the tick
 * check and the warning dismissal hold whichever harness is running, and {@link #abort} is the
 * single way a probe fails.
 *
 * <p>A failing probe must fail, never hang:
 * <ul>
 *   <li>the run limit counts from JVM start, so a startup stall spends part of the same budget;</li>
 *   <li>a client that stops ticking is halted from the watch thread;</li>
 *   <li>after an abort, a finish or a game shutdown, a client that does not quit within its
 *       deadline is halted.</li>
 * </ul>
 */
public final class ProbeWatchdog {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** No world this long after loading means the load has hung. */
    static final long WORLD_LIMIT_S = 120;
    /** How long the client may go without a tick before the process is halted. */
    static final long FROZEN_LIMIT_S = 120;
    /** How long an aborted run has to quit before it is halted. */
    static final long ABORT_QUIT_S = 30;
    /** How long a finished or shutting-down run has to quit before it is halted. */
    static final long FINISH_QUIT_S = 60;

    private static final long SECOND = 1_000_000_000L;

    private static final List<Consumer<String>> ON_ABORT = new CopyOnWriteArrayList<>();

    /** Read by the render thread and the watch thread without a lock. */
    private static volatile ProbeWatchState state;

    // Render thread only.
    private static boolean continuedPastWarnings;
    private static boolean worldSeen;
    private static boolean aborting;
    private static long loadedAt;

    /**
     * Starts watching the run once. Idempotent, so every harness starts it and the first one wins.
     */
    public static synchronized void start() {
        if (state != null) {
            return;
        }
        // The JVM's uptime in milliseconds is taken back off the current nanos, so the run limit
        // counts from JVM start: with an uptime of 40 000 ms, startedAt lies 40 s of nanos before
        // now.
        long startedAt = System.nanoTime() - ManagementFactory.getRuntimeMXBean().getUptime() * 1_000_000L;
        state = new ProbeWatchState(startedAt, WORLD_LIMIT_S * SECOND, ProbeMode.LIMIT_SEC * SECOND);
        String throttling = "left alone (not a runner run)";
        if (ProbeMode.runnerStarted()) {
            throttling = ProbeQos.optOut().detail();
            writeGameFile("probe.pid", "pid=" + ProcessHandle.current().pid()
                    + "\nrun=" + ProbeMode.RUN_ID
                    + "\nhidden=" + ProbeMode.HIDDEN
                    + "\n");
        }
        LOGGER.info("PROBE start: {}, pid {}, power throttling {}", ProbeMode.describe(), ProcessHandle.current().pid(), throttling);
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre tick) -> guard());
        NeoForge.EVENT_BUS.addListener((GameShuttingDownEvent shuttingDown) -> stop(FINISH_QUIT_S, "shutting down"));
        Thread daemon = new Thread(ProbeWatchdog::watch, "Hard Hoof probe watchdog");
        daemon.setDaemon(true);
        daemon.start();
    }

    /** Something to close before the client stops, run once a probe aborts. No-op when none is registered. */
    public static void onAbort(final Consumer<String> hook) {
        ON_ABORT.add(hook);
    }

    /**
     * The one way to fail: leaves the diagnosis in the log and the game's directory, then stops
     * the client.
     *
     * <p>Off the game thread, this arms the quit deadline and re-queues itself onto the game
     * thread. A second call is ignored: the first abort owns the process.
     */
    public static void abort(String tag, String why) {
        Minecraft mc = Minecraft.getInstance();
        // Off the game thread, the deadline is armed at once, so a render thread that never runs
        // the re-queued call is still halted by the watch thread.
        if (mc != null && !mc.isSameThread()) {
            stop(ABORT_QUIT_S, tag + " ABORT " + why);
            mc.execute(() -> abort(tag, why));
            return;
        }
        // Checked only on the game thread, after the hop, so the flag needs no lock.
        if (aborting) {
            return;
        }
        aborting = true;
        stop(ABORT_QUIT_S, tag + " ABORT " + why);
        LOGGER.error("{} ABORT {}", tag, why);
        dumpThreads(tag);
        writeGameFile("probe-abort.txt", tag + " ABORT " + why + "\n");
        // A hook that throws is logged and the rest still run, so one failing hook cannot keep the
        // client from stopping.
        for (Consumer<String> hook : ON_ABORT) {
            try {
                hook.accept(why);
            } catch (RuntimeException onAbort) {
                LOGGER.error("{} abort hook failed", tag, onAbort);
            }
        }
        if (mc != null) {
            mc.stop();
        }
    }

    /**
     * Calls {@link #abort} when more than {@code limitMs} has passed since {@code sinceNanos}.
     *
     * @return true once it calls {@link #abort}, so the caller can return.
     */
    public static boolean passed(String tag, String what, long sinceNanos, long limitMs) {
        // A difference of nanos stays correct across a wrap of System.nanoTime, where a comparison
        // of raw values would not.
        if (System.nanoTime() - sinceNanos <= limitMs * 1_000_000L) {
            return false;
        }
        // The limit is shown in whole seconds, rounded down: 90 500 ms reads as 90 s.
        abort(tag, what + " passed " + (limitMs / 1000) + " s");
        return true;
    }

    /**
     * The run is over: arms the deadline for the game to quit, and returns without touching the
     * game.
     */
    public static void finished() {
        stop(FINISH_QUIT_S, "finished");
    }

    public static boolean stopping() {
        ProbeWatchState s = state;
        return s != null && s.stopping();
    }

    /** Logs every thread's stack under the given tag, for a hang no exception marks. */
    public static void dumpThreads(String tag) {
        LOGGER.error(ProbeWatchState.threadDump(tag, Thread.getAllStackTraces()));
    }

    /** Arms the quit deadline, from any thread. */
    private static void stop(long quitWithinS, String why) {
        ProbeWatchState s = state;
        if (s != null) {
            s.stop(System.nanoTime(), quitWithinS * SECOND, why);
        }
    }

    /**
     * Render thread, every tick: beats the tick check, dismisses a warnings screen once, and fails
     * a run that still has no world long after loading.
     */
    private static void guard() {
        long now = System.nanoTime();
        // The beat comes before the stopping check, so a client that is quitting still counts as
        // ticking until its quit deadline.
        state.beat(now);
        if (state.stopping()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();

        // Dismiss the mod loading warnings NeoForge shows before its main menu, with the button's
        // own action rather than a pixel guess.
        if (!continuedPastWarnings && mc.gui.screen() instanceof LoadingErrorScreen screen) {
            String proceed = FMLTranslations.parseMessage("fml.button.continue.launch");
            for (GuiEventListener child : screen.children()) {
                // The label is compared in the current language, since the key is translated the
                // same way the screen translates it.
                if (child instanceof Button button && button.getMessage().getString().equals(proceed)) {
                    // The flag is set before the press, so the screen is dismissed once even if
                    // pressing it throws or reopens a warnings screen.
                    continuedPastWarnings = true;
                    LOGGER.info("PROBE continuing past the mod-loading warnings");
                    button.onPress(new MouseButtonInfo(0, 0));
                    return;
                }
            }
        }

        if (worldSeen) {
            return;
        }
        if (mc.level != null && mc.player != null) {
            worldSeen = true;
            LOGGER.info("PROBE world ready {} s into the run", state.seconds(now));
            return;
        }
        // The world timer starts once loading is done: no overlay and no warnings screen.
        if (mc.gui.overlay() != null || mc.gui.screen() instanceof LoadingErrorScreen) {
            return;
        }
        // Zero marks the timer as not started; it starts on the first tick with no overlay and no
        // warnings screen, and never restarts.
        if (loadedAt == 0) {
            loadedAt = now;
        }
        if (now - loadedAt > WORLD_LIMIT_S * SECOND) {
            abort("PROBE", "no world " + WORLD_LIMIT_S + " s after loading; the screen is "
                    + (mc.gui.screen() == null ? "none" : mc.gui.screen().getClass().getName()));
        }
    }

    /** Off the game thread so a hung render thread cannot stop it. */
    private static void watch() {
        // Runs until the JVM ends; the thread is a daemon, so it never keeps the process alive.
        while (true) {
            try {
                Thread.sleep(5_000);
            } catch (InterruptedException alreadyStopping) {
                return;
            }
            // State is set before this thread starts, so it is never null here.
            ProbeWatchState s = state;
            switch (s.check(System.nanoTime())) {
                // The run limit goes through abort, which re-queues onto the game thread and arms
                // the shorter quit deadline.
                case ABORT_RUN_LIMIT -> abort("PROBE", "the run passed its limit of "
                        + ProbeMode.LIMIT_SEC + " s");
                case HALT_FROZEN -> halt("the client has not ticked for "
                        + FROZEN_LIMIT_S + " s");
                case HALT_NO_QUIT -> halt("the client did not quit after '" + s.stopReason() + "'");
                default -> {
                }
            }
        }
    }

    /** Leaves the diagnosis in the log and the game's directory, then halts the JVM. */
    private static void halt(String why) {
        LOGGER.error("PROBE ABORT {}; halting", why);
        dumpThreads("PROBE");
        writeGameFile("probe-abort.txt", "PROBE ABORT " + why + "; halted\n");
        // Halt rather than exit: shutdown hooks could wait on the hung threads.
        Runtime.getRuntime().halt(3);
    }

    /** Writes a file into the game directory; a failure is only logged. */
    private static void writeGameFile(String name, String text) {
        try {
            Path dir = FMLPaths.GAMEDIR.get();
            Files.writeString(dir.resolve(name), text);
        } catch (IOException | RuntimeException whatever) {
            LOGGER.warn("PROBE could not write {}", name, whatever);
        }
    }

    private ProbeWatchdog() {
    }
}
