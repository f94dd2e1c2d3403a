// Stand-in for Minecraft's net.minecraft.world.entity.boss.wither.WitherBoss
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** The wither. */
public class WitherBoss extends Monster {
    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) {
        super(type, level);
    }

    /** Whether the boss may travel through portals: never. */
    @Override
    public boolean canUsePortal(boolean allowPassengers) {
        return false;
    }
}
