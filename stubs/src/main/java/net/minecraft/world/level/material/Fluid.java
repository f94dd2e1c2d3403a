// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid
package net.minecraft.world.level.material;

/** A kind of fluid, known by its vanilla name. */
public class Fluid {
    private final String name;

    public Fluid(String name) {
        this.name = name;
    }

    /** This fluid as a source block's fluid. */
    public FluidState getSource(boolean falling) {
        return new FluidState(this, true);
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return "Fluid{" + name + "}";
    }
}
