// Stand-in for Minecraft's net.minecraft.world.entity.animal.nautilus.AbstractNautilus
package net.minecraft.world.entity.animal.nautilus;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/** A rideable nautilus, which lends its rider its breath. */
public abstract class AbstractNautilus extends Animal {
    protected AbstractNautilus(EntityType<? extends AbstractNautilus> type, Level level) {
        super(type, level);
    }
}
