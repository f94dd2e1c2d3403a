package com.melnevex.core.condition;

import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.Resistances;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Acute radiation syndrome — a staged AILMENT without a duration, driven by a sievert meter that
 * the body repairs exponentially over time. All intake goes through {@link #dose}.
 *
 * <p>The meter is stored in the condition's data with the game time it was written; reads between
 * writes apply the repair themselves. Stage, severity and visibility are derived from the meter.
 * At stage four the meter no longer repairs and the holder takes wither damage every second.</p>
 */
public final class RadiationSickness {

    private RadiationSickness() {}

    // --- Tuning: sieverts and seconds ---------------------------------------------------------

    public static final Identifier ID =
            Identifier.fromNamespaceAndPath("melnevex_core", "acute_radiation_syndrome");

    /** Data key of the meter. */
    public static final String DOSE_KEY = "dose_sv";

    /** Data key of the game time {@link #DOSE_KEY} was last written. */
    public static final String AT_KEY = "dose_at";

    /** Data key of the highest meter ever written. */
    public static final String PEAK_KEY = "peak_sv";

    /** Relative change of the meter, against the written value, past which the ticker writes it
     *  back. */
    static final double WRITE_SHARE = 0.005;

    public static final double MILD_SV = 0.3;
    public static final double MARROW_SV = 1.0;
    public static final double GUT_SV = 4.0;
    /** Stage four: at or above this the meter no longer repairs. */
    public static final double NERVES_SV = 10.0;
    /** Below this the condition is hidden. */
    public static final double SHOWN_SV = 0.05;
    /** Below this the condition ends — repair alone only approaches zero. */
    public static final double ENDS_SV = 1e-5;

    /** Body repair under stage three: the meter halves in twenty minutes. */
    public static final double REPAIR_HALF_S = 1200.0;
    /** Repair half-life at stage three. */
    public static final double GUT_REPAIR_HALF_S = 3600.0;

    /** Wither damage per second at stage four. */
    public static final float WITHER_PER_S = 1f;

    /**
     * Registers kinds in the melnevex_core namespace; must be attached to the mod bus through
     * register.
     */
    private static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_core");

    public static final DeferredHolder<ConditionKind, ConditionKind> KIND = KINDS.register(
            ID.getPath(), () -> ConditionKind.builder(Polarity.BANE, Family.AILMENT)
            .stages(4)
            .accent(0xFFE8F03C)
            .hurts()
            .item(Identifier.withDefaultNamespace("glowstone_dust"))
            .stacking(ConditionKind.Stacking.REPLACE)
            // Penalties by stage.
            .modifier(Attributes.MOVEMENT_SPEED, "slow", AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                    (s, sev) -> switch (s) {
                        case 1 -> -0.03;
                        case 2 -> -0.06;
                        case 3 -> -0.15;
                        case 4 -> -0.25;
                        default -> 0;
                    })
            .modifier(Attributes.MAX_HEALTH, "marrow", AttributeModifier.Operation.ADD_VALUE,
                    (s, sev) -> switch (s) {
                        case 2 -> -4;
                        case 3 -> -8;
                        case 4 -> -12;
                        default -> 0;
                    })
            .modifier(Attributes.ATTACK_DAMAGE, "weak", AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                    (s, sev) -> s >= 4 ? -0.3 : s >= 3 ? -0.15 : 0)
            .ticker(20, RadiationSickness::tick)
            .cure(Component.translatable(ConditionKind.nameKey(ID) + ".cure"))
            .build());

    static void register(IEventBus modBus) {
        KINDS.register(modBus);
    }

    // --- The meter ----------------------------------------------------------------------------

    /** The stage a meter reading belongs to. */
    public static int stageFor(double sv) {
        if (sv >= NERVES_SV) return 4;
        if (sv >= GUT_SV) return 3;
        if (sv >= MARROW_SV) return 2;
        if (sv >= MILD_SV) return 1;
        return 0;
    }

    /** The meter {@code seconds} after a write at {@code sv}: exponential repair below stage
     *  four, none at or above it. */
    public static double repaired(double sv, double seconds) {
        // Negative readings clamp to zero; zero or negative elapsed time returns the meter as
        // written.
        if (sv <= 0 || seconds <= 0) return Math.max(0, sv);
        if (sv >= NERVES_SV) return sv;                                         // stage four never heals
        // The half-life follows the value written, not the value reached, so a 5 Sv write keeps
        // the one-hour rate even after decaying under GUT_SV until rewritten. Example: 2 Sv after
        // 1200 s is 1 Sv.
        double half = sv >= GUT_SV ? GUT_REPAIR_HALF_S : REPAIR_HALF_S;
        return sv * Math.pow(0.5, seconds / half);
    }

    /** Continuous 0–1 within the current stage; 1 at stage four. */
    public static float severityFor(double sv) {
        double lo, hi;
        switch (stageFor(sv)) {
            case 0 -> { lo = 0; hi = MILD_SV; }
            case 1 -> { lo = MILD_SV; hi = MARROW_SV; }
            case 2 -> { lo = MARROW_SV; hi = GUT_SV; }
            case 3 -> { lo = GUT_SV; hi = NERVES_SV; }
            default -> { return 1; }
        }
        // A reading of 0.65 Sv is halfway through stage one, so severity 0.5.
        return (float) Math.clamp((sv - lo) / (hi - lo), 0, 1);
    }

    /** The holder's live meter; zero without the condition. */
    public static double doseSv(LivingEntity holder) {
        long now = holder.level().getGameTime();
        return Conditions.get(holder, ID).map(c -> doseOf(c, now)).orElse(0.0);
    }

    /** The live meter from a stored instance: {@link #DOSE_KEY} repaired for the time since
     *  {@link #AT_KEY}, so reads between writes need no save. */
    static double doseOf(Condition c, long now) {
        double written = c.data().getDoubleOr(DOSE_KEY, 0.0);
        // A missing timestamp defaults to now, so the stored meter is read with no repair.
        long at = c.data().getLongOr(AT_KEY, now);
        // Game ticks to seconds at twenty ticks per second; a backwards clock counts as no time.
        return repaired(written, Math.max(0, now - at) / 20.0);
    }

    /**
     * The single write site: scales {@code sv} by the holder's radiation resistance and adds it to
     * the live meter, creating the condition on first contact. Non-positive doses, the client
     * side, spectators and creative players change nothing.
     *
     * @return the live meter afterwards.
     */
    public static double dose(LivingEntity holder, double sv, Origin origin) {
        if (holder.level().isClientSide() || sv <= 0.0 || holder.isSpectator()) {
            return doseSv(holder);
        }
        if (holder instanceof ServerPlayer sp && sp.isCreative()) return doseSv(holder);
        // Resistance applies before summing, so the meter only ever holds scaled doses.
        sv = Resistances.scale(holder, ResistKind.RADIATION, sv);

        long now = holder.level().getGameTime();
        Optional<Condition> old = Conditions.get(holder, ID);
        // Adds to the live repaired meter rather than the stored one, so time since the last write
        // is not lost.
        double next = old.map(c -> doseOf(c, now)).orElse(0.0) + sv;

        if (old.isEmpty()) {
            // First contact: a new, open-ended instance.
            Condition c = Conditions.create(KIND.get(), 1, -1, origin, now)
                    .withUntil(Component.translatable(ConditionKind.nameKey(ID) + ".until"));
            Conditions.apply(holder, shaped(c, next, now));
        } else {
            Conditions.update(holder, ID, c -> shaped(c, next, now));
        }
        return next;
    }

    /** The instance carrying meter {@code sv} as of {@code now} — the one place stage, severity,
     *  magnitude, visibility and the high-water note are derived, so reads and writes agree. */
    static Condition shaped(Condition c, double sv, long now) {
        CompoundTag data = c.data().copy();
        data.putDouble(DOSE_KEY, sv);
        data.putLong(AT_KEY, now);
        // Peak compares against the stored peak only; a higher older meter is already in that peak
        // when it was written.
        data.putDouble(PEAK_KEY, Math.max(sv, c.data().getDoubleOr(PEAK_KEY, 0.0)));
        return c.withData(data)
                .withStage(stageFor(sv))
                .withSeverity(severityFor(sv))
                .withHidden(sv < SHOWN_SV)
                .withMagnitude(Component.translatable(ConditionKind.nameKey(ID) + ".magnitude",
                        format(sv)));
    }

    /** The highest meter reached, counting the currently written one. */
    public static double peakOf(Condition c) {
        // Covers instances whose peak key is absent or lower than the current meter.
        return Math.max(c.data().getDoubleOr(PEAK_KEY, 0.0), c.data().getDoubleOr(DOSE_KEY, 0.0));
    }

    /** Units, in one place: millisieverts below one sievert, sieverts above. */
    public static String format(double sv) {
        // Example: 0.25 gives "250 mSv", 1.5 gives "1.50 Sv". Locale.ROOT keeps the decimal point
        // fixed.
        return sv < 1.0 ? String.format(Locale.ROOT, "%.0f mSv", sv * 1000.0)
                        : String.format(Locale.ROOT, "%.2f Sv", sv);
    }

    // --- The repair ticker --------------------------------------------------------------------

    private static void tick(ServerLevel level, LivingEntity holder, Condition c) {
        long now = level.getGameTime();
        double sv = doseOf(c, now);
        // Exponential repair never reaches zero, so a floor ends the condition.
        if (sv < ENDS_SV) {                                 // recovered
            Conditions.end(holder, ID, EndReason.EXPIRED);
            return;
        }
        // Write the repaired meter back once it has moved enough or changed stage.
        double written = c.data().getDoubleOr(DOSE_KEY, 0.0);
        // Limits saves to meaningful drift; a stage change always saves so penalties follow. With
        // written at zero any live change saves.
        if (Math.abs(sv - written) > WRITE_SHARE * written || stageFor(sv) != c.stage()) {
            Conditions.update(holder, ID, old -> shaped(old, sv, now));
        }

        // Stage from the live meter, so damage and exhaustion follow repair even between saves.
        int stage = stageFor(sv);
        if (stage >= 4) {
            // One point every run, which is one per second at the 20-tick interval.
            holder.hurtServer(level, level.damageSources().wither(), WITHER_PER_S);
        }
        // Exhaustion: heavier from stage three, light from stage one.
        if (stage >= 3 && holder instanceof ServerPlayer sp) {
            sp.causeFoodExhaustion(0.4f);
        } else if (stage >= 1 && holder instanceof ServerPlayer sp) {
            sp.causeFoodExhaustion(0.05f);
        }
    }
}
