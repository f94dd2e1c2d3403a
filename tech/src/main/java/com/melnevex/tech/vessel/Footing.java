package com.melnevex.tech.vessel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * What a passenger stands on.
 *
 * Every entity standing on a vessel keeps a {@linkplain Hold hold}: its position in the vessel's local frame. When the
 * vessel moves, held entities are carried along with it. A hold survives a short airborne gap and is only dropped when
 * that gap is over or the entity has drifted away.
 */
public final class Footing {
  private Footing() {}

  /** Vertical tolerance, in blocks, for standing on a deck. */
  static final double STICK = 0.08;

  /** Ticks a passenger may be airborne while still counting as carried. */
  static final int GRACE = 6;

  /** A passenger's claim on a vessel: which vessel, and where on it the entity stands. */
  public static final class Hold {
    public final VesselEntity vessel;
    /** Foot position in the vessel's local frame. */
    public Vec3 local;
    /** Pinned to its local position on every move instead of following the entity's own motion. */
    public final boolean locked;
    int airborne;

    Hold(final VesselEntity vessel, final Vec3 local, final boolean locked) {
      this.vessel = vessel;
      this.local = local;
      this.locked = locked;
    }
  }

  /** Each entity's hold, weakly keyed by the entity. */
  private static final Map<Entity, Hold> HOLDS = Collections.synchronizedMap(new WeakHashMap<>());

  /** Which vessel each entity stood on during the current move; consumed by {@link #afterMove}. */
  private static final Map<Entity, VesselEntity> SUPPORT = Collections.synchronizedMap(new WeakHashMap<>());

  /** The entity's hold, or null if it has none or its vessel is gone or in another level. */
  public static @Nullable Hold of(final Entity entity) {
    final Hold h = HOLDS.get(entity);
    // A hold on a removed vessel, or one in another level, is dropped as soon as it is looked up.
    if (h != null && (h.vessel.isRemoved() || h.vessel.level() != entity.level())) {
      HOLDS.remove(entity);
      return null;
    }
    return h;
  }

  /** Gives {@code entity} a hold on {@code vessel} at {@code local}. */
  public static void set(final Entity entity, final VesselEntity vessel, final Vec3 local, final boolean locked) {
    HOLDS.put(entity, new Hold(vessel, local, locked));
  }

  /** Forgets the hold of {@code entity}. */
  public static void clear(final Entity entity) {
    HOLDS.remove(entity);
  }

  /** Records which vessel the entity's feet are on, for the next {@link #afterMove}. */
  static void supported(final Entity entity, final VesselEntity vessel) {
    SUPPORT.put(entity, vessel);
  }

  /**
   * Called after an entity has moved. A locked hold pins it back to its place on the vessel; a supported entity gets its
   * hold updated or created; an unsupported one keeps its hold for a short airborne gap and is then released.
   */
  public static void afterMove(final Entity entity) {
    // Support is consumed on every call, so it only counts for the move that recorded it.
    final VesselEntity support = SUPPORT.remove(entity);
    Hold hold = of(entity);

    // A locked hold ignores support and grace; the entity stays pinned until the hold is cleared.
    if (hold != null && hold.locked) {
      // Locked: pinned to its place on the vessel.
      if (!hold.vessel.isRemoved()) {
        entity.setPos(hold.vessel.pose().toWorld(hold.local));
      }
      return;
    }

    if (support != null) {
      // Standing on a vessel: remember where on it.
      if (hold != null && hold.vessel == support) {
        hold.local = support.pose().toLocal(entity.position());
        hold.airborne = 0;
      } else {
        // Moving onto a different vessel replaces the old hold and resets the airborne count.
        hold = new Hold(support, support.pose().toLocal(entity.position()), false);
        HOLDS.put(entity, hold);
      }
      return;
    }

    // Airborne: nothing carries it. Give the deck a moment to reappear beneath it, then step off.
    if (hold == null) {
      return;
    }
    // Released after more than GRACE airborne ticks, or on drifting more than 2 blocks (distance
    // squared 4) from its held spot.
    if (++hold.airborne <= GRACE
        && !(entity.position().distanceToSqr(hold.vessel.pose().toWorld(hold.local)) > 4.0)) {
      // Still close to where it stood: keep following the vessel.
      hold.local = hold.vessel.pose().toLocal(entity.position());
    } else {
      // Released: it keeps the vessel's velocity at its position.
      entity.setDeltaMovement(entity.getDeltaMovement().add(hold.vessel.velocityAt(entity.position())));
      HOLDS.remove(entity);
    }
  }

  /** Carries everything standing on {@code vessel} from one pose to another: translation, and the same yaw as the hull. */
  static void carry(final VesselEntity vessel, final VesselPose before, final VesselPose after) {
    final List<Map.Entry<Entity, Hold>> mine = new ArrayList<>();
    // Iterating a synchronized map requires holding its lock; entries are copied so the moves
    // happen outside it.
    synchronized (HOLDS) {
      for (final Map.Entry<Entity, Hold> e : HOLDS.entrySet()) {
        if (e.getValue().vessel == vessel) {
          mine.add(e);
        }
      }
    }
    if (mine.isEmpty()) {
      return;
    }

    // Wrapped to -180..180, so crossing the 0/360 seam turns by a small angle, not nearly a full
    // turn.
    final float turn = Mth.wrapDegrees(after.yawDegrees() - before.yawDegrees());

    for (final Map.Entry<Entity, Hold> e : mine) {
      final Entity entity = e.getKey();
      // On the client only locally controlled entities are moved; others come from the server.
      if (entity.isRemoved() || entity.level() != vessel.level()
            || (vessel.level().isClientSide() && !entity.isLocalInstanceAuthoritative())) {
        continue;
      }
      final Vec3 before0 = entity.position();
      final Vec3 after0 = after.toWorld(e.getValue().local);

      // Position follows the stored local point; the yaw below turns facing by the same angle as
      // the hull.
      entity.setPos(after0);

      // Turn with the hull.
      entity.setYRot(entity.getYRot() + turn);
      if (entity instanceof LivingEntity living) {
        living.setYHeadRot(living.getYHeadRot() + turn);
        living.yBodyRot += turn;
      }

      // Report the displacement the entity was carried by.
      VesselServer.carried(entity, after0.subtract(before0));
    }
  }

  /** Drops every hold on {@code vessel}. */
  static void release(final VesselEntity vessel) {
    synchronized (HOLDS) {
      HOLDS.values().removeIf(h -> h.vessel == vessel);
    }
  }
}
