// Stand-in for Minecraft's net.minecraft.world.entity.animal.equine.AbstractHorse
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/** A horse-like animal that can be tamed. */
public abstract class AbstractHorse extends Animal {
    private boolean tamed;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    public boolean isTamed() {
        // Always false here, since nothing sets it, unlike Minecraft's tameable horses.
        return tamed;
    }
}
