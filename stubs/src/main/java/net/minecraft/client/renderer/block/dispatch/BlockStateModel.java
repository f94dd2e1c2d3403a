// Stand-in for Minecraft's net.minecraft.client.renderer.block.dispatch.BlockStateModel
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.util.RandomSource;

/** A baked block state model: the parts it draws. */
public interface BlockStateModel {

    Material.Baked particleMaterial();

    int materialFlags();
}
