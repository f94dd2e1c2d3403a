// Stand-in for Minecraft's net.minecraft.world.item.ProjectileItem
package net.minecraft.world.item;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** An item that is itself thrown or shot, as snowballs, eggs and tridents are; dispensers fire it. */
public interface ProjectileItem {
}
