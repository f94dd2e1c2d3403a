// Stand-in for Minecraft's net.minecraft.world.entity.monster.zombie.Zombie
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.core.BlockPos;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** A zombie. */
public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    /** Undead catch fire in the sun, unless a helmet shades the head. */
    @Override
    public void aiStep() {
        if (isAlive() && !level().isClientSide() && isSunBurnTick() && getItemBySlot(EquipmentSlot.HEAD).isEmpty()) {
            // In Minecraft a helmet does not only block the fire: the sun also wears it down each
            // burn tick, which this stub never does.
            igniteForSeconds(8.0F);
        }
        super.aiStep();
    }

    /** Burning weather where it stands, bright light at its eyes (by chance), dry, under the open sky. */
    private boolean isSunBurnTick() {
        if (!level().environmentAttributes().getValue(EnvironmentAttributes.MONSTERS_BURN, position())) return false;
        float light = getLightLevelDependentMagicValue();
        BlockPos eye = BlockPos.containing(getX(), getEyeY(), getZ());
        return light > 0.5F && random.nextFloat() * 30.0F < (light - 0.4F) * 2.0F && !isInWaterOrRain() && level().canSeeSky(eye);
    }
}
