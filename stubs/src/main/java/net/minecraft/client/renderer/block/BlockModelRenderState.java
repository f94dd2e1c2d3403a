// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockModelRenderState
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A block model resolved for drawing; the stand-in keeps only which state it shows and draws nothing. */
public class BlockModelRenderState {
    BlockState state = Blocks.AIR.defaultBlockState();

    /** Hands the model to the collector at the pose. */
    public void submit(PoseStack pose, SubmitNodeCollector nodes, int light, int overlay, int outlineColor) {
    }
}
