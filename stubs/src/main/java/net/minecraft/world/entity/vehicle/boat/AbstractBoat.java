// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.boat.AbstractBoat
package net.minecraft.world.entity.vehicle.boat;

import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** A boat or raft: floats on water and carries riders. */
public abstract class AbstractBoat extends Entity {
    private final Supplier<Item> dropItem;

    protected AbstractBoat(EntityType<? extends AbstractBoat> type, Level level, Supplier<Item> dropItem) {
        super(type, level);
        this.dropItem = dropItem;
    }

    /** The item the boat drops when broken. */
    public Item getDropItem() {
        return dropItem.get();
    }

    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    /** Where the boat is: in water, under it, on land, or in the air. */
    public enum Status {
        IN_WATER,
        UNDER_WATER,
        UNDER_FLOWING_WATER,
        ON_LAND,
        IN_AIR
    }

    /** Boats are solid to other entities. */
    @Override
    public boolean canBeCollidedWith(net.minecraft.world.entity.@org.jspecify.annotations.Nullable Entity other) {
        return true;
    }
}
