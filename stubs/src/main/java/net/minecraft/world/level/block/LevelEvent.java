// Stand-in for Minecraft's net.minecraft.world.level.block.LevelEvent
package net.minecraft.world.level.block;

/** Ids of the level events a client plays. */
public final class LevelEvent {
    public static final int PARTICLES_DESTROY_BLOCK = 2001;

    private LevelEvent() {
    }
}
