// Stand-in for Minecraft's net.minecraft.world.entity.animal.wolf.Wolf
package net.minecraft.world.entity.animal.wolf;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

/** A wolf, which can be tamed. */
public class Wolf extends TamableAnimal {
    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
    }

    /** Bones fed to a wild wolf tame it, one time in three, unless a listener refuses the tame; it then sits. */
    @Override
    public net.minecraft.world.InteractionResult mobInteract(net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand) {
        net.minecraft.world.item.ItemStack stack = player.getItemInHand(hand);
        if (isTame() || !stack.is(net.minecraft.world.item.Items.BONE)) return super.mobInteract(player, hand);
        if (!level().isClientSide()) {
            usePlayerItem(player, hand, stack);
            // Neither outcome shows hearts or smoke, and the wolf's path and target are not
            // cleared, as Minecraft does on taming.
            if (random.nextInt(3) == 0 && !net.neoforged.neoforge.event.EventHooks.onAnimalTame(this, player)) {
                tame(player);
                setOrderedToSit(true);
            }
        }
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** A young one of the same kind. */
    @Override
    public Wolf getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return (Wolf) getType().create(level, EntitySpawnReason.BREEDING);
    }
}
