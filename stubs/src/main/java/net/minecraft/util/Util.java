// Stand-in for Minecraft's net.minecraft.util.Util
package net.minecraft.util;

public final class Util {
    private Util() {
    }

    /** Milliseconds on a monotonic clock. */
    private static final java.util.concurrent.ExecutorService BACKGROUND = java.util.concurrent.Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Worker-Main");
        t.setDaemon(true);
        return t;
    });

    /** The pool background work runs on. */
    public static java.util.concurrent.ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    /** Hands back the error; a debugger would pause here. */
    public static <T extends Throwable> T pauseInIde(T error) {
        // Returns at once and never pauses, unlike Minecraft's, which pauses first when running in
        // an IDE.
        return error;
    }

    /** Seconds as whole milliseconds. */
    public static long toMillis(double seconds) {
        return (long) (seconds * 1000.0);
    }
}
