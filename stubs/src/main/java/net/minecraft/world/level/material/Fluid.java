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
        // The falling argument is ignored and the state is always a full source, unlike
        // Minecraft's, which sets the falling property.
        return new FluidState(this, true);
    }

    /** The fluid's usual state: a full source (an empty state for no fluid). */
    public FluidState defaultFluidState() {
        return new FluidState(this, true);
    }

    /**
     * This fluid flowing at {@code amount} eighths of a block. The stand-in keeps one kind per fluid,
     * so the state is of this fluid and counts as a source only when full.
     */
    public FluidState getFlowing(int amount, boolean falling) {
        return new FluidState(this, amount);
    }

    /** Ticks between the fluid's spreading steps: water 5, lava 30, others none. */
    public int getTickDelay(net.minecraft.world.level.LevelReader level) {
        // Lava's delay is always 30 here, while Minecraft's lava depends on the level and ticks
        // faster in some dimensions.
        return isSame(Fluids.WATER) ? 5 : isSame(Fluids.LAVA) ? 30 : 0;
    }

    /** Whether the fluid is in the tag, as its registry binds it. */
    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) {
        // Vanilla fluid tags are named after their fluid (as FluidState reads them); others are bound in the registry.
        return defaultFluidState().is(tag) || net.minecraft.core.registries.BuiltInRegistries
                .forKey(net.minecraft.core.registries.Registries.FLUID).isInTag(tag, this);
    }

    /** How high a state of this fluid stands in its block: its amount in ninths, as vanilla draws it. */
    protected float getOwnHeight(FluidState state) {
        return state.getAmount() / 9.0F;
    }

    /** Which way a state of this fluid pushes; the stand-in's fluids lie still. */
    protected net.minecraft.world.phys.Vec3 getFlow(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos,
            FluidState state) {
        return net.minecraft.world.phys.Vec3.ZERO;
    }

    /** A scheduled tick of this fluid at the position; the stand-in's fluids do not spread. */
    protected void tick(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState block, FluidState state) {
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return "Fluid{" + name + "}";
    }

    /** Whether the other fluid is the same kind: water and flowing water alike. */
    public boolean isSame(Fluid other) {
        return other == this || baseName().equals(other.baseName());
    }

    private String baseName() {
        return name.startsWith("flowing_") ? name.substring("flowing_".length()) : name;
    }

    /** The sound of scooping this fluid into a bucket: water's bucket fill; other fluids have none here. */
    public java.util.Optional<net.minecraft.sounds.SoundEvent> getPickupSound() {
        // Lava gives no sound here, while Minecraft's lava gives its own bucket-fill sound.
        return isSame(Fluids.WATER) ? java.util.Optional.of(net.minecraft.sounds.SoundEvents.BUCKET_FILL) : java.util.Optional.empty();
    }
}
