// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A stack of items lying loose in the world. */
public class ItemEntity extends Entity {
    public static final EntityType<ItemEntity> TYPE = new EntityType<>(ItemEntity::new, 0.25F, 0.25F);

    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(TYPE, level);
        setPos(x, y, z);
        this.item = item;
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item, double dx, double dy, double dz) {
        this(level, x, y, z, item);
        setDeltaMovement(dx, dy, dz);
    }

    private java.util.@org.jspecify.annotations.Nullable UUID thrower;
    private java.util.@org.jspecify.annotations.Nullable UUID target;

    /** Who threw the item. */
    public void setThrower(Entity thrower) { this.thrower = thrower.getUUID(); }

    /** The thrower, when it is in this level. */
    public @org.jspecify.annotations.Nullable Entity getOwner() {
        if (thrower == null || level() == null) return null;
        for (Entity entity : level().entities()) if (thrower.equals(entity.getUUID())) return entity;
        return null;
    }

    /** The one player allowed to pick the item up, or null for anyone. */
    public java.util.@org.jspecify.annotations.Nullable UUID getTarget() { return target; }
    public void setTarget(java.util.@org.jspecify.annotations.Nullable UUID target) { this.target = target; }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.storeNullable("Thrower", net.minecraft.core.UUIDUtil.CODEC, thrower);
        output.storeNullable("Owner", net.minecraft.core.UUIDUtil.CODEC, target);
        // Age and pickup delay are not saved, unlike Minecraft, so a reloaded item can be picked
        // up at once.
        if (!item.isEmpty()) output.store("Item", ItemStack.CODEC, item);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        super.readAdditionalSaveData(input);
        thrower = input.read("Thrower", net.minecraft.core.UUIDUtil.CODEC).orElse(null);
        target = input.read("Owner", net.minecraft.core.UUIDUtil.CODEC).orElse(null);
        item = input.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack item) { this.item = item; }

    public void setPickUpDelay(int ticks) { this.pickupDelay = ticks; }

    /** The usual half-second before it can be picked up. */
    public void setDefaultPickUpDelay() { setPickUpDelay(10); }

    public void setNoPickUpDelay() { setPickUpDelay(0); }

    public boolean hasPickUpDelay() { return pickupDelay > 0; }

    private int age;
    private boolean unlimitedLifetime;

    /** The item never despawns. */
    public void setUnlimitedLifetime() {
        unlimitedLifetime = true;
        age = -32768;
    }


    /** On the server the item floats up in water, else falls, moves against the blocks, and slows (more on the ground). */
    @Override
    public void tick() {
        super.tick();
        // A delay of 32767, Minecraft's never-pickup value, counts down here like any other.
        if (pickupDelay > 0) pickupDelay--;
        if (level().isClientSide()) return;
        net.minecraft.world.phys.Vec3 v = getDeltaMovement();
        if (isInWater()) setFluidMovement(0.99F);
        else setDeltaMovement(v.x, v.y - getGravity(), v.z);
        move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
        // Fixed 0.6 ground friction; Minecraft uses the block underfoot, so items slide further on
        // ice there.
        double across = onGround() ? 0.6 * 0.98 : 0.98;
        v = getDeltaMovement();
        setDeltaMovement(v.x * across, v.y * 0.98, v.z * across);
    }

    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    /** Slows the item as it floats up through a fluid: {@code friction} scales its motion each tick. */
    public void setFluidMovement(double friction) {
        net.minecraft.world.phys.Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x * friction, v.y + (v.y < 0.06 ? 0.0005F : 0.0F), v.z * friction);
    }

    /**
     * A player touching the item picks it up once its delay is over (and it is for anyone or that player), as
     * {@code ItemEntityPickupEvent.Pre}'s listeners leave it: what fits goes into the inventory, {@code .Post} is
     * told of the stack as it was, and the item is gone once nothing is left of it.
     */
    @Override
    public void playerTouch(net.minecraft.world.entity.player.Player player) {
        if (level().isClientSide() || item.isEmpty()) return;
        var bus = net.neoforged.neoforge.common.NeoForge.EVENT_BUS;
        var may = bus.post(new net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent.Pre(player, this)).canPickup();
        if (may.isFalse() || (may.isDefault() && (hasPickUpDelay() || (target != null && !target.equals(player.getUUID()))))) return;
        ItemStack original = item.copy();
        // Minecraft also plays the pickup animation and counts the pickup stat; neither happens
        // here.
        player.getInventory().add(item);
        if (item.getCount() == original.getCount()) return;
        bus.post(new net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent.Post(player, this, original));
        if (item.isEmpty()) discard();
    }

    /** Ticks the item has lain in the world. */
    public int getAge() {
        // Stays at 0, or -32768 after setUnlimitedLifetime, because tick never advances it;
        // Minecraft counts it up each tick and despawns the item at 6000.
        return age;
    }
}
