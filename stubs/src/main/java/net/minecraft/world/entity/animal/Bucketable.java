// Stand-in for Minecraft's net.minecraft.world.entity.animal.Bucketable
package net.minecraft.world.entity.animal;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** A creature that can be scooped up in a water bucket. */
public interface Bucketable {
    boolean fromBucket();

    void setFromBucket(boolean fromBucket);

    void saveToBucketTag(ItemStack bucket);

    void loadFromBucketTag(CompoundTag tag);

    ItemStack getBucketItemStack();

    SoundEvent getPickupSound();

    /**
     * A player holding a water bucket scoops the creature up: the bucket becomes the creature's
     * filled bucket and the creature leaves the world. Empty when the hand holds no water bucket.
     */
    static <T extends LivingEntity & Bucketable> Optional<InteractionResult> bucketMobPickup(Player player,
            InteractionHand hand, T creature) {
        ItemStack held = player.getItemInHand(hand);
        if (!held.is(Items.WATER_BUCKET) || !creature.isAlive()) {
            return Optional.empty();
        }
        creature.playSound(creature.getPickupSound(), 1.0F, 1.0F);
        ItemStack filled = creature.getBucketItemStack();
        creature.saveToBucketTag(filled);
        // Unlike Minecraft, the hand and inventory change only on the server, and no filled-bucket
        // advancement is triggered.
        if (!creature.level().isClientSide()) {
            if (player.hasInfiniteMaterials()) {
                if (!player.getInventory().add(filled)) player.drop(filled, false);
            } else if (held.getCount() == 1) {
                player.setItemInHand(hand, filled);
            } else {
                held.shrink(1);
                if (!player.getInventory().add(filled)) player.drop(filled, false);
            }
        }
        creature.discard();
        return Optional.of(InteractionResult.SUCCESS);
    }
}
