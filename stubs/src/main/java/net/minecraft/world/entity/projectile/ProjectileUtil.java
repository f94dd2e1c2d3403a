// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ProjectileUtil
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Ray tests for shots and looks. */
public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /**
     * What the entity looks at within the range: the nearest entity passing the filter,
     * unless a block stands in front of it, in which case the block.
     */
    public static HitResult getHitResultOnViewVector(Entity entity, Predicate<Entity> filter, double range) {
        Vec3 from = entity.getEyePosition();
        Vec3 to = from.add(entity.getViewVector(1.0F).scale(range));
        HitResult hit = entity.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, entity));
        if (hit.getType() != HitResult.Type.MISS) {
            to = hit.getLocation();
        }
        AABB box = entity.getBoundingBox().expandTowards(to.subtract(from)).inflate(1.0);
        EntityHitResult found = getEntityHitResult(entity, from, to, box, filter, from.distanceToSqr(to));
        return found != null ? found : hit;
    }

    /** The nearest entity in the box passing the filter whose box the line from-to crosses. */
    public static @Nullable EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB box,
            Predicate<Entity> filter, double maxDistanceSqr) {
        double best = maxDistanceSqr;
        Entity chosen = null;
        Vec3 at = null;
        for (Entity e : shooter.level().getEntities(shooter, box, filter)) {
            // Each box grows by a fixed 0.3 here, where Minecraft uses the target's pick radius.
            AABB bounds = e.getBoundingBox().inflate(0.3);
            Optional<Vec3> crossing = bounds.clip(from, to);
            if (bounds.contains(from)) {
                if (best >= 0.0) {
                    chosen = e;
                    at = crossing.orElse(from);
                    best = 0.0;
                }
            } else if (crossing.isPresent()) {
                double d = from.distanceToSqr(crossing.get());
                if (d < best) {
                    chosen = e;
                    at = crossing.get();
                    best = d;
                }
            }
        }
        return chosen == null ? null : new EntityHitResult(chosen, at);
    }


    /** The nearest entity whose box, grown by inflate, the line from-to crosses, as a projectile sees it. */
    public static @Nullable EntityHitResult getEntityHitResult(net.minecraft.world.level.Level level, Entity projectile,
            Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, float inflate) {
        double best = Double.MAX_VALUE;
        Entity chosen = null;
        Vec3 at = null;
        for (Entity e : level.getEntities(projectile, box, filter)) {
            Optional<Vec3> crossing = e.getBoundingBox().inflate(inflate).clip(from, to);
            if (crossing.isPresent()) {
                double d = from.distanceToSqr(crossing.get());
                if (d < best) {
                    chosen = e;
                    at = crossing.get();
                    best = d;
                }
            }
        }
        return chosen == null ? null : new EntityHitResult(chosen, at);
    }
}
