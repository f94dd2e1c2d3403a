// Stand-in for Minecraft's net.minecraft.world.item.component.BlockTransformers
package net.minecraft.world.item.component;

import net.minecraft.core.component.BlockTransformer;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The vanilla block transformers. */
public final class BlockTransformers {
    /** Stripping logs and wood, scraping copper, as axes do. */
    public static final ResourceKey<BlockTransformer> AXE =
            ResourceKey.create(Registries.BLOCK_TRANSFORMER, Identifier.withDefaultNamespace("axe"));

    /** The axe's transformer: a block strips to what NeoForge's strippables data map names, keeping its axis. */
    public static final net.minecraft.core.Holder<BlockTransformer> AXE_HOLDER = new net.minecraft.core.Holder.Reference<>(AXE, state -> {
        var strippable = state.typeHolder().getData(net.neoforged.neoforge.registries.datamaps.builtin.NeoForgeDataMaps.STRIPPABLES);
        if (strippable == null) return null;
        var stripped = strippable.strippedBlock().defaultBlockState();
        var axis = net.minecraft.world.level.block.state.properties.BlockStateProperties.AXIS;
        return state.hasProperty(axis) && stripped.hasProperty(axis) ? stripped.setValue(axis, state.getValue(axis)) : stripped;
    });

    private BlockTransformers() {
    }
}
