// Stand-in for Minecraft's net.minecraft.world.entity.animal.goat.Goat
package net.minecraft.world.entity.animal.goat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** A goat. */
public class Goat extends Animal {
    public Goat(EntityType<? extends Goat> type, Level level) {
        super(type, level);
    }

    /** A kid of the same kind. */
    @Override
    public Goat getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return (Goat) getType().create(level, EntitySpawnReason.BREEDING);
    }

    /**
     * Checks for wheat itself, while Minecraft's goat tests the goat food item tag instead.
     */
    @Override
    public boolean isFood(ItemStack stack) {
        return stack.is(Items.WHEAT);
    }
}
