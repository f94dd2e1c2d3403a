// Stand-in for Minecraft's net.minecraft.world.entity.monster.illager.Pillager
package net.minecraft.world.entity.monster.illager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** A pillager. */
public class Pillager extends Monster {
    /**
     * Minecraft's pillager is an AbstractIllager; here it extends Monster directly.
     */
    public Pillager(EntityType<? extends Pillager> type, Level level) {
        super(type, level);
    }
}
