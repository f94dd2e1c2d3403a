// Stand-in for Minecraft's net.minecraft.world.entity.animal.pig.Pig
package net.minecraft.world.entity.animal.pig;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/** A pig. */
public class Pig extends Animal {
    /**
     * Nothing feeds this pig into love here; Minecraft's pigs take carrots.
     */
    public Pig(EntityType<? extends Pig> type, Level level) {
        super(type, level);
    }

    /** A young one of the same kind. */
    @Override
    public Pig getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return (Pig) getType().create(level, EntitySpawnReason.BREEDING);
    }
}
