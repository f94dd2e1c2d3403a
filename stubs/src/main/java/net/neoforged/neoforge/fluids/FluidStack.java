// Stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidStack
package net.neoforged.neoforge.fluids;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** An amount of one fluid, in millibuckets. */
public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(Fluids.EMPTY, 0);

    /** A stack written as its fluid id and amount; the empty stack is allowed. */
    public static final com.mojang.serialization.Codec<FluidStack> OPTIONAL_CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                    net.minecraft.core.registries.BuiltInRegistries.FLUID.byNameCodec().fieldOf("id").forGetter(FluidStack::getFluid),
                    com.mojang.serialization.Codec.INT.fieldOf("amount").forGetter(FluidStack::getAmount)
            ).apply(i, (fluid, amount) -> fluid == Fluids.EMPTY || amount <= 0 ? EMPTY : new FluidStack(fluid, amount)));

    private final Fluid fluid;
    private int amount;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid == null ? Fluids.EMPTY : fluid;
        this.amount = Math.max(0, amount);
    }

    public Fluid getFluid() {
        return isEmpty() ? Fluids.EMPTY : fluid;
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public boolean isEmpty() {
        return this == EMPTY || fluid == Fluids.EMPTY || amount <= 0;
    }

    public FluidStack copy() {
        return new FluidStack(fluid, amount);
    }

    /**
     * NeoForge returns EMPTY when this stack is empty, but the stub keeps the fluid. So copying a
     * water stack of amount 0 with 5 gives 5 water here.
     */
    public FluidStack copyWithAmount(int amount) {
        return new FluidStack(fluid, amount);
    }

    public static boolean isSameFluid(FluidStack a, FluidStack b) {
        return a.getFluid() == b.getFluid();
    }
}
