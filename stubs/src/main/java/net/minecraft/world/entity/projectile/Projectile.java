// Stand-in for Minecraft's net.minecraft.world.entity.projectile.Projectile
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** Something shot or thrown, and who shot or threw it. */
public abstract class Projectile extends Entity implements TraceableEntity {
    private @Nullable Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(@Nullable Entity owner) { this.owner = owner; }

    @Override
    public @Nullable Entity getOwner() { return owner; }

    /** Sends the projectile along (x, y, z) at {@code velocity} blocks a tick, spread by {@code inaccuracy}. */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        net.minecraft.world.phys.Vec3 dir = new net.minecraft.world.phys.Vec3(x, y, z).normalize();
        if (inaccuracy != 0.0F) {
            dir = dir.add(random.nextGaussian() * 0.0075 * inaccuracy,
                    random.nextGaussian() * 0.0075 * inaccuracy,
                    random.nextGaussian() * 0.0075 * inaccuracy);
        }
        net.minecraft.world.phys.Vec3 motion = dir.scale(velocity);
        setDeltaMovement(motion);
        double horizontal = motion.horizontalDistance();
        // Previous-tick rotations are left unset, unlike Minecraft.
        setYRot((float) (Math.atan2(motion.x, motion.z) * 180.0F / (float) Math.PI));
        setXRot((float) (Math.atan2(motion.y, horizontal) * 180.0F / (float) Math.PI));
    }
}
