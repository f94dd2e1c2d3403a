// Stand-in for Minecraft's net.minecraft.world.item.MobBucketItem
package net.minecraft.world.item;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.material.Fluid;

/** A bucket of fluid with a creature in it, let out where the bucket is emptied. */
public class MobBucketItem extends BucketItem {
    private final EntityType<? extends Mob> type;

    /**
     * The emptying sound is dropped here, so nothing plays when the bucket is poured, unlike the
     * game, which plays it.
     */
    public MobBucketItem(EntityType<? extends Mob> type, Fluid content, SoundEvent emptySound, Item.Properties properties) {
        super(content, properties);
        this.type = type;
    }

    /** The creature comes out where the water was poured, taking what its bucket kept of it. */
    @Override
    public void checkExtraContent(net.minecraft.world.entity.@org.jspecify.annotations.Nullable LivingEntity user,
            net.minecraft.world.level.Level level, ItemStack stack, net.minecraft.core.BlockPos pos) {
        if (!(level instanceof net.minecraft.server.level.ServerLevel)) return;
        Mob mob = type.create(level, net.minecraft.world.entity.EntitySpawnReason.BUCKET);
        if (mob == null) return;
        mob.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        if (mob instanceof net.minecraft.world.entity.animal.Bucketable bucketable) {
            bucketable.loadFromBucketTag(stack.getOrDefault(net.minecraft.core.component.DataComponents.BUCKET_ENTITY_DATA,
                    net.minecraft.world.item.component.CustomData.EMPTY).copyTag());
            bucketable.setFromBucket(true);
        }
        level.addFreshEntity(mob);
    }

}
