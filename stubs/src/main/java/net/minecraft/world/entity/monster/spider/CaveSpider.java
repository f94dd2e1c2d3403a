// Stand-in for Minecraft's net.minecraft.world.entity.monster.spider.CaveSpider
package net.minecraft.world.entity.monster.spider;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** A cave spider: its bite poisons, from normal difficulty up. */
public class CaveSpider extends Spider {
    public CaveSpider(EntityType<? extends CaveSpider> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        if (!super.doHurtTarget(level, target)) return false;
        if (target instanceof LivingEntity living) {
            int seconds = level.getDifficulty() == Difficulty.NORMAL ? 7 : level.getDifficulty() == Difficulty.HARD ? 15 : 0;
            if (seconds > 0) living.addEffect(new MobEffectInstance(MobEffects.POISON, seconds * 20, 0), this);
        }
        return true;
    }
}
