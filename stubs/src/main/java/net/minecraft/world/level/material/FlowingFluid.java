// Stand-in for Minecraft's net.minecraft.world.level.material.FlowingFluid
package net.minecraft.world.level.material;

/** A fluid that spreads from its sources, such as water and lava. */
public abstract class FlowingFluid extends Fluid {
    protected FlowingFluid(String name) {
        super(name);
    }

    /** Whether two sources next to each other make a new source in the level. */
    protected abstract boolean canConvertToSource(net.minecraft.server.level.ServerLevel level);

    // The game declares these here too; a spreading fluid's height, flow and ticks are its own.
    @Override
    protected float getOwnHeight(FluidState state) {
        return super.getOwnHeight(state);
    }

    /** Toward each side by how much lower the same fluid stands there. */
    @Override
    protected net.minecraft.world.phys.Vec3 getFlow(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos,
            FluidState state) {
        double x = 0;
        double z = 0;
        for (net.minecraft.core.Direction side : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            FluidState there = level.getFluidState(pos.relative(side));
            if (there.isEmpty() || !there.getType().isSame(this)) continue;
            // Raw amount differences are summed, unlike Minecraft, which normalises its flow
            // vector.
            int drop = state.getAmount() - there.getAmount();
            x += side.getStepX() * drop;
            z += side.getStepZ() * drop;
        }
        return new net.minecraft.world.phys.Vec3(x, 0, z);
    }

    @Override
    protected void tick(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState block, FluidState state) {
        // Does nothing, because Fluid's tick is empty here; Minecraft's flowing fluids spread on a
        // tick.
        super.tick(level, pos, block, state);
    }
}
