// Stand-in for Minecraft's net.minecraft.world.entity.decoration.ArmorStand
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** An armor stand: a living entity that never moves by itself. */
public class ArmorStand extends LivingEntity {

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }



    /** A stand at a point, facing south. */
    public ArmorStand(Level level, double x, double y, double z) {
        this(net.minecraft.world.entity.EntityTypes.ARMOR_STAND, level);
        setPos(x, y, z);
    }
}
