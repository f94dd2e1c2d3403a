/*
 * Holds the block capability that control wires query to reach a ControlTerminal.
 */
package com.melnevex.tech.electricity.control;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jspecify.annotations.Nullable;

/** The capability through which control wires find the terminals they touch. */
public final class ControlCapabilities {

    /**
     * The capability is sided, asked by the face the wire touches or with null for no face; it is
     * unrelated to the copper-wire capability.
     */
    public static final BlockCapability<ControlTerminal, @Nullable Direction> TERMINAL =
            BlockCapability.createSided(Identifier.fromNamespaceAndPath("melnevex_tech", "control_terminal"),
                    ControlTerminal.class);

    private ControlCapabilities() {
    }
}
