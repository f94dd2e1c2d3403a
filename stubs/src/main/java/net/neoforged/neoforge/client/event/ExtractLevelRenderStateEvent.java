// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.neoforged.bus.api.Event;

/** Fired as a frame's level render state is extracted, for mods to add their own. */
public class ExtractLevelRenderStateEvent extends Event {
    private final ClientLevel level;
    private final Camera camera;
    private final LevelRenderState renderState;

    public ExtractLevelRenderStateEvent(ClientLevel level, Camera camera, LevelRenderState renderState) {
        this.level = level;
        this.camera = camera;
        this.renderState = renderState;
    }

    public ClientLevel getLevel() {
        return level;
    }

    public Camera getCamera() {
        return camera;
    }

    public LevelRenderState getRenderState() {
        return renderState;
    }
}
