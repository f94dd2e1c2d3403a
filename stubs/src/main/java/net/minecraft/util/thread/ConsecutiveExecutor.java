// Stand-in for Minecraft's net.minecraft.util.thread.ConsecutiveExecutor
package net.minecraft.util.thread;

import java.util.concurrent.Executor;

/** Runs scheduled tasks one after another on a backing executor. */
public class ConsecutiveExecutor {
    private final Executor executor;
    private final Object lock = new Object();

    public ConsecutiveExecutor(Executor executor) {
        this.executor = executor;
    }

    /**
     * No queue, unlike Minecraft: order follows the backing executor.
     */
    public void schedule(Runnable task) {
        executor.execute(() -> {
            synchronized (lock) {
                task.run();
            }
        });
    }
}
