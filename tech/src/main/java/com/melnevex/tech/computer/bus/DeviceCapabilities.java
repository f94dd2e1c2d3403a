/*
 * Holds the one block capability through which a block offers a Device to the bus.
 */
package com.melnevex.tech.computer.bus;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jspecify.annotations.Nullable;

/** The capability a block exposes to be found on the data bus. */
public final class DeviceCapabilities {

    /**
     * The capability is sided with a nullable Direction context, so a lookup may pass a face or
     * null.
     */
    public static final BlockCapability<Device, @Nullable Direction> DEVICE =
            BlockCapability.createSided(Identifier.fromNamespaceAndPath("melnevex_tech", "device"), Device.class);

    private DeviceCapabilities() {
    }
}
