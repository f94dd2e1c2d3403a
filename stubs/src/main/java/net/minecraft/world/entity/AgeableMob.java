// Stand-in for Minecraft's net.minecraft.world.entity.AgeableMob
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** A mob that grows up: a negative age is a baby counting up to adulthood at 0. */
public abstract class AgeableMob extends PathfinderMob {
    /** Ticks a newborn takes to grow up. */
    public static final int BABY_START_AGE = -24000;

    private int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    /** The child of this mob and {@code partner}, or null when they have none (the default). */
    public @Nullable AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        // This gives null for every mob, where Minecraft leaves it abstract so each breedable kind
        // must make its child.
        return null;
    }

    public void setAge(int age) { this.age = age; }

    @Override
    public boolean isBaby() { return age < 0; }

    @Override
    public void setBaby(boolean baby) { setAge(baby ? BABY_START_AGE : 0); }


    @Override
    public void aiStep() {
        super.aiStep();
        if (!level().isClientSide() && isAlive()) {
            if (age < 0) age++;
            else if (age > 0) age--;
        }
    }
}
