// Stand-in for Minecraft's net.minecraft.world.entity.monster.Shulker
package net.minecraft.world.entity.monster;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A shulker; here only the box its shell sweeps as it opens, which shulker boxes share. */
public abstract class Shulker extends PathfinderMob implements Enemy {
    protected Shulker(EntityType<? extends Shulker> type, Level level) {
        super(type, level);
    }

    /**
     * The space a lid of the given scale sweeps through facing {@code direction}, between two
     * open fractions, around a bottom-centre {@code position}.
     */
    public static AABB getProgressDeltaAabb(float scale, Direction direction, float oldProgress, float newProgress, Vec3 position) {
        AABB box = new AABB(-scale * 0.5, 0.0, -scale * 0.5, scale * 0.5, scale, scale * 0.5);
        double most = Math.max(oldProgress, newProgress);
        double least = Math.min(oldProgress, newProgress);
        AABB swept = box.expandTowards(direction.getStepX() * most * scale, direction.getStepY() * most * scale,
                        direction.getStepZ() * most * scale)
                .contract(-direction.getStepX() * (1.0 + least) * scale, -direction.getStepY() * (1.0 + least) * scale,
                        -direction.getStepZ() * (1.0 + least) * scale);
        return swept.move(position.x, position.y, position.z);
    }
}
