// Stand-in for NeoForge's net.neoforged.neoforge.client.model.block.CustomUnbakedBlockStateModel
package net.neoforged.neoforge.client.model.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ResolvableModel;

/** A blockstate model type of a mod, read from blockstate files by its codec. */
public interface CustomUnbakedBlockStateModel extends ResolvableModel {
    MapCodec<? extends CustomUnbakedBlockStateModel> codec();

    BlockStateModel bake(ModelBaker baker);
}
