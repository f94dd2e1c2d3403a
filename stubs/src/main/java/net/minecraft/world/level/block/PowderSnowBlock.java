// Stand-in for Minecraft's net.minecraft.world.level.block.PowderSnowBlock
package net.minecraft.world.level.block;

import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/** Powder snow: entities sink into it and freeze, unless they can walk on it. */
public class PowderSnowBlock extends Block {
    public PowderSnowBlock(Properties properties) {
        super(properties);
    }

    /** Whether {@code entity} walks on powder snow: snow walkers, or anyone in leather boots. */
    public static boolean canEntityWalkOnPowderSnow(Entity entity) {
        if (entity.getType().is(EntityTypeTags.POWDER_SNOW_WALKABLE_MOBS)) return true;
        return entity instanceof LivingEntity living
                && living.getItemBySlot(EquipmentSlot.FEET).is(net.minecraft.world.item.Items.LEATHER_BOOTS);
    }
}
