// Stand-in for Minecraft's net.minecraft.world.entity.projectile.arrow.AbstractArrow
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** An arrow of any kind: plain, tipped or spectral, or a trident. */
public abstract class AbstractArrow extends Projectile {
    /** Who may pick the arrow up once it has landed. */
    public enum Pickup {
        DISALLOWED,
        ALLOWED,
        CREATIVE_ONLY
    }

    public Pickup pickup = Pickup.DISALLOWED;
    private ItemStack pickupItemStack = ItemStack.EMPTY;
    private @Nullable ItemStack firedFromWeapon;
    private boolean critArrow;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    /** An arrow at a place, carrying {@code pickupItemStack}, shot from {@code firedFromWeapon} if any. */
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level,
            ItemStack pickupItemStack, @Nullable ItemStack firedFromWeapon) {
        this(type, level);
        this.pickupItemStack = pickupItemStack.copy();
        this.firedFromWeapon = firedFromWeapon == null ? null : firedFromWeapon.copy();
        setPos(x, y, z);
    }

    /** An arrow shot by {@code owner} from its eyes; players' arrows can be picked up again. */
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level,
            ItemStack pickupItemStack, @Nullable ItemStack firedFromWeapon) {
        this(type, owner.getX(), owner.getEyeY() - 0.1F, owner.getZ(), level, pickupItemStack, firedFromWeapon);
        setOwner(owner);
        // Pickup follows the owner only in this constructor; Minecraft's AbstractArrow does it in
        // setOwner, so a later change of owner to a player also allows pickup.
        if (owner instanceof net.minecraft.world.entity.player.Player) pickup = Pickup.ALLOWED;
    }

    /** The stack the arrow gives back when picked up, as it was when shot. */
    public ItemStack getPickupItemStackOrigin() {
        return pickupItemStack;
    }

    /** The bow or crossbow the arrow came from, or null. */
    public @Nullable ItemStack getWeaponItem() {
        return firedFromWeapon;
    }

    public boolean isCritArrow() {
        return critArrow;
    }

    public void setCritArrow(boolean critArrow) {
        this.critArrow = critArrow;
    }


}
