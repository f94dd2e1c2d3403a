// Stand-in for NeoForge's net.neoforged.neoforge.common.CommonHooks
package net.neoforged.neoforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Where game code fires NeoForge's common events and reads their results. */
public final class CommonHooks {
    private CommonHooks() {
    }

    /** Fires the right-click-on-block event and gives it back, possibly cancelled or changed. */
    public static PlayerInteractEvent.RightClickBlock onRightClickBlock(Player player, InteractionHand hand, BlockPos pos,
            BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit.getDirection());
        NeoForge.EVENT_BUS.post(event);
        return event;
    }

    /**
     * One tick of breath: eyes out of water (or an invulnerable player) breathe; listeners of
     * {@link net.neoforged.neoforge.event.entity.living.LivingBreatheEvent} may change that. Breathing wins air back, else it is spent.
     */
    public static void onLivingBreathe(net.minecraft.world.entity.LivingEntity entity, int consumeAirAmount, int refillAirAmount) {
        // This stub checks only water at the eyes and invulnerability, and deals no drowning
        // damage when air runs out. NeoForge's hook also handles water breathing and drowning.
        boolean canBreathe = !entity.isEyeInFluid(net.minecraft.tags.FluidTags.WATER)
                || entity instanceof Player player && player.getAbilities().invulnerable;
        var event = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingBreatheEvent(
                entity, canBreathe, consumeAirAmount, refillAirAmount));
        if (event.canBreathe()) entity.setAirSupply(Math.min(entity.getAirSupply() + event.getRefillAirAmount(), entity.getMaxAirSupply()));
        else entity.setAirSupply(entity.getAirSupply() - event.getConsumeAirAmount());
    }

    /** Fires the change-target event for {@code entity} about to target {@code target}, and gives it back. */
    public static net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent onLivingChangeTarget(
            net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.entity.@org.jspecify.annotations.Nullable LivingEntity target,
            net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent.ILivingTargetType targetType) {
        var event = new net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent(entity, target, targetType);
        NeoForge.EVENT_BUS.post(event);
        return event;
    }

    /** The visibility multiplier of {@code entity} seen by {@code looking}, after listeners change it. */
    public static double getEntityVisibilityMultiplier(net.minecraft.world.entity.LivingEntity entity,
            net.minecraft.world.entity.@org.jspecify.annotations.Nullable Entity looking, double original) {
        var event = new net.neoforged.neoforge.event.entity.living.LivingEvent.LivingVisibilityEvent(entity, looking, original);
        NeoForge.EVENT_BUS.post(event);
        return Math.max(0.0, event.getVisibilityModifier());
    }

    /** Posts the break event for a player about to break a block; the event says whether it was cancelled. */
    public static net.neoforged.neoforge.event.level.block.BreakBlockEvent fireBlockBreak(net.minecraft.world.level.Level level,
            net.minecraft.world.level.GameType gameType, net.minecraft.server.level.ServerPlayer player,
            net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        // The same event a player's own break fires.
        var event = new net.neoforged.neoforge.event.level.block.BreakBlockEvent(level, pos, state, player);
        // The gameType argument is ignored here. NeoForge's hook uses it to cancel the event in
        // advance for players who may not break the block.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
        return event;
    }
}
