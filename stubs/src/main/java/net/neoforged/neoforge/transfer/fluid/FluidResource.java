// Stand-in for NeoForge's net.neoforged.neoforge.transfer.fluid.FluidResource
package net.neoforged.neoforge.transfer.fluid;

import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

/** A fluid kind without an amount. */
public final class FluidResource {
    public static final FluidResource EMPTY = new FluidResource(Fluids.EMPTY);

    private final Fluid fluid;

    private FluidResource(Fluid fluid) {
        this.fluid = fluid;
    }

    public static FluidResource of(Fluid fluid) {
        return fluid == null || fluid == Fluids.EMPTY ? EMPTY : new FluidResource(fluid);
    }

    /**
     * This stub keeps only the fluid, so stacks that differ only in data components become equal
     * resources, unlike NeoForge, whose FluidResource also carries the stack's components.
     */
    public static FluidResource of(FluidStack stack) {
        return stack.isEmpty() ? EMPTY : of(stack.getFluid());
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY;
    }

    public Fluid getFluid() {
        return fluid;
    }

    public boolean is(Fluid other) {
        return fluid == other;
    }

    public boolean isSame(FluidStack stack) {
        return stack.getFluid() == fluid;
    }

    public FluidStack toStack(int amount) {
        return new FluidStack(fluid, amount);
    }

    public Component getHoverName() {
        return Component.translatable("fluid.minecraft." + fluid.name());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FluidResource r && r.fluid == fluid;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(fluid);
    }

    @Override
    public String toString() {
        return "FluidResource{" + fluid.name() + "}";
    }


    /** The fluid's type, named after the fluid. */
    public net.neoforged.neoforge.fluids.FluidType getFluidType() {
        return new net.neoforged.neoforge.fluids.FluidType("fluid_type.minecraft." + fluid.name());
    }
}
