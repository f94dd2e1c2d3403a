package com.melnevex.portals.mixin.spacesky;

import net.minecraft.world.level.biome.BiomeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads {@code BiomeManager.biomeZoomSeed}, the per dimension seed the sky uses. A rehomed seed
 * field shows up at boot.
 */
@Mixin(BiomeManager.class)
public interface SpaceSkySeedAccess {
    /**
     * Mixin resolves this field name when the class is transformed, so a renamed field fails at
     * load.
     */
    @Accessor("biomeZoomSeed")
    long melnevex$skySeed();
}
