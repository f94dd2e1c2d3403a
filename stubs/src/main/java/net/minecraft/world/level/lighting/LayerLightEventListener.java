// Stand-in for Minecraft's net.minecraft.world.level.lighting.LayerLightEventListener
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

import org.jspecify.annotations.Nullable;

/** One layer (sky or block) of a level's light. */
public interface LayerLightEventListener {
    /** The section's stored light, or null when it holds none. */
    @Nullable DataLayer getDataLayerData(SectionPos pos);

    int getLightValue(BlockPos pos);
}
