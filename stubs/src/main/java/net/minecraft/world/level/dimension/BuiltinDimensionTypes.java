// Stand-in for Minecraft's net.minecraft.world.level.dimension.BuiltinDimensionTypes
package net.minecraft.world.level.dimension;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Keys of the vanilla dimension types. */
public final class BuiltinDimensionTypes {
    /**
     * The game also defines NETHER, END and OVERWORLD_CAVES keys here.
     */
    public static final ResourceKey<DimensionType> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION_TYPE, Identifier.withDefaultNamespace("overworld"));

    private BuiltinDimensionTypes() {
    }
}
