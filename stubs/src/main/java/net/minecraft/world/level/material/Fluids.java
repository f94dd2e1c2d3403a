// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids
package net.minecraft.world.level.material;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid("empty");
    public static final Fluid WATER = new WaterFluid.Source();
    public static final Fluid FLOWING_WATER = new WaterFluid.Flowing();
    /**
     * Lava is a plain Fluid with no flowing form, unlike Minecraft's lava.
     */
    public static final Fluid LAVA = new Fluid("lava");

    static {
        for (Fluid fluid : new Fluid[] {EMPTY, WATER, FLOWING_WATER, LAVA}) {
            net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.FLUID,
                    net.minecraft.resources.Identifier.withDefaultNamespace(fluid.name()), fluid);
        }
    }

    private Fluids() {
    }
}
