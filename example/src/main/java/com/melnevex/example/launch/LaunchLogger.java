/*
 * Prints Mixin's log on the console: every logging entry point ends in print. print drops DEBUG
 * and TRACE unless verbose mode is on. It sends levels declared up to WARN to standard error and
 * the rest to standard output, and it adds each cause of a throwable unless the message already
 * quotes it.
 */
package com.melnevex.example.launch;

import java.io.PrintStream;

import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;

/**
 * Mixin's log on the console: info and above, one line each; a throwable is shown by its message and
 * causes (a mixin that cannot apply to the stand-in is reported, not a crash). Set the system property
 * {@code mixin.debug.verbose=true} for debug lines and full stack traces.
 */
final class LaunchLogger extends LoggerAdapterAbstract {
    /**
     * Read once when the class loads; setting the property afterwards has no effect.
     */
    private static final boolean VERBOSE = Boolean.getBoolean("mixin.debug.verbose");

    LaunchLogger(String id) {
        super(id);
    }

    @Override
    public String getType() {
        return "Console";
    }

    @Override
    public void catching(Level level, Throwable t) {
        // Always logged at DEBUG whatever level is passed, so it shows only in verbose mode.
        log(Level.DEBUG, "Catching " + t, t);
    }

    @Override
    public void log(Level level, String message, Object... params) {
        FormattedMessage formatted = new FormattedMessage(message, params);
        print(level, formatted.getMessage(), formatted.getThrowable());
    }

    @Override
    public void log(Level level, String message, Throwable t) {
        print(level, message, t);
    }

    @Override
    public <T extends Throwable> T throwing(T t) {
        log(Level.DEBUG, "Throwing " + t, t);
        return t;
    }

    private void print(Level level, String message, Throwable t) {
        boolean debug = level == Level.DEBUG || level == Level.TRACE;
        if (debug && !VERBOSE) return;
        PrintStream out = level.ordinal() <= Level.WARN.ordinal() ? System.err : System.out;
        StringBuilder line = new StringBuilder("[").append(getId()).append('/').append(level).append("] ").append(message);
        // Verbose mode prints the full stack trace in place of the one-line cause chain.
        if (t != null && VERBOSE) {
            out.println(line);
            t.printStackTrace(out);
            return;
        }
        for (Throwable cause = t; cause != null; cause = cause.getCause()) {
            String text = cause.toString();
            // Causes are matched by their message, or by toString when the message is null. With
            // "Could not read x: bad json", a cause whose message is "bad json" is skipped, while
            // an IOException("disk") adds " <- java.io.IOException: disk".
            if (!message.contains(cause.getMessage() != null ? cause.getMessage() : text)) line.append(" <- ").append(text);
        }
        out.println(line);
    }
}
