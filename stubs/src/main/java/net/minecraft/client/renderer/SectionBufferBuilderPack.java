// Stand-in for Minecraft's net.minecraft.client.renderer.SectionBufferBuilderPack
package net.minecraft.client.renderer;

/** The vertex buffers one section compile writes into, one per layer; the stand-in holds none. */
public class SectionBufferBuilderPack implements AutoCloseable {
    /**
     * This stub frees nothing, unlike the game.
     */
    @Override
    public void close() {
    }
}
