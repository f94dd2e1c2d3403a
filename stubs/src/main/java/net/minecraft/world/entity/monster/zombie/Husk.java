// Stand-in for Minecraft's net.minecraft.world.entity.monster.zombie.Husk
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A husk, the desert's zombie. */
public class Husk extends Zombie {
    /**
     * Unlike Minecraft's husk, which never burns in sunlight, this stub inherits the zombie's sun
     * burning.
     */
    public Husk(EntityType<? extends Husk> type, Level level) {
        super(type, level);
    }
}
