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

    private BlockTransformers() {
    }
}
