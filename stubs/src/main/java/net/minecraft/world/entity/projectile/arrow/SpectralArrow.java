// Stand-in for Minecraft's net.minecraft.world.entity.projectile.arrow.SpectralArrow
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** An arrow that makes what it hits glow. */
public class SpectralArrow extends AbstractArrow {
    /** How long the glow lasts on a hit, in ticks. */

    public SpectralArrow(EntityType<? extends SpectralArrow> type, Level level) {
        super(type, level);
    }

    /**
     * No glow on hit here; Minecraft's gives Glowing, 200 ticks by default.
     */
    public SpectralArrow(Level level, LivingEntity owner, ItemStack pickupItemStack, @Nullable ItemStack firedFromWeapon) {
        super(EntityTypes.SPECTRAL_ARROW, owner, level, pickupItemStack, firedFromWeapon);
    }

}
