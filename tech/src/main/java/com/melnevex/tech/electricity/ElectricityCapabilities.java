/*
 * Holds the single block capability that copper wires query to reach a machine as an ElectricNode.
 */
package com.melnevex.tech.electricity;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jspecify.annotations.Nullable;

/** The capability through which copper wires find the machines they touch. */
public final class ElectricityCapabilities {

    /**
     * The capability is sided: it is asked with the face a wire touches, or with null for no
     * particular face.
     */
    public static final BlockCapability<ElectricNode, @Nullable Direction> NODE =
            BlockCapability.createSided(Identifier.fromNamespaceAndPath("melnevex_tech", "electric_node"), ElectricNode.class);

    private ElectricityCapabilities() {
    }
}
