package com.melnevex.core.condition;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

import org.jspecify.annotations.Nullable;

/**
 * Events about a living entity's conditions: one was applied, reached a
 * new stage, or ended.
 */
public abstract class ConditionEvent extends Event {
    /**
     * Set once by the constructor and never changed, so every handler of one event sees the same
     * holder and condition.
     */
    private final LivingEntity holder;
    private final Condition condition;

    protected ConditionEvent(LivingEntity holder, Condition condition) {
        this.holder = holder;
        this.condition = condition;
    }

    public LivingEntity getHolder() {
        return holder;
    }

    public Condition getCondition() {
        return condition;
    }

    /** A condition was applied. */
    public static final class Applied extends ConditionEvent {
        /**
         * Null when the condition replaced nothing, so handlers have to check it before use.
         */
        private final @Nullable Condition previous;

        public Applied(LivingEntity holder, Condition condition, @Nullable Condition previous) {
            super(holder, condition);
            this.previous = previous;
        }

        /** The condition this one replaced, if any. */
        public @Nullable Condition getPrevious() {
            return previous;
        }
    }

    /** An applied condition reached a new stage. */
    public static final class StageChanged extends ConditionEvent {
        /**
         * The stage held before the change; the new stage is read from getCondition().
         */
        private final int oldStage;

        public StageChanged(LivingEntity holder, Condition condition, int oldStage) {
            super(holder, condition);
            this.oldStage = oldStage;
        }

        public int getOldStage() {
            return oldStage;
        }
    }

    /** A condition ended. */
    public static final class Ended extends ConditionEvent {
        private final EndReason reason;

        public Ended(LivingEntity holder, Condition condition, EndReason reason) {
            super(holder, condition);
            this.reason = reason;
        }

        public EndReason getReason() {
            return reason;
        }
    }
}
