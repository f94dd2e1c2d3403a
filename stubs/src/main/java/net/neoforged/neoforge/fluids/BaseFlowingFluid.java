// Stand-in for NeoForge's net.neoforged.neoforge.fluids.BaseFlowingFluid
package net.neoforged.neoforge.fluids;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;

/** A mod fluid made from properties: a source form and a flowing form sharing one fluid type. */
public abstract class BaseFlowingFluid extends FlowingFluid {
    private final Properties properties;

    protected BaseFlowingFluid(Properties properties) {
        super("");
        this.properties = properties;
    }

    public Fluid getSource() {
        return properties.still.get();
    }

    public Fluid getFlowing() {
        return properties.flowing.get();
    }

    /** The registered id's path; the fluid is named by where it was registered. */
    @Override
    public String name() {
        Identifier id = BuiltInRegistries.FLUID.getKey(this);
        return id == null ? "" : id.getPath();
    }

    /** Both forms of the fluid are the same fluid. */
    @Override
    public boolean isSame(Fluid other) {
        return other == getSource() || other == getFlowing();
    }

    @Override
    protected boolean canConvertToSource(net.minecraft.server.level.ServerLevel level) {
        return false;
    }

    /** The still form. */
    public static class Source extends BaseFlowingFluid {
        public Source(Properties properties) {
            super(properties);
        }
    }

    /** The flowing form. */
    public static class Flowing extends BaseFlowingFluid {
        public Flowing(Properties properties) {
            super(properties);
        }
    }

    /** The fluid type and both forms, held lazily so each form can name the other. */
    public static class Properties {
        private final Supplier<? extends Fluid> still;
        private final Supplier<? extends Fluid> flowing;

        /**
         * The fluid type supplier is dropped in this stub, unlike NeoForge, whose properties keep
         * it so the fluid can answer getFluidType.
         */
        public Properties(Supplier<? extends FluidType> fluidType, Supplier<? extends Fluid> still,
                          Supplier<? extends Fluid> flowing) {
            this.still = still;
            this.flowing = flowing;
        }
    }
}
