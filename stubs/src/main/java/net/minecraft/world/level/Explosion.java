// Stand-in for Minecraft's net.minecraft.world.level.Explosion
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** An explosion: where it is and who set it off. */
public interface Explosion {
    Vec3 center();

    @Nullable Entity getDirectSourceEntity();

    /** The entity behind the explosion: the thrower, or the living source itself. */
    default @Nullable LivingEntity getIndirectSourceEntity() {
        // Unlike the game, projectiles and TNT never yield their owner here.
        return getDirectSourceEntity() instanceof LivingEntity living ? living : null;
    }
}
