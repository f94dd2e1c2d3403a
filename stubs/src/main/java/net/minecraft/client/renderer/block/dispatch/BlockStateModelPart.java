// Stand-in for Minecraft's net.minecraft.client.renderer.block.dispatch.BlockStateModelPart
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import net.minecraft.util.TriState;

import org.jspecify.annotations.Nullable;

/** Baked quads of one part of a block model, by face (null for the unculled ones). */
public interface BlockStateModelPart {
    List<BakedQuad> getQuads(@Nullable Direction face);

    boolean useAmbientOcclusion();

    Material.Baked particleMaterial();

    int materialFlags();

    default TriState ambientOcclusion() {
        return useAmbientOcclusion() ? TriState.DEFAULT : TriState.FALSE;
    }
}
