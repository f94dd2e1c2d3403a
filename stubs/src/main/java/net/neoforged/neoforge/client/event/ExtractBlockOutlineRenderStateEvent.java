// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ExtractBlockOutlineRenderStateEvent
package net.neoforged.neoforge.client.event;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/** The outline of the block under the crosshair is being extracted; on the game bus. */
public class ExtractBlockOutlineRenderStateEvent extends Event {
    private final Level level;
    private final BlockPos pos;

    public ExtractBlockOutlineRenderStateEvent(Level level, BlockPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getBlockPos() {
        return pos;
    }
}
