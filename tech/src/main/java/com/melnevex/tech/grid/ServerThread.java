/*
 * A runtime guard that throws IllegalStateException, naming the caller's label and the current
 * thread, when code runs off the server's main thread.
 */
package com.melnevex.tech.grid;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/** Guards world caches that only the server thread may touch. */
public final class ServerThread {

  /** Throws when called off {@code level}'s server thread. */
  public static void check(ServerLevel level, String who) {
    // Delegates with the level's server, so both overloads apply one rule.
    check(level.getServer(), who);
  }

  /** Throws when called off {@code server}'s thread; a null server (tests) always passes. */
  public static void check(@Nullable MinecraftServer server, String who) {
    // A null server skips the check entirely.
    if (server != null && !server.isSameThread()) {
      throw new IllegalStateException(who + " used off the server thread (" + Thread.currentThread().getName() + ")");
    }
  }

  private ServerThread() {}
}
