// Stand-in for Minecraft's net.minecraft.world.entity.Relative
package net.minecraft.world.entity;

import java.util.EnumSet;
import java.util.Set;

/** Which parts of a teleport are taken relative to the entity's current pose. */
public enum Relative {
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT,
    DELTA_X,
    DELTA_Y,
    DELTA_Z,
    ROTATE_DELTA;

    public static final Set<Relative> ALL = EnumSet.allOf(Relative.class);
    public static final Set<Relative> ROTATION = EnumSet.of(X_ROT, Y_ROT);
}
