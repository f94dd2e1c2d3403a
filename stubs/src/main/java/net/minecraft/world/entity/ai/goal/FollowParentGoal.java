// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.FollowParentGoal
package net.minecraft.world.entity.ai.goal;

import java.util.Comparator;

import net.minecraft.world.entity.animal.Animal;

import org.jspecify.annotations.Nullable;

/** A young animal keeps near an adult of its kind. */
public class FollowParentGoal extends Goal {
    private final Animal animal;
    private final double speedModifier;
    private @Nullable Animal parent;

    public FollowParentGoal(Animal animal, double speedModifier) {
        this.animal = animal;
        this.speedModifier = speedModifier;
    }

    @Override
    public boolean canUse() {
        if (!animal.isBaby()) return false;
        parent = animal.level().getEntitiesOfClass(animal.getClass(), animal.getBoundingBox().inflate(8.0, 4.0, 8.0),
                        other -> other != animal && !other.isBaby())
                .stream().min(Comparator.comparingDouble(animal::distanceToSqr)).orElse(null);
        return parent != null && animal.distanceToSqr(parent) >= 9.0;
    }

    @Override
    public boolean canContinueToUse() {
        return animal.isBaby() && parent != null && parent.isAlive() && animal.distanceToSqr(parent) >= 9.0
                && animal.distanceToSqr(parent) <= 256.0;
    }

    @Override
    public void stop() {
        parent = null;
    }

    @Override
    public void tick() {
        // Asks for a new path every tick, where Minecraft's goal re-paths only when a short
        // countdown runs out.
        if (parent != null) animal.getNavigation().moveTo(parent, speedModifier);
    }
}
