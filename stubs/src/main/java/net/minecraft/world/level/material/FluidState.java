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
        // Matching is by identity, so flowing water gives air here, where Minecraft gives a water
        // block at its level.
        if (type == Fluids.WATER) return net.minecraft.world.level.block.Blocks.WATER.defaultBlockState();
        if (type == Fluids.LAVA) return net.minecraft.world.level.block.Blocks.LAVA.defaultBlockState();
        return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }

    /** Which way the fluid pushes, as its fluid says. */
    public net.minecraft.world.phys.Vec3 getFlow(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return type.getFlow(level, pos, this);
    }

    public boolean isSource() {
        return source;
    }

    /** Vanilla fluid tags are named after their fluid: {@code minecraft:water} holds water. */
    public boolean is(TagKey<Fluid> tag) {
        // Flowing water is not in minecraft:water by this check, unlike Minecraft, which reads tag
        // membership from the registry.
        return !isEmpty() && tag.location().getNamespace().equals("minecraft")
                && tag.location().getPath().equals(type.name());
    }

    /** How full the block is, in eighths: a source is 8, an empty block 0. */
    public int getAmount() {
        if (isEmpty()) return 0;
        return amount > 0 ? amount : source ? 8 : 7;
    }

    private int amount;

    /** A flowing fluid that fills {@code amount} eighths of its block. */
    public FluidState(Fluid type, int amount) {
        this(type, amount >= 8);
        this.amount = Math.max(0, Math.min(8, amount));
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    /** How high the fluid stands in its block, as its fluid says. */
    public float getOwnHeight() {
        return type.getOwnHeight(this);
    }

    /** How high the fluid stands in its block, in blocks: a full block when the same fluid lies above. */
    public float getHeight(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        FluidState above = level.getFluidState(pos.above());
        return !isEmpty() && above.getType().isSame(type) ? 1.0F : getOwnHeight();
    }

    /** A scheduled fluid tick at the position, run by its fluid. */
    public void tick(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state) {
        type.tick(level, pos, state, this);
    }
}
