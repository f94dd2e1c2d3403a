// Stand-in for Minecraft's net.minecraft.world.entity.projectile.arrow.AbstractArrow
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/** An arrow of any kind: plain, tipped or spectral, or a trident. */
public abstract class AbstractArrow extends Projectile {

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }
}
