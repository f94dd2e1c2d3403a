// Stand-in for Minecraft's net.minecraft.client.renderer.state.GameRenderState
package net.minecraft.client.renderer.state;

/** What a frame draws, extracted before drawing: here its lightmap inputs. */
public class GameRenderState {
    public final LightmapRenderState lightmapRenderState = new LightmapRenderState();
}
