// Stand-in for NeoForge's net.neoforged.neoforge.client.event.PrepareRenderBuffersEvent
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.neoforged.bus.api.Event;

/** Fired before a frame draws, for mods to upload their buffers. */
public class PrepareRenderBuffersEvent extends Event {
    private final LevelRenderer levelRenderer;
    private final LevelRenderState levelRenderState;

    public PrepareRenderBuffersEvent(LevelRenderer levelRenderer, LevelRenderState levelRenderState) {
        this.levelRenderer = levelRenderer;
        this.levelRenderState = levelRenderState;
    }

    public LevelRenderer getLevelRenderer() {
        return levelRenderer;
    }

    public LevelRenderState getLevelRenderState() {
        return levelRenderState;
    }
}
