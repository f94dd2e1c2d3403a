package com.melnevex.adventure.creature;

import com.melnevex.adventure.creature.goal.KeepDepthGoal;
import com.melnevex.adventure.creature.goal.LightGoal;
import com.melnevex.adventure.creature.goal.School;
import com.melnevex.adventure.creature.goal.SchoolGoal;
import com.melnevex.adventure.creature.goal.SurfaceForAirGoal;
import com.melnevex.adventure.creature.goal.SwimGoal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.control.SmoothSwimmingLookControl;
import net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.TryFindLiquidGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Everything that decides how a creature moves: its costs in the pathfinder, its control
 * and navigation classes, the goals that give it its behaviour, and how it moves and
 * breathes in water.
 */
final class CreatureMotion {

    /** The downward pull per tick on a crawler that is off the ground. */
    private static final double CRAWLER_SINK = 0.02D;

    /** The downward pull per tick on a swimmer with no target. */
    private static final double SWIMMER_SINK = 0.005D;

    // MARK: - Pathfinding

    /**
     * Tune what the pathfinder considers costly.
     *
     * <p>Water is made free for swimmers, divers and crawlers. Fire is made impassable
     * for a flyer.</p>
     */
    static void pathCosts(PathfinderMob mob, Creature.Movement movement) {
        // The switch covers every movement, so adding a new movement is a compile error until it
        // is handled here.
        switch (movement) {
            // A malus of 0 makes water cost nothing, so the pathfinder takes water paths freely.
            case SWIM, DIVE, CRAWL -> mob.setPathfindingMalus(PathType.WATER, 0.0F);
            case FLY -> {
                // A malus of -1 makes fire impassable; the neighbouring-fire type is blocked as
                // well, so a flyer does not brush past flames.
                mob.setPathfindingMalus(PathType.FIRE, -1.0F);
                mob.setPathfindingMalus(PathType.FIRE_IN_NEIGHBOR, -1.0F);
            }
            case WALK -> {}
        }
    }

    // MARK: - Controls and navigation

    /**
     * The mob's move control, or {@code null} to keep its default. Crawlers and walkers
     * keep the default.
     */
    static @Nullable MoveControl moveControl(PathfinderMob mob, Creature<?> creature) {
        return switch (creature.movement()) {
            // Only a diver passes true here; for the smooth swimming control that flag lets it
            // keep moving outside water, which pairs with the amphibious navigation given to DIVE.
            case SWIM, DIVE -> new SmoothSwimmingMoveControl(mob, 85, creature.swimTurn(),
                    0.02F, 0.1F, creature.movement() == Creature.Movement.DIVE);
            case FLY -> new FlyingMoveControl(mob, 10, false);
            default -> null;
        };
    }

    static @Nullable LookControl lookControl(PathfinderMob mob, Creature.Movement movement) {
        // Every swimming movement turns its head smoothly; other movements keep the default.
        return movement.swims() ? new SmoothSwimmingLookControl(mob, 10) : null;
    }

    /** The navigation each medium needs, or {@code null} to keep the mob's default. */
    static @Nullable PathNavigation navigation(PathfinderMob mob, Level level,
                                               Creature.Movement movement) {
        return switch (movement) {
            // Walkers and crawlers get no custom navigation; a crawler's pull towards water comes
            // from its goals.
            case WALK, CRAWL -> null;
            case SWIM -> new WaterBoundPathNavigation(mob, level);
            case DIVE -> new AmphibiousPathNavigation(mob, level);
            case FLY -> {
                FlyingPathNavigation nav = new FlyingPathNavigation(mob, level);
                // The flyer can float and cannot open doors.
                nav.setCanOpenDoors(false);
                nav.setCanFloat(true);
                yield nav;
            }
        };
    }

    // MARK: - Goals

    /**
     * The goals this medium needs, plus schooling and light seeking where the creature
     * has them.
     *
     * <p>Swimmers get {@link KeepDepthGoal}.</p>
     *
     * @param wander the speed used for wandering.
     */
    static void addGoals(PathfinderMob mob, Creature<?> creature, @Nullable School school,
                         double wander) {
        GoalSelector goals = mob.goalSelector;
        Creature.Movement movement = creature.movement();

        switch (movement) {
            case SWIM -> {
                // A swimmer stranded out of water makes finding water its first priority, at 0.
                goals.addGoal(0, new TryFindLiquidGoal(mob, FluidTags.WATER));
                goals.addGoal(4, new KeepDepthGoal(mob, 1.0D));
                // Schooling is added at the same priority as swimming, 5; the school is also
                // handed to the swim goal.
                goals.addGoal(5, new SwimGoal(mob, wander, 40, school));
            }
            case DIVE -> {
                goals.addGoal(0, new SurfaceForAirGoal(mob));
                goals.addGoal(5, new SwimGoal(mob, wander, 40, school));
                // A diver can also stroll on land, at a lower priority, 6, than swimming.
                goals.addGoal(6, new RandomStrollGoal(mob, wander));
            }
            case CRAWL -> {
                // Crawlers head back to water when out of it.
                goals.addGoal(0, new TryFindLiquidGoal(mob, FluidTags.WATER));
                goals.addGoal(5, new RandomStrollGoal(mob, wander));
            }
            case FLY, WALK -> {
                goals.addGoal(0, new FloatGoal(mob));
                goals.addGoal(5, movement == Creature.Movement.FLY
                        ? new WaterAvoidingRandomFlyingGoal(mob, wander)
                        : new WaterAvoidingRandomStrollGoal(mob, wander));
            }
        }

        if (school != null) {
            // A null school means a solitary creature, which gets no schooling goal.
            goals.addGoal(5, new SchoolGoal(mob, school));
        }
        if (creature.light() != Creature.Light.ANY) {
            // Seeking light is at priority 4, ahead of wandering at 5. Creatures with light ANY do
            // without it.
            goals.addGoal(4, new LightGoal(mob, creature.light(), movement.swims(), 1.2D));
        }
    }

    /**
     * Creates a creature's school, or nothing for the solitary.
     */
    static @Nullable School school(Creature<?> creature) {
        // A school size of 1 or less means the creature lives alone. A size of 3 makes one School
        // shared by the mob.
        return creature.school() > 1 ? new School(creature.school()) : null;
    }

    // MARK: - Bodies in water

    /**
     * Travel for a swimming body: accelerate by the input, move, slow by a tenth, and
     * let a swimmer with no target sink slightly.
     *
     * @return {@code true} if it handled travel, so that the caller should not.
     */
    static boolean travelInWater(PathfinderMob mob, Creature.Movement movement, Vec3 input) {
        if (!movement.swims()) {
            return false;
        }

        // Movement runs in this order: accelerate, move, damp. Changing the order changes how fast
        // the mob gets.
        mob.moveRelative(mob.getSpeed(), input);
        mob.move(MoverType.SELF, mob.getDeltaMovement());
        // Keeping 90% of velocity each tick means a speed of 0.1 falls to about 0.035 after 10
        // ticks with no input.
        mob.setDeltaMovement(mob.getDeltaMovement().scale(0.9D));

        // The sink is added after damping, so it is not scaled this tick. Divers and crawlers do
        // not get it.
        if (movement == Creature.Movement.SWIM && mob.getTarget() == null) {
            mob.setDeltaMovement(mob.getDeltaMovement().add(0.0D, -SWIMMER_SINK, 0.0D));
        }
        return true;
    }

    /**
     * Pulls a crawler that is off the ground downwards.
     */
    static void afterTravelInWater(PathfinderMob mob, Creature.Movement movement) {
        // This applies only to crawlers off the ground, 0.02 per tick, four times a swimmer's
        // sink.
        if (movement == Creature.Movement.CRAWL && !mob.onGround()) {
            mob.setDeltaMovement(mob.getDeltaMovement().add(0.0D, -CRAWLER_SINK, 0.0D));
        }
    }

    /**
     * Air for a gill-breather: full in water or rain; out of it, air runs down and the
     * mob dries out once it is gone.
     *
     * @param airBefore the air at the start of the tick.
     */
    static void breathe(LivingEntity mob, Creature.Movement movement, int airBefore) {
        // Air is handled only on the server, and only for living gill-breathers.
        if (!movement.gills() || !mob.isAlive() || !(mob.level() instanceof ServerLevel level)) {
            return;
        }

        if (mob.isInWaterOrRain()) {
            mob.setAirSupply(mob.getMaxAirSupply());
            return;
        }

        // Air is counted from the start-of-tick value, not the current one, so this ignores
        // whatever change the tick already made.
        mob.setAirSupply(airBefore - 1);
        // Damage starts once air reaches -20. Air is then reset to 0, so the mob takes 2 damage
        // about every 20 ticks while dry.
        if (mob.getAirSupply() <= -20) {
            mob.setAirSupply(0);
            mob.hurtServer(level, mob.damageSources().dryOut(), 2.0F);
        }
    }

    private CreatureMotion() {}
}
