// Stand-in for Minecraft's net.minecraft.world.item.NameTagItem
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/** A name tag: used on a creature it gives the creature its name, and is used up. */
public class NameTagItem extends Item {
    public NameTagItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        // Unlike the game, this stub does not check whether the entity type can be saved before
        // naming it.
        if (name == null || target instanceof Player || !target.isAlive()) return InteractionResult.PASS;
        if (!player.level().isClientSide()) {
            target.setCustomName(name);
            if (target instanceof Mob mob) mob.setPersistenceRequired();
            stack.shrink(1);
        }
        return InteractionResult.SUCCESS;
    }
}
