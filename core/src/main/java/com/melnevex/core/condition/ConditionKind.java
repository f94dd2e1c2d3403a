package com.melnevex.core.condition;

import com.melnevex.core.resist.ResistRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * A declared condition: a data-driven definition, one per resource key.
 *
 * <p>The player-facing strings derive from the id, so a kind needs a name, description, and "does"
 * line in the language file. Stageable kinds add a name and "does" per stage.
 *
 * <p>Built with {@link #builder} and registered with {@link ConditionKinds}. Attribute modifiers are
 * given as an {@link Attribute} holder and a {@link StageAmount}.
 */
public final class ConditionKind {

    /** How a condition's value scales with its stage and severity. */
    @FunctionalInterface
    public interface StageAmount {
        /**
         * Called with the condition's current stage and severity; the result becomes the attribute
         * modifier amount, so a kind can grow its effect per stage without a separate table.
         */
        double at(int stage, float severity);
    }

    /** One attribute link, scaled by stage and severity. */
    public record Modifier(Holder<Attribute> attribute, String suffix, AttributeModifier.Operation operation,
                           StageAmount amount) {
    }

    /** Runs for an active condition, every {@code tickEvery} ticks. */
    @FunctionalInterface
    public interface Ticker {
        void tick(ServerLevel level, LivingEntity target, Condition condition);
    }

    /** Called when a condition of this kind ends. */
    @FunctionalInterface
    public interface EndHook {
        void ended(LivingEntity target, Condition condition, EndReason reason);
    }

    /** How reapplying combines with an active condition. */
    public enum Stacking {
        /** A fresh application replaces the old one. */
        REPLACE,
        /** Reapplying refreshes the condition. */
        REFRESH,
        /** Reapplying extends the duration. */
        EXTEND,
        /** Reapplying keeps the stronger one. */
        KEEP_STRONGEST,
        /** Reapplying pushes the stage up. */
        ADD_STAGE
    }

    private final Polarity polarity;
    private final Family family;
    private final int stages;
    private final Stacking stacking;
    private final boolean keepOnDeath;
    private final boolean contagious;
    private final boolean hurts;
    private final boolean secret;
    private final int accent;
    private final Optional<Identifier> sprite;
    private final Optional<Identifier> item;
    private final Optional<Identifier> school;
    private final List<Component> cures;
    private final int stageTicks;
    private final int tickEvery;
    private final List<Modifier> modifiers;
    private final Ticker ticker;
    private final EndHook onEnd;
    private final Optional<ResistRule> resist;

    /**
     * Nullable builder fields become Optionals and both lists are copied with List.copyOf, so
     * later builder calls never reach a built kind. A null cure line or modifier entry would make
     * that copy throw.
     */
    private ConditionKind(Builder b) {
        this.polarity = b.polarity;
        this.family = b.family;
        this.stages = b.stages;
        this.stacking = b.stacking;
        this.keepOnDeath = b.keepOnDeath;
        this.contagious = b.contagious;
        this.hurts = b.hurts;
        this.secret = b.secret;
        this.accent = b.accent;
        this.sprite = Optional.ofNullable(b.sprite);
        this.item = Optional.ofNullable(b.item);
        this.school = Optional.ofNullable(b.school);
        this.cures = List.copyOf(b.cures);
        this.stageTicks = b.stageTicks;
        this.tickEvery = b.tickEvery;
        this.modifiers = List.copyOf(b.modifiers);
        this.ticker = b.ticker;
        this.onEnd = b.onEnd;
        this.resist = Optional.ofNullable(b.resist);
    }

    public static Builder builder(Polarity polarity, Family family) {
        return new Builder(polarity, family);
    }

    public Polarity polarity() {
        return polarity;
    }

    public Family family() {
        return family;
    }

    public int stages() {
        return stages;
    }

    public Stacking stacking() {
        return stacking;
    }

    public boolean keepOnDeath() {
        return keepOnDeath;
    }

    public boolean contagious() {
        return contagious;
    }

    public boolean hurts() {
        return hurts;
    }

    public boolean secret() {
        return secret;
    }

    public int accent() {
        return accent;
    }

    public Optional<Identifier> sprite() {
        return sprite;
    }

    public Optional<Identifier> item() {
        return item;
    }

    public Optional<Identifier> school() {
        return school;
    }

    public List<Component> cures() {
        return cures;
    }

    public int stageTicks() {
        return stageTicks;
    }

    public int tickEvery() {
        return tickEvery;
    }

    public List<Modifier> modifiers() {
        return modifiers;
    }

    /**
     * Stored as null when no ticker was set, so an empty Optional here means the tickEvery value
     * carries no meaning.
     */
    public Optional<Ticker> ticker() {
        return Optional.ofNullable(ticker);
    }

    public Optional<EndHook> onEnd() {
        return Optional.ofNullable(onEnd);
    }

    /** This kind's resist rule, if it has one. */
    public Optional<ResistRule> resist() {
        return resist;
    }

    /** Language key for the kind's name: {@code condition.<ns>.<path>}. */
    public static String nameKey(Identifier kind) {
        return kind.toLanguageKey("condition");
    }

    /** Language key for the kind's description. */
    public static String descKey(Identifier kind) {
        return nameKey(kind) + ".desc";
    }

    /** Language key for the kind's one-line "what it does" gist. */
    public static String doesKey(Identifier kind) {
        return nameKey(kind) + ".does";
    }

    /** Language key for a stage's name: {@code condition.<ns>.<path>.stage.<n>}. */
    public static String stageKey(Identifier kind, int stage) {
        return nameKey(kind) + ".stage." + stage;
    }

    /** Language key for a stage's "what it does". */
    public static String stageDoesKey(Identifier kind, int stage) {
        return stageKey(kind, stage) + ".does";
    }

    public static final class Builder {
        private final Polarity polarity;
        private final Family family;
        /**
         * A new kind has one stage and refreshes on reapply unless the builder says otherwise.
         */
        private int stages = 1;
        private Stacking stacking = Stacking.REFRESH;
        private boolean keepOnDeath;
        private boolean contagious;
        private boolean hurts;
        private boolean secret;
        private int accent;
        private Identifier sprite;
        private Identifier item;
        private Identifier school;
        private final List<Component> cures = new ArrayList<>();
        private int stageTicks;
        private int tickEvery;
        private final List<Modifier> modifiers = new ArrayList<>();
        private Ticker ticker;
        private EndHook onEnd;
        private ResistRule resist;

        private Builder(Polarity polarity, Family family) {
            this.polarity = polarity;
            this.family = family;
            // Each polarity starts with its own accent colour, written as ARGB with full alpha;
            // accent(int) replaces it.
            this.accent = switch (polarity) {
                case BOON -> 0xFF9BE34A;
                case BANE -> 0xFFFF4D4D;
                case NEUTRAL -> 0xFFB4C2CE;
            };
        }

        public Builder stages(int stages) {
            // Clamped to at least one, so stages(0) or a negative count still leaves a single
            // stage.
            this.stages = Math.max(1, stages);
            return this;
        }

        public Builder stacking(Stacking stacking) {
            this.stacking = stacking;
            return this;
        }

        public Builder keepOnDeath() {
            this.keepOnDeath = true;
            return this;
        }

        public Builder contagious() {
            this.contagious = true;
            return this;
        }

        public Builder hurts() {
            this.hurts = true;
            return this;
        }

        public Builder accent(int argb) {
            this.accent = argb;
            return this;
        }

        /** Marks the kind as secret. */
        public Builder secret() {
            this.secret = true;
            return this;
        }

        /** The icon a UI renders for this kind. */
        public Builder sprite(Identifier sprite) {
            this.sprite = sprite;
            return this;
        }

        /** The matching item for this kind. */
        public Builder item(Identifier item) {
            this.item = item;
            return this;
        }

        /** Tags the kind with a school id, so related kinds can be grouped. */
        public Builder school(Identifier school) {
            this.school = school;
            return this;
        }

        /** How this condition is lifted (a flavored line). */
        public Builder cure(Component line) {
            this.cures.add(line);
            return this;
        }

        public Builder stageEvery(int ticks) {
            // Zero or less turns stage escalation off, because the entity tick only advances
            // stages when stageTicks is above zero.
            this.stageTicks = Math.max(0, ticks);
            return this;
        }

        public Builder modifier(Holder<Attribute> attribute, String suffix,
                                AttributeModifier.Operation operation, StageAmount amount) {
            this.modifiers.add(new Modifier(attribute, suffix, operation, amount));
            return this;
        }

        public Builder ticker(int every, Ticker ticker) {
            // Clamped to at least one because the entity tick takes the elapsed time modulo this
            // value, and zero would throw there.
            this.tickEvery = Math.max(1, every);
            this.ticker = ticker;
            return this;
        }

        public Builder onEnd(EndHook hook) {
            this.onEnd = hook;
            return this;
        }

        /** Per-condition resist rule. */
        public Builder resist(ResistRule rule) {
            this.resist = rule;
            return this;
        }

        /**
         * Nothing is validated at build time beyond the clamps in the setters; polarity and family
         * pass through unchanged.
         */
        public ConditionKind build() {
            return new ConditionKind(this);
        }
    }

}
