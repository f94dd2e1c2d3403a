// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.MoveControl
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/** Steps a mob toward a wanted position at its movement speed times a modifier. */
public class MoveControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    private boolean hasWanted;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speed;
        this.hasWanted = true;
    }

    public boolean hasWanted() { return hasWanted; }
    public double getSpeedModifier() { return speedModifier; }

    /** Moves one tick's worth toward the wanted position; arriving clears it. */
    public void tick() {
        if (!hasWanted) return;
        Vec3 to = new Vec3(wantedX, wantedY, wantedZ).subtract(mob.position());
        double step = mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier;
        double length = to.length();
        if (length <= step || length < 1.0E-4) {
            mob.setPos(wantedX, wantedY, wantedZ);
            hasWanted = false;
            return;
        }
        Vec3 move = to.scale(step / length);
        // Moves by setting the position directly, with no collision, unlike Minecraft, which sets
        // the mob's speed and lets its travel do the moving.
        mob.setPos(mob.position().add(move));
        mob.setYRot((float) Math.toDegrees(Math.atan2(-move.x, move.z)));
    }
}
