// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

/** The fluid in a block: its kind and whether it is a source. */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState(Fluids.EMPTY, false);

    private final Fluid type;
    private final boolean source;

    public FluidState(Fluid type, boolean source) {
        this.type = type;
        this.source = source;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    /** The block this fluid stands as on its own: water or lava, or air for none. */
    public net.minecraft.world.level.block.state.BlockState createLegacyBlock() {
        if (type == Fluids.WATER) return net.minecraft.world.level.block.Blocks.WATER.defaultBlockState();
        if (type == Fluids.LAVA) return net.minecraft.world.level.block.Blocks.LAVA.defaultBlockState();
        return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }

    public boolean isSource() {
        return source;
    }

    /** Vanilla fluid tags are named after their fluid: {@code minecraft:water} holds water. */
    public boolean is(TagKey<Fluid> tag) {
        return !isEmpty() && tag.location().getNamespace().equals("minecraft")
                && tag.location().getPath().equals(type.name());
    }
}
