// Stand-in for NeoForge's net.neoforged.neoforge.event.EventHooks
package net.neoforged.neoforge.event;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;

/** Where game code fires NeoForge's events. */
public final class EventHooks {
    private EventHooks() {
    }

    /** A chunk was sent to a player. */
    /** Asks listeners whether the tame may happen; true when one of them cancelled it. */
    public static boolean onAnimalTame(net.minecraft.world.entity.animal.Animal animal, net.minecraft.world.entity.player.Player tamer) {
        return net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.AnimalTameEvent(animal, tamer)).isCanceled();
    }

    /** Asks listeners whether {@code entity} may become {@code outcome} now; one may refuse and set the ticks until it tries again. */
    public static boolean canLivingConvert(net.minecraft.world.entity.LivingEntity entity,
            net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.LivingEntity> outcome,
            java.util.function.IntConsumer timer) {
        return !NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingConversionEvent.Pre(entity, outcome, timer)).isCanceled();
    }

    /** Tells listeners that {@code entity} became {@code outcome}. */
    public static void onLivingConvert(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.entity.LivingEntity outcome) {
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingConversionEvent.Post(entity, outcome));
    }

    public static void fireChunkSent(ServerPlayer player, LevelChunk chunk, ServerLevel level) {
        NeoForge.EVENT_BUS.post(new ChunkWatchEvent.Sent(player, chunk.getPos(), level));
    }

    /**
     * Fires the place event for the block now standing at the snapshot's position; true when it
     * was cancelled.
     */
    public static boolean onBlockPlace(net.minecraft.world.entity.@org.jspecify.annotations.Nullable Entity entity,
            net.neoforged.neoforge.common.util.BlockSnapshot snapshot, net.minecraft.core.Direction direction) {
        net.minecraft.core.BlockPos pos = snapshot.getPos();
        net.minecraft.world.level.block.state.BlockState against =
                snapshot.getLevel().getBlockState(pos.relative(direction.getOpposite()));
        var event = new net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent(snapshot, against, entity);
        return net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event).isCanceled();
    }
}
