// Stand-in for Minecraft's net.minecraft.world.entity.animal.wolf.Wolf
package net.minecraft.world.entity.animal.wolf;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

/** A wolf, which can be tamed. */
public class Wolf extends TamableAnimal {
    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
    }

    /** A young one of the same kind. */
    @Override
    public Wolf getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return (Wolf) getType().create(level, EntitySpawnReason.BREEDING);
    }
}
