/*
 * Describes how an illness runs: an immutable record that the rest of the illness code reads, made
 * through a builder. The builder starts at depth 1 and one stage, with no incubation, no spread
 * and no immunity. It clamps incubation and the run to sane bounds and turns unset optional parts
 * into empty Optionals. spreads, mild and stageTicks derive their answers from the stored fields
 * without changing them.
 */
package com.melnevex.core.illness;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

/**
 * How an illness runs: its incubation, the length and stages of its run, how it spreads, and the
 * immunity a recovery leaves. The condition kind of the same id says what it does.
 *
 * @param id            the condition kind id
 * @param depth         how deep it goes; 1 or less is mild and may pass between players
 * @param route         how it is caught when not through the air
 * @param incubationMin fewest ticks before symptoms show
 * @param incubationMax most ticks before symptoms show
 * @param runTicks      ticks from the first symptoms to recovery
 * @param stages        stages over the run
 * @param reach         air spread reach in blocks; 0 without air spread
 * @param chance        air spread chance per sample at no distance
 * @param immunity      ticks of immunity a recovery leaves; 0 none, negative for life
 * @param blockedBy     a condition that keeps it off while held
 * @param immuneTypes   entity types that never catch it
 * @param triggered     whether its stages follow triggers rather than the run's clock
 */
public record Illness(Identifier id, int depth, Optional<Route> route, int incubationMin, int incubationMax,
                      int runTicks, int stages, double reach, double chance, int immunity,
                      Optional<Identifier> blockedBy, Optional<TagKey<EntityType<?>>> immuneTypes,
                      boolean triggered) {

    public static Builder of(Identifier id) {
        return new Builder(id);
    }

    /** Whether it spreads through the air. */
    public boolean spreads() {
        // Both values must be positive: a reach of 8 with a chance of 0 never spreads.
        return reach > 0 && chance > 0;
    }

    /** Whether it is mild enough to pass between players. */
    public boolean mild() {
        return depth <= 1;
    }

    /** Ticks per stage of the run; 0 when triggers drive the stages. */
    public int stageTicks() {
        // A run of 2400 ticks over 3 stages gives 800 ticks per stage. A run of 2 ticks over 3
        // stages gives 0, which is raised to 1. A record built directly with 0 stages is divided
        // as if it had 1.
        return triggered ? 0 : Math.max(1, runTicks / Math.max(1, stages));
    }

    public static final class Builder {
        private final Identifier id;
        /**
         * The default depth of 1 already counts as mild.
         */
        private int depth = 1;
        private Route route;
        private int incubationMin;
        private int incubationMax;
        /**
         * Stays 0 unless runs is called. stageTicks then comes out as 1.
         */
        private int runTicks;
        private int stages = 1;
        private double reach;
        private double chance;
        private int immunity;
        private Identifier blockedBy;
        private TagKey<EntityType<?>> immuneTypes;
        private boolean triggered;

        private Builder(Identifier id) {
            this.id = id;
        }

        public Builder depth(int depth) {
            this.depth = depth;
            return this;
        }

        public Builder route(Route route) {
            this.route = route;
            return this;
        }

        /** Incubation between {@code min} and {@code max} ticks. */
        public Builder incubation(int min, int max) {
            // A negative min becomes 0, and a max below min is raised to it, so incubation(100,
            // 50) gives exactly 100 ticks.
            this.incubationMin = Math.max(0, min);
            this.incubationMax = Math.max(this.incubationMin, max);
            return this;
        }

        /** A run of {@code ticks} over {@code stages} stages. */
        public Builder runs(int ticks, int stages) {
            // Both values are raised to at least 1, so a run always has a length and a stage.
            this.runTicks = Math.max(1, ticks);
            this.stages = Math.max(1, stages);
            return this;
        }

        /** Air spread: {@code chance} per sample within {@code reach} blocks. */
        public Builder air(double reach, double chance) {
            // Stored as given, without clamping. spreads only counts both values when they are
            // positive.
            this.reach = reach;
            this.chance = chance;
            return this;
        }

        public Builder immunity(int ticks) {
            this.immunity = ticks;
            return this;
        }

        public Builder blockedBy(Identifier condition) {
            this.blockedBy = condition;
            return this;
        }

        public Builder immuneTypes(TagKey<EntityType<?>> types) {
            this.immuneTypes = types;
            return this;
        }

        /** Stages follow triggers instead of the clock. */
        public Builder triggered() {
            this.triggered = true;
            return this;
        }

        public Illness build() {
            // Fields left null become empty Optionals in the record.
            return new Illness(id, depth, Optional.ofNullable(route), incubationMin, incubationMax, runTicks, stages,
                    reach, chance, immunity, Optional.ofNullable(blockedBy), Optional.ofNullable(immuneTypes),
                    triggered);
        }
    }
}
