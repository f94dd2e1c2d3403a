/*
 * Gear registers here so the body system can ask it, on every step, for a supplied gas, extra
 * insulation, how far it lowers the cold floor, and an after-step hook. All gear sits in one
 * shared static list in registration order, and all() hands that list back for callers to walk.
 * Registering the same instance a second time adds nothing.
 */
package com.melnevex.environment.body;

import com.melnevex.core.environment.Reading;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * Worn gear the body system asks each step: a breathing gas it supplies, the insulation it adds
 * and how far it lowers the cold floor, and a hook after the body has stepped. Gear registers
 * once, from its mod constructor.
 */
public interface BodyGear {

    /** A supplied breathing gas: oxygen and helium fractions, nitrogen the rest. */
    record Gas(double oxygen, double helium) {}

    /** The gas this gear gives the player now, or {@code null} when it gives none. */
    @Nullable Gas gas(ServerPlayer player, Reading reading);

    /** Insulation factor; 1 adds nothing. */
    double insulation(ServerPlayer player, Reading reading);

    /** Degrees the cold floor moves down while worn. */
    double coldFloorShiftC(ServerPlayer player);

    /** Called after the body stepped {@code seconds} with these inputs. */
    void afterStep(ServerPlayer player, Reading reading, Inputs in, Assessment assessment, double seconds);

    /** Adds gear to the registry, once; asked in registration order. */
    static void register(BodyGear gear) {
        // The contains check keeps the same instance from being added twice, which would make it
        // be asked twice on every step.
        if (!Registry.GEAR.contains(gear)) Registry.GEAR.add(gear);
    }

    /** All registered gear, in registration order. */
    static List<BodyGear> all() {
        // This returns the backing list itself, not a copy, so gear registered later shows up in
        // it.
        return Registry.GEAR;
    }

    /** Holds the registered gear, since an interface cannot keep a private field. */
    final class Registry {
        /**
         * A copy-on-write list copies itself on each add, so code walking the gear never sees the
         * list change midway.
         */
        private static final List<BodyGear> GEAR = new CopyOnWriteArrayList<>();

        private Registry() {}
    }
}
