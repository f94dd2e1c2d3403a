// Stand-in for Minecraft's net.minecraft.world.entity.animal.cow.Cow
package net.minecraft.world.entity.animal.cow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/** A cow. */
public class Cow extends Animal {
    public Cow(EntityType<? extends Cow> type, Level level) {
        super(type, level);
    }

    /** Wheat feeds a cow into love. */
    @Override
    public boolean isFood(net.minecraft.world.item.ItemStack stack) {
        return stack.is(net.minecraft.world.item.Items.WHEAT);
    }

    /** A cow in love seeks out a partner. */
    @Override
    protected void registerGoals() {
        // Only breeding; Minecraft's cow also floats, panics, follows food and its parents, and
        // wanders.
        goalSelector.addGoal(2, new net.minecraft.world.entity.ai.goal.BreedGoal(this, 1.0));
    }

    /** A young one of the same kind. */
    @Override
    public Cow getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return (Cow) getType().create(level, EntitySpawnReason.BREEDING);
    }
}
