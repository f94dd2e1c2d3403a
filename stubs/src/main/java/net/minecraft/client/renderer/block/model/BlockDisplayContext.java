// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.BlockDisplayContext
package net.minecraft.client.renderer.block.model;

/** The setting a block model is resolved for (outside a level, e.g. carried by an entity). */
public final class BlockDisplayContext {
    private BlockDisplayContext() {
    }

    public static BlockDisplayContext create() {
        return new BlockDisplayContext();
    }
}
