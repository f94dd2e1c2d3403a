// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/** Fired when a player tries to sleep in a bed; listeners may refuse it by setting a problem, or clear vanilla's. */
public class CanPlayerSleepEvent extends PlayerEvent {
    private final BlockPos pos;
    /**
     * This stub has no setProblem, so listeners cannot set or clear the problem as NeoForge's can.
     */
    private Player.@Nullable BedSleepingProblem problem;

    public CanPlayerSleepEvent(ServerPlayer player, BlockPos pos, Player.@Nullable BedSleepingProblem problem) {
        super(player);
        this.pos = pos;
        this.problem = problem;
    }

    @Override
    public ServerPlayer getEntity() {
        return (ServerPlayer) super.getEntity();
    }

    /** The bed's position. */
    public BlockPos getPos() {
        return pos;
    }

    /** Why sleep is refused; null when it is allowed. */
    public Player.@Nullable BedSleepingProblem getProblem() {
        return problem;
    }


}
