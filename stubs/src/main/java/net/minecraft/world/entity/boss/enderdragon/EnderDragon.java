// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.EnderDragon
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** The ender dragon. */
public class EnderDragon extends Mob {
    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean canUsePortal(boolean allowPassengers) {
        return false;
    }
}
