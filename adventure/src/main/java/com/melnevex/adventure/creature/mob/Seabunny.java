/*
 * Adds bucket capture and contact poison to a passive creature. Using a water bucket on it runs
 * the shared Bucketable pickup, which stores its health through saveToBucketTag and hands back
 * getBucketItemStack. Releasing it restores that health through loadFromBucketTag. The fromBucket
 * flag is saved with the entity and keeps a released seabunny from despawning.
 */
package com.melnevex.adventure.creature.mob;

import com.melnevex.adventure.creature.CreatureItems;
import com.melnevex.adventure.creature.PassiveCreature;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.animal.Bucketable;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A tiny fluffy sea slug. It can be scooped up in a water bucket like a fish, and its skin is
 * toxic: whatever strikes it in melee is poisoned.
 */
public class Seabunny extends PassiveCreature implements Bucketable {

    /** Poison given to an attacker: five seconds. */
    private static final int POISON_TICKS = 100;

    /**
     * Set through setFromBucket when it is released from a bucket. It drives despawning and
     * persistence.
     */
    private boolean fromBucket;

    public Seabunny(EntityType<? extends Seabunny> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // 3 health and 0.4 speed.
        return passiveAttributes(3.0, 0.4);
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // A bucket pickup result wins when there is one; otherwise the usual passive-creature
        // interaction runs.
        return Bucketable.bucketMobPickup(player, hand, this).orElseGet(() -> super.mobInteract(player, hand));
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Only a hand-to-hand hit touches the skin; arrows and the like are spared.
        if (source.getDirectEntity() instanceof LivingEntity attacker && attacker == source.getEntity()) {
            // The poison goes on before super.hurtServer handles the damage, so it does not depend
            // on the hit's outcome. The effect is Poison I, credited to this seabunny.
            attacker.addEffect(new MobEffectInstance(MobEffects.POISON, POISON_TICKS, 0), this);
        }
        return super.hurtServer(level, source, amount);
    }

    @Override
    public boolean fromBucket() {
        return fromBucket;
    }

    @Override
    public void setFromBucket(boolean fromBucket) {
        this.fromBucket = fromBucket;
    }

    @Override
    public void saveToBucketTag(ItemStack bucket) {
        // The bucket keeps its health, so a wounded seabunny is not healed by a trip in it.
        CustomData.update(DataComponents.BUCKET_ENTITY_DATA, bucket, tag -> tag.putFloat("Health", getHealth()));
    }

    @Override
    public void loadFromBucketTag(CompoundTag tag) {
        // A bucket with no saved health releases it at full health.
        setHealth(tag.getFloatOr("Health", getMaxHealth()));
    }

    @Override
    public ItemStack getBucketItemStack() {
        // Picking it up gives the seabunny bucket item.
        return new ItemStack(CreatureItems.SEABUNNY_BUCKET.get());
    }

    @Override
    public SoundEvent getPickupSound() {
        return SoundEvents.BUCKET_FILL_FISH;
    }

    /** Let out of a bucket, it stays; otherwise it may despawn like other small sea life. */
    @Override
    public boolean removeWhenFarAway(double distance) {
        // A custom name keeps it as well.
        return !fromBucket && !hasCustomName();
    }

    @Override
    public boolean requiresCustomPersistence() {
        // Adds fromBucket to the base reasons for staying saved, matching removeWhenFarAway.
        return super.requiresCustomPersistence() || fromBucket;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("FromBucket", fromBucket);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A save without the key reads as false, so that seabunny may despawn.
        fromBucket = input.getBooleanOr("FromBucket", false);
    }
}
