/*
 * Keeps one PortMode per MachineFace in an array indexed by the face's ordinal, so a query by
 * world side first turns that side into a face relative to the front. set calls the owner's
 * callback only on a real change. save and load write and read one int per face.
 */
package com.melnevex.tech.machine.base;

import com.melnevex.core.machine.MachineFace;
import com.melnevex.core.machine.PortMode;

import java.util.Locale;

import net.minecraft.core.Direction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A machine's six item ports, one mode per {@link MachineFace} so the setting turns with the
 * machine. Saved as {@code port_<face>} ordinals.
 */
public final class MachinePorts {

    private final Runnable changed;
    /**
     * Sized to the face count; entry i belongs to the face whose ordinal is i.
     */
    private final PortMode[] modes = new PortMode[MachineFace.values().length];

    /** {@code defaults} are given in {@link MachineFace} order; missing ones are OFF. */
    public MachinePorts(Runnable changed, PortMode... defaults) {
        this.changed = changed;
        for (int i = 0; i < modes.length; i++) {
            // Defaults beyond the face count are ignored.
            modes[i] = i < defaults.length ? defaults[i] : PortMode.OFF;
        }
    }

    public PortMode mode(MachineFace face) {
        return modes[face.ordinal()];
    }

    /** The mode on a world side of a machine facing {@code front}; an unsided query gets BOTH. */
    public PortMode mode(@Nullable Direction side, Direction front) {
        // A query with no side gets BOTH whatever the faces are set to.
        if (side == null) {
            return PortMode.BOTH;
        }
        return mode(MachineFace.fromWorld(side, front));
    }

    public void set(MachineFace face, PortMode mode) {
        // Setting the mode a face already has does not run the callback.
        if (modes[face.ordinal()] != mode) {
            modes[face.ordinal()] = mode;
            changed.run();
        }
    }

    public void save(ValueOutput out) {
        for (MachineFace face : MachineFace.values()) {
            out.putInt(key(face), modes[face.ordinal()].ordinal());
        }
    }

    public void load(ValueInput in) {
        for (MachineFace face : MachineFace.values()) {
            // A missing key keeps the mode already in the array, so the constructor defaults
            // survive saves that lack that key.
            modes[face.ordinal()] = PortMode.fromId(in.getIntOr(key(face), modes[face.ordinal()].ordinal()));
        }
    }

    private static String key(MachineFace face) {
        return "port_" + face.name().toLowerCase(Locale.ROOT);
    }
}
