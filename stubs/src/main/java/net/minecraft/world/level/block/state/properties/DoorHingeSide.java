// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.DoorHingeSide
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** The side a door is hinged on, seen from outside. */
public enum DoorHingeSide implements StringRepresentable {
    LEFT,
    RIGHT;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
