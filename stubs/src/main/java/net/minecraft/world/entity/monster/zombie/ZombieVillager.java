// Stand-in for Minecraft's net.minecraft.world.entity.monster.zombie.ZombieVillager
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A zombie villager, which can be cured. */
public class ZombieVillager extends Zombie {
    /** Ticks left until the cure ends; -1 when not being cured. */
    private int conversionTime = -1;

    public ZombieVillager(EntityType<? extends ZombieVillager> type, Level level) {
        super(type, level);
    }

    /** A golden apple fed while it is weakened begins its cure, which ends three to five minutes later. */
    @Override
    public net.minecraft.world.InteractionResult mobInteract(net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand) {
        net.minecraft.world.item.ItemStack stack = player.getItemInHand(hand);
        if (!stack.is(net.minecraft.world.item.Items.GOLDEN_APPLE) || !hasEffect(net.minecraft.world.effect.MobEffects.WEAKNESS)
                || conversionTime >= 0) {
            return super.mobInteract(player, hand);
        }
        if (!player.hasInfiniteMaterials()) stack.shrink(1);
        if (!level().isClientSide()) {
            // Unlike Minecraft, this stub gives no Strength effect for the length of the cure.
            conversionTime = 3600 + random.nextInt(2401);
            removeEffect(net.minecraft.world.effect.MobEffects.WEAKNESS);
        }
        return net.minecraft.world.InteractionResult.SUCCESS_SERVER;
    }

    /** The cure counts down; at its end, unless a listener holds it off, the zombie villager becomes a villager. */
    @Override
    public void tick() {
        // Minecraft counts faster near iron bars and beds; this stub always counts one per tick.
        if (level() instanceof net.minecraft.server.level.ServerLevel level && isAlive() && conversionTime > 0 && --conversionTime == 0) {
            // Held off, it tries again after the ticks the listener set, else on the next tick.
            conversionTime = 1;
            if (net.neoforged.neoforge.event.EventHooks.canLivingConvert(this, net.minecraft.world.entity.EntityTypes.VILLAGER,
                    timer -> conversionTime = timer)) {
                net.minecraft.world.entity.npc.villager.Villager villager =
                        net.minecraft.world.entity.EntityTypes.VILLAGER.create(level, net.minecraft.world.entity.EntitySpawnReason.CONVERSION);
                villager.snapTo(getX(), getY(), getZ(), getYRot(), getXRot());
                // Only the name carries over here; Minecraft also passes on profession, trades and
                // gossip.
                villager.setCustomName(getCustomName());
                level.addFreshEntity(villager);
                discard();
                net.neoforged.neoforge.event.EventHooks.onLivingConvert(this, villager);
                return;
            }
        }
        super.tick();
    }
}
