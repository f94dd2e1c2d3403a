// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.TemptGoal
package net.minecraft.world.entity.ai.goal;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.function.Predicate;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Follows a player holding something it wants. */
public class TemptGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speedModifier;
    private final Predicate<ItemStack> items;
    protected @Nullable Player player;

    /**
     * canScare is ignored; in Minecraft it makes the mob give up when a nearby player moves or
     * turns.
     */
    public TemptGoal(PathfinderMob mob, double speedModifier, Predicate<ItemStack> items, boolean canScare) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.items = items;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    private boolean tempts(Player player) {
        return items.test(player.getMainHandItem()) || items.test(player.getOffhandItem());
    }

    @Override
    public boolean canUse() {
        player = mob.level().getEntitiesOfClass(Player.class, mob.getBoundingBox().inflate(10.0),
                        p -> p.isAlive() && !p.isSpectator() && tempts(p))
                .stream().min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
        return player != null;
    }

    @Override
    public boolean canContinueToUse() {
        return player != null && player.isAlive() && tempts(player) && mob.distanceToSqr(player) < 144.0;
    }

    @Override
    public void stop() {
        // Minecraft then waits before reuse; the stub can restart at once.
        player = null;
        mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        if (player == null) return;
        mob.getLookControl().setLookAt(player);
        if (mob.distanceToSqr(player) < 6.25) mob.getNavigation().stop();
        else mob.getNavigation().moveTo(player, speedModifier);
    }

}
