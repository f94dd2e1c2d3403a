// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockModelResolver
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.world.level.block.state.BlockState;

/** Finds the model of a block state and loads it into a render state. */
public class BlockModelResolver {
    public void update(BlockModelRenderState target, BlockState state, BlockDisplayContext context) {
        // Only the state is stored and no model is looked up, unlike Minecraft.
        target.state = state;
    }
}
