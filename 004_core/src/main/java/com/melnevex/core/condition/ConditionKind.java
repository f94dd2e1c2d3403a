package com.melnevex.core.condition;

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
 * One <em>kind</em> of condition: what it is, whether it stages, and how it behaves.
 * Pure data + optional hooks built with the builder — there is no subclass per kind.
 *
 * <p>Every kind resolves its display text through these translation keys:
 * <ul>
 *   <li>{@code condition.<ns>.<path>} — the name,</li>
 *   <li>{@code condition.<ns>.<path>.desc} — the description,</li>
 *   <li>{@code condition.<ns>.<path>.does} — a one-line description of what the kind does,</li>
 *   <li>{@code condition.<ns>.<path>.stage.<n>} and {@code .stage.<n>.does} — the name and
 *       description of each stage.</li>
 * </ul>
 * The keys are exposed here so every user of them agrees on them.
 */
public final class ConditionKind
{

    /** How a fresh application combines with a condition the holder already carries. */
    public enum Stacking
    {
        /** The newcomer replaces whatever is there. */
        REPLACE,
        /** Re-applying keeps the higher of the two stages and the later of the two ends. */
        REFRESH,
        /** Re-applying adds the newcomer's duration to the existing end. */
        EXTEND,
        /** The stronger of the two is kept whole. */
        KEEP_STRONGEST,
        /** Climbs the stage ladder by the newcomer's stages, capped at the kind's. */
        ADD_STAGE
    }

    /**
     * The condition's own behaviour, evaluated while it is active. Runs server-side, on the
     * tick, with the current condition in hand.
     */
    @FunctionalInterface
    public interface Ticker
    {
        /** Advance the condition one firing. */
        void tick(ServerLevel level, LivingEntity holder, Condition condition);
    }

    /** The condition's own departure, evaluated when it finishes, for whatever reason. */
    @FunctionalInterface
    public interface EndHook
    {
        void ended(LivingEntity holder, Condition condition, EndReason reason);
    }

    /** What a stage means for one attribute: magnitude as a function of stage and severity. */
    @FunctionalInterface
    public interface StageAmount
    {
        /** The modifier amount at {@code stage} with {@code severity}. */
        double at(int stage, float severity);
    }

    /** One attribute factor; the {@code suffix} completes the modifier's id. */
    public record Modifier(Holder<Attribute> attribute, String suffix, AttributeModifier.Operation operation, StageAmount amount) {}

    private final Polarity polarity;
    private final Family family;
    private final int stages;
    private final Stacking stacking;
    private final boolean keepOnDeath;
    private final boolean contagious;
    private final boolean hurts;
    private final int accent;
    private final Optional<Identifier> sprite;
    private final Optional<Identifier> item;
    private final List<Component> cures;
    /**
     * Zero unless stageEvery was called, which leaves the stage clock off.
     */
    private final int stageTicks;
    /**
     * Zero unless ticker was called; it is only read when a ticker is present, so it is never used
     * as a divisor while zero.
     */
    private final int tickEvery;
    private final List<Modifier> modifiers;
    private final Ticker ticker;
    private final EndHook onEnd;

    private ConditionKind(Builder b)
    {
        this.polarity = b.polarity;
        this.family = b.family;
        this.stages = b.stages;
        this.stacking = b.stacking;
        this.keepOnDeath = b.keepOnDeath;
        this.contagious = b.contagious;
        this.hurts = b.hurts;
        this.accent = b.accent;
        // Absent sprite and item become empty Optionals here, so callers test presence and never
        // see null.
        this.sprite = Optional.ofNullable(b.sprite);
        this.item = Optional.ofNullable(b.item);
        // Copied so later builder calls cannot change a built kind; List.copyOf also rejects a
        // null cure line.
        this.cures = List.copyOf(b.cures);
        this.stageTicks = b.stageTicks;
        this.tickEvery = b.tickEvery;
        // Same copy for modifiers; the kind's list is unmodifiable and never shares the builder's.
        this.modifiers = List.copyOf(b.modifiers);
        // Ticker and end hook stay nullable in the field and are wrapped in Optional only on
        // access.
        this.ticker = b.ticker;
        this.onEnd = b.onEnd;
    }

    /** Start building a kind. */
    public static Builder builder(Polarity polarity, Family family)
    {
        return new Builder(polarity, family);
    }

    // ---------------------------------------------------------------- access

    /** Whether the condition is a boon, a bane or neutral. */
    public Polarity polarity()
    {
        return polarity;
    }

    /** The family the condition belongs to. */
    public Family family()
    {
        return family;
    }

    /** Ladder length; {@code 1} means the condition does not stage. */
    public int stages()
    {
        return stages;
    }

    /** How a re-application combines with an existing condition. */
    public Stacking stacking()
    {
        return stacking;
    }

    /** Whether the condition survives death. */
    public boolean keepOnDeath()
    {
        return keepOnDeath;
    }

    /** Whether the condition can jump to bystanders. */
    public boolean contagious()
    {
        return contagious;
    }

    /** Whether the condition injures its holder. */
    public boolean hurts()
    {
        return hurts;
    }

    /** The accent colour of the condition, ARGB. */
    public int accent()
    {
        return accent;
    }

    /** The condition's icon, when it has one. */
    public Optional<Identifier> sprite()
    {
        return sprite;
    }

    /** The item associated with the condition, when it has one. */
    public Optional<Identifier> item()
    {
        return item;
    }

    /** Standing cures, as display lines. */
    public List<Component> cures()
    {
        return cures;
    }

    /** Ticks per stage advance; {@code 0} disables the clock. */
    public int stageTicks()
    {
        return stageTicks;
    }

    /** The firing cadence of {@link #ticker()}, in ticks. */
    public int tickEvery()
    {
        return tickEvery;
    }

    /** The attribute factors applied while the condition lives on its holder. */
    public List<Modifier> modifiers()
    {
        return modifiers;
    }

    /** The condition's own ticking behaviour, when it has one. */
    public Optional<Ticker> ticker()
    {
        // Wrapped on each call rather than stored as Optional, since a kind without behaviour
        // leaves this null.
        return Optional.ofNullable(ticker);
    }

    /** The condition's own departure behaviour, when it needs one. */
    public Optional<EndHook> onEnd()
    {
        return Optional.ofNullable(onEnd);
    }

    // ---------------------------------------------------------------- lang

    /** Translation key of the kind's name: {@code condition.<ns>.<path>}. */
    public static String nameKey(Identifier kind)
    {
        // The language key is built from the id's namespace and path under the "condition" prefix,
        // and every other key in this group extends it, so renaming a kind renames all its keys
        // together.
        return kind.toLanguageKey("condition");
    }

    /** Translation key of the kind's description. */
    public static String descKey(Identifier kind)
    {
        return nameKey(kind) + ".desc";
    }

    /** Translation key of the kind's "what it does" line. */
    public static String doesKey(Identifier kind)
    {
        return nameKey(kind) + ".does";
    }

    /** Translation key of one stage's name. */
    public static String stageKey(Identifier kind, int stage)
    {
        // Stage numbers start at 1, the same numbering ConditionRules uses, so stage keys run from
        // .stage.1 to .stage.<stages>.
        return nameKey(kind) + ".stage." + stage;
    }

    /** Translation key of one stage's description. */
    public static String stageDoesKey(Identifier kind, int stage)
    {
        return stageKey(kind, stage) + ".does";
    }

    /** Fluent assembly of a {@link ConditionKind}; obtained from {@link ConditionKind#builder}. */
    public static final class Builder
    {
        private final Polarity polarity;
        private final Family family;
        /**
         * Defaults describe a single-stage, refreshing condition with no clock and no ticker.
         */
        private int stages = 1;
        private Stacking stacking = Stacking.REFRESH;
        private boolean keepOnDeath;
        private boolean contagious;
        private boolean hurts;
        private int accent;
        private Identifier sprite;
        private Identifier item;
        private final List<Component> cures = new ArrayList<>();
        private int stageTicks;
        private int tickEvery;
        private final List<Modifier> modifiers = new ArrayList<>();
        private Ticker ticker;
        private EndHook onEnd;

        private Builder(Polarity polarity, Family family)
        {
            this.polarity = polarity;
            this.family = family;
            // Default accent colour per polarity.
            this.accent = switch (polarity)
            {
                case BOON -> 0xFF9BE34A;
                case BANE -> 0xFFFF4D4D;
                case NEUTRAL -> 0xFFB4C2CE;
            };
        }

        /** Make the condition staged; below 2 leaves it a plain yes/no. */
        public Builder stages(int stages)
        {
            // Zero or negative input is raised to 1, so a kind always has at least one stage.
            this.stages = Math.max(1, stages);
            return this;
        }

        /** How a re-application combines with an existing condition. */
        public Builder stacking(Stacking stacking)
        {
            this.stacking = stacking;
            return this;
        }

        /** Make the condition persist across death. */
        public Builder keepOnDeath()
        {
            this.keepOnDeath = true;
            return this;
        }

        /** Make the condition able to jump to others. */
        public Builder contagious()
        {
            this.contagious = true;
            return this;
        }

        /** Make the condition injure its holder. */
        public Builder hurts()
        {
            this.hurts = true;
            return this;
        }

        /** The accent colour of the condition, ARGB. */
        public Builder accent(int argb)
        {
            this.accent = argb;
            return this;
        }

        /** The condition's icon. */
        public Builder sprite(Identifier sprite)
        {
            this.sprite = sprite;
            return this;
        }

        /** The item associated with the condition. */
        public Builder item(Identifier item)
        {
            this.item = item;
            return this;
        }

        /** Append one standing cure line. */
        public Builder cure(Component line)
        {
            this.cures.add(line);
            return this;
        }

        /** Advance one stage every {@code ticks}; {@code 0} disables the clock. */
        public Builder stageEvery(int ticks)
        {
            // Negative input becomes 0, which turns the clock off instead of leaving a negative
            // period.
            this.stageTicks = Math.max(0, ticks);
            return this;
        }

        /** Attach one attribute factor, applied while the condition lives. */
        public Builder modifier(Holder<Attribute> attribute, String suffix, AttributeModifier.Operation operation, StageAmount amount)
        {
            this.modifiers.add(new Modifier(attribute, suffix, operation, amount));
            return this;
        }

        /** Attach behaviour that runs server-side every {@code every} ticks while active. */
        public Builder ticker(int every, Ticker ticker)
        {
            // Cadence is raised to at least 1, because the entity tick takes the elapsed time
            // modulo this value.
            this.tickEvery = Math.max(1, every);
            this.ticker = ticker;
            return this;
        }

        /** Attach behaviour that runs once, server-side, when the condition finishes. */
        public Builder onEnd(EndHook hook)
        {
            this.onEnd = hook;
            return this;
        }

        /** The finished, immutable kind. */
        public ConditionKind build()
        {
            // Called more than once, this yields independent kinds, since the constructor copies
            // both lists.
            return new ConditionKind(this);
        }
    }

}
