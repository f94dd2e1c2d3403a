/*
 * Keeps a registry of live diving bells and, for each one, an environment modifier. The modifier
 * makes water inside the bell's air pocket read as the pocket's own air. add() registers a bell's
 * modifier once and remove() unregisters it. hungFrom() lets other blocks find the bell hanging
 * from a given lift head. install() must be called so the registry is emptied when the server
 * stops.
 */
package com.melnevex.tech.travel.bell;

import com.melnevex.core.environment.EnvironmentModifier;
import com.melnevex.core.environment.Reading;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jspecify.annotations.Nullable;

/**
 * The diving bells in the world. Each live bell puts its trapped air into
 * the environment: a block inside its pocket reads as the pocket's air
 * instead of the water around it, so a rider there can breathe.
 */
public final class DivingBells {
    /**
     * Maps each live bell to its own modifier, so remove() can unregister exactly the object add()
     * registered. The map is concurrent because it is read and changed from static calls.
     */
    private static final Map<DivingBell, EnvironmentModifier> LIVE = new ConcurrentHashMap<>();

    private DivingBells() {
    }

    /** Forgets every bell when the server stops. */
    public static void install() {
        // Without this listener, bells and their modifiers would stay registered across a server
        // restart in the same process.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> clear());
    }

    /** A bell joined its level: its pocket now counts in environment readings. */
    public static void add(DivingBell bell) {
        // The modifier captures the bell, so it always reads the bell's current position and state
        // rather than a snapshot.
        EnvironmentModifier air = new EnvironmentModifier() {
            @Override
            public Reading modify(Level level, BlockPos pos, Reading base) {
                // Only the water in the pocket is replaced; air the bell stands in stays as it is.
                return level == bell.level() && base.medium() == Reading.Medium.WATER && bell.covers(pos)
                        ? bell.reading(base) : base;
            }

            @Override
            public Source source() {
                return Source.TECH;
            }

            /** The bell's own block column, where it is now. */
            @Override
            public Reach reach() {
                // A bell that is not wet changes no readings anywhere.
                if (!bell.wet()) return Reach.NOWHERE;
                // The box is one block wide around the bell's centre in x and z. It runs from
                // airFrom() up to crown() in the bell's dimension.
                return Reach.box(bell.level().dimension(), new AABB(bell.getX() - 0.5, bell.airFrom(),
                        bell.getZ() - 0.5, bell.getX() + 0.5, bell.crown(), bell.getZ() + 0.5));
            }
        };
        // putIfAbsent makes add() idempotent. Calling it twice for the same bell registers only
        // the first modifier.
        if (LIVE.putIfAbsent(bell, air) == null) {
            EnvironmentModifier.register(air);
        }
    }

    /** A bell left its level. */
    public static void remove(DivingBell bell) {
        // Removing a bell that was never added, or was already removed, does nothing.
        EnvironmentModifier air = LIVE.remove(bell);
        if (air != null) {
            EnvironmentModifier.unregister(air);
        }
    }

    /** The bell hanging from the lift head at {@code head}, if one is live there. */
    public static @Nullable DivingBell hungFrom(Level level, BlockPos head) {
        // This is a linear scan of every live bell. A removed bell or one in another level is
        // passed over even if it is still in the map.
        for (DivingBell bell : LIVE.keySet()) {
            if (bell.level() == level && !bell.isRemoved() && bell.head().equals(head)) {
                return bell;
            }
        }
        return null;
    }

    private static void clear() {
        // The keys are copied first, so the loop walks a fixed list while remove() takes entries
        // out of the map.
        for (DivingBell bell : new ArrayList<>(LIVE.keySet())) {
            remove(bell);
        }
    }
}
