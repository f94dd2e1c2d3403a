package com.melnevex.core.planet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * A named field that one layer <em>writes</em> onto a planet and others <em>read</em>.
 *
 * <p>Layers are coupled through these channels rather than directly. Reading a channel through
 * {@link PlanetState} gives {@code NaN} where nothing publishes it.
 */
public record PlanetChannel(Identifier id, String unit, String owner) {
  private static final Map<Identifier, PlanetChannel> REGISTRY = new ConcurrentHashMap<>();
  private static final List<PlanetChannel> ORDER = Collections.synchronizedList(new ArrayList<>());

  /** Register a channel, or return the one already registered under {@code id}. */
  public static PlanetChannel register(final Identifier id, final String unit, final String owner) {
    final PlanetChannel created = new PlanetChannel(id, unit, owner);
    // putIfAbsent makes one instance win when two threads register the same id at once; the
    // other's freshly built record is discarded.
    final PlanetChannel raced = REGISTRY.putIfAbsent(id, created);
    if (raced != null) {
      // Re-registering the same id is allowed only from the same owning layer, so a channel never
      // has two writers. The unit is not compared.
      if (!raced.owner.equals(owner)) {
        throw new IllegalStateException(
            "planet channel " + id + " is written by " + raced.owner + ", not " + owner);
      }
      return raced;
    }
    // Only the winner of putIfAbsent is appended, so ORDER holds each id once, in the order
    // registrations first succeeded.
    ORDER.add(created);
    return created;
  }

  /** The channel registered under {@code id}, or {@code null}. */
  public static @Nullable PlanetChannel byId(final Identifier id) {
    return REGISTRY.get(id);
  }

  /** Every registered channel, in registration order. */
  public static List<PlanetChannel> all() {
    // Copying must hold the list's own lock, since the synchronized wrapper does not guard
    // iteration.
    synchronized (ORDER) {
      return List.copyOf(ORDER);
    }
  }

  /** The channels one layer publishes. */
  public static List<PlanetChannel> ownedBy(final String owner) {
    final List<PlanetChannel> out = new ArrayList<>();
    // Walks a snapshot, so registrations made meanwhile do not disturb the loop; result keeps
    // registration order.
    for (final PlanetChannel c : all()) {
      if (c.owner.equals(owner)) {
        out.add(c);
      }
    }
    return out;
  }

  /** Owning-layer ids. */
  public static final String CLIMATE = "climate";

  public static final String WEATHER = "weather";
  public static final String WATER = "water";
  public static final String CRUST = "crust";

  @Override
  public String toString() {
    return id + " (" + unit + ", " + owner + ")";
  }
}
