// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Makes the renderer of a block entity type once the client's models are loaded. */
@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity, S extends BlockEntityRenderState> {
    BlockEntityRenderer<T, S> create(Context context);

    /** What a renderer may take from the client when it is made; the stand-in has nothing to give. */
    final class Context {
    }
}
