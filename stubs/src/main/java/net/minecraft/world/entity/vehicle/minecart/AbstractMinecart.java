// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.minecart.AbstractMinecart
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A minecart of any kind: rolls on rails and can carry a rider or cargo. */
public abstract class AbstractMinecart extends Entity {
    protected AbstractMinecart(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected double getDefaultGravity() {
        // Always 0.04 in this stub; Minecraft's minecart uses a smaller gravity while it is in
        // water.
        return 0.04;
    }

    /** Minecarts are solid to other entities. */
    @Override
    public boolean canBeCollidedWith(net.minecraft.world.entity.@org.jspecify.annotations.Nullable Entity other) {
        return true;
    }
}
