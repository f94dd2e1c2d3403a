// Stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEvent
package net.minecraft.world.level.gameevent;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** Something that happened in the world that listeners (sculk, wardens) can hear. */
public record GameEvent(String name, int notificationRadius) {
    /**
     * The game's constants are registered holders; these are bare records carrying their own name,
     * in no registry.
     */
    public static final GameEvent BLOCK_DESTROY = new GameEvent("block_destroy", 16);
    public static final GameEvent BLOCK_PLACE = new GameEvent("block_place", 16);
    public static final GameEvent EAT = new GameEvent("eat", 16);
    public static final GameEvent FLUID_PICKUP = new GameEvent("fluid_pickup", 16);

    /** Who or what caused the event. */
    public record Context(@Nullable Entity sourceEntity, @Nullable BlockState affectedState) {
        public static Context of(@Nullable Entity source) {
            return new Context(source, null);
        }

        public static Context of(@Nullable BlockState state) {
            return new Context(null, state);
        }
    }
}
