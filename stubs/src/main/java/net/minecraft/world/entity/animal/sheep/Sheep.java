// Stand-in for Minecraft's net.minecraft.world.entity.animal.sheep.Sheep
package net.minecraft.world.entity.animal.sheep;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/** A sheep, with wool of a colour. */
public class Sheep extends Animal {
    private net.minecraft.world.item.DyeColor color = net.minecraft.world.item.DyeColor.WHITE;

    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
    }

    /** The colour of the sheep's wool. */
    public net.minecraft.world.item.DyeColor getColor() {
        return color;
    }

    public void setColor(net.minecraft.world.item.DyeColor color) {
        this.color = color;
    }

    @Override
    public Sheep getBreedOffspring(ServerLevel level, AgeableMob partner) {
        // The lamb keeps the default white wool; Minecraft mixes its parents' colours.
        return (Sheep) getType().create(level, EntitySpawnReason.BREEDING);
    }
}
