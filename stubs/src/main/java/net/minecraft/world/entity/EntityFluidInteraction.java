// Stand-in for Minecraft's net.minecraft.world.entity.EntityFluidInteraction
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.fluids.FluidType;

/**
 * What fluids an entity stands in and how their currents push it. Each {@link #update} samples
 * the fluid at the entity's block; {@link #applyCurrentTo} then adds the summed current to the
 * entity's motion.
 */
public class EntityFluidInteraction {
    /** The current summed over the fluid cells an entity touches. */
    public static class CurrentAccumulator {
        private Vec3 accumulatedCurrent = Vec3.ZERO;
        private int currentCount;

        void add(Vec3 current) {
            accumulatedCurrent = accumulatedCurrent.add(current);
            currentCount++;
        }

        /** Adds the mean current, times {@code scale}, to the entity's motion. */
        public void applyTo(Entity entity, double scale) {
            if (currentCount == 0) return;
            Vec3 push = accumulatedCurrent.scale(1.0 / currentCount);
            if (push.lengthSqr() > 0.0) push = push.normalize().scale(scale);
            entity.setDeltaMovement(entity.getDeltaMovement().add(push));
        }
    }

    private final Map<FluidType, CurrentAccumulator> currents = new LinkedHashMap<>();
    private final Map<FluidType, Double> heights = new LinkedHashMap<>();

    /** Samples the fluid at the entity's block. */
    public void update(Entity entity, boolean firstTick) {
        currents.clear();
        heights.clear();
        // Only the one block at the entity's position is sampled; in Minecraft every fluid block
        // the entity's box touches counts.
        BlockPos pos = entity.blockPosition();
        FluidState fluid = entity.level().getFluidState(pos);
        if (fluid.isEmpty()) return;
        FluidType type = fluid.getType() == Fluids.LAVA ? NeoForgeMod.LAVA_TYPE.value() : NeoForgeMod.WATER_TYPE.value();
        heights.put(type, (double) fluid.getOwnHeight());
        currents.computeIfAbsent(type, t -> new CurrentAccumulator()).add(fluid.getFlow(entity.level(), pos));
    }

    /** Pushes the entity by every fluid's current. */
    public void applyCurrentTo(Entity entity) {
        for (Map.Entry<FluidType, CurrentAccumulator> entry : currents.entrySet()) {
            // Every fluid pushes at 0.014; in Minecraft lava pushes much more weakly than water.
            entry.getValue().applyTo(entity, 0.014);
        }
    }

    /** Pushes the entity by one fluid's current, scaled. */
    public void applyCurrentTo(FluidType fluid, Entity entity, double scale) {
        CurrentAccumulator acc = currents.get(fluid);
        if (acc != null) acc.applyTo(entity, scale);
    }


}
