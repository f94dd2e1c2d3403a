// Stand-in for Minecraft's net.minecraft.world.entity.projectile.arrow.Arrow
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** An arrow, and who shot it. */
public class Arrow extends AbstractArrow implements TraceableEntity {
    private @Nullable Entity owner;

    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    /** An arrow at a place. */
    public Arrow(Level level, double x, double y, double z, ItemStack pickupItemStack, @Nullable ItemStack firedFromWeapon) {
        super(EntityTypes.ARROW, x, y, z, level, pickupItemStack, firedFromWeapon);
    }

    /** An arrow shot by {@code owner}. */
    public Arrow(Level level, LivingEntity owner, ItemStack pickupItemStack, @Nullable ItemStack firedFromWeapon) {
        super(EntityTypes.ARROW, owner, level, pickupItemStack, firedFromWeapon);
    }

    /**
     * Arrow keeps the owner in its own field, so Projectile's owner stays null; Minecraft's Arrow
     * inherits owner handling from Projectile.
     */
    @Override
    public void setOwner(@Nullable Entity owner) { this.owner = owner; }

    @Override
    public @Nullable Entity getOwner() { return owner; }
}
