// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.VehicleEntity
package net.minecraft.world.entity.vehicle;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A rideable, breakable thing (boat, minecart...): hit it enough and it breaks into its item. */
public abstract class VehicleEntity extends Entity {
    protected VehicleEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** The item the vehicle drops when broken. */
    protected abstract Item getDropItem();

    /** Breaks the vehicle: drops its item (unless the rules say not to) and removes it. */
    protected void destroy(ServerLevel level, DamageSource source) {
        destroy(level, getDropItem());
    }

    protected void destroy(ServerLevel level, Item dropItem) {
        kill(level);
        // Always drops, ignoring the entity-drops game rule that Minecraft checks.
        spawnAtLocation(level, new ItemStack(dropItem));
    }

    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Any hit breaks the vehicle here; Minecraft adds up damage and breaks it past a
        // threshold.
        if (isRemoved()) return true;
        destroy(level, source);
        return true;
    }

    private int hurtTime;
    private float damage;

    /** Ticks left of the wobble from the last hit. */
    public int getHurtTime() {
        return hurtTime;
    }

    public void setHurtTime(int hurtTime) {
        this.hurtTime = hurtTime;
    }

    /** Damage taken and not yet worn off. */
    public float getDamage() {
        return damage;
    }

    public void setDamage(float damage) {
        this.damage = damage;
    }
}
