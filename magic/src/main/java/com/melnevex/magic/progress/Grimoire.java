package com.melnevex.magic.progress;

import com.melnevex.core.magic.CasterProgress;
import com.melnevex.magic.glyph.School;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * A caster's entire knowledge - the {@link GrimoireState} plus the
 * {@link SoftLimit.Rules} in force - as a single handle.
 *
 * <p>Breadth and pace are derived here from arcana and the rules. Changing
 * the state goes through the methods below.
 */
public final class Grimoire {

    /** The deferred register the attachment joins. */
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_magic");

    /**
     * The Grimoire itself, kept on the player.
     *
     * <p>Persisted through death. Synced only to the owner.
     */
    public static final Supplier<AttachmentType<GrimoireState>> ATTACHMENT = ATTACHMENTS.register(
            "grimoire",
            () -> AttachmentType.builder(() -> GrimoireState.EMPTY)
                    .serialize(GrimoireState.MAP_CODEC)
                    .copyOnDeath()
                    .sync(
                            (holder, to) -> holder == to && to.connection != null,
                            GrimoireState.STREAM_CODEC
                    )
                    .build()
    );

    /** Register the attachment with the mod's deferred register. */
    public static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
    }

    /** Open the given caster's Grimoire. */
    public static Grimoire of(Player player) {
        return new Grimoire(player);
    }

    /**
     * The player's arcana, read from the calling side's {@link CasterProgress},
     * clamped to {@code [0, 1000]}.
     *
     * <p>Unloaded {@link CasterProgress#NONE} reads zero.
     */
    public static int arcana(Player player) {
        // CasterProgress.NONE stands for progress not loaded on this side; it is compared by
        // identity, so only that exact instance reads zero.
        CasterProgress progress = CasterProgress.get();
        return progress == CasterProgress.NONE
                ? 0 : Math.clamp(progress.level(player), 0, 1000);
    }

    // ======================================================================
    //  Reading
    // ======================================================================

    /** The caster this Grimoire belongs to. */
    private final Player player;

    private Grimoire(Player player) {
        this.player = player;
    }

    /** The stored state, or the empty one when none is attached. */
    public GrimoireState state() {
        // getExistingData never creates the attachment, so reading a caster who has never written
        // leaves no data on the player.
        return player.getExistingData(ATTACHMENT).orElse(GrimoireState.EMPTY);
    }

    /** The tuning rules in force for this caster's world. */
    public SoftLimit.Rules rules() {
        return MagicRules.of(player);
    }

    /** The breadth for this caster's arcana under the rules. */
    public int breadth() {
        // Arcana is clamped to [0, 1000] before the rules see it, so breadth only ever gets a
        // value in that range.
        return rules().breadth(arcana(player));
    }

    /** Rank in a school. */
    public int rank(School school) {
        return state().rank(school);
    }

    /** Has met a school. */
    public boolean met(School school) {
        return state().met(school);
    }

    /** Is resting a school. */
    public boolean rested(School school) {
        return state().rested(school);
    }

    /** The school's rank weight. */
    public double weight(School school) {
        return state().weight(school);
    }

    /** The pace in a school under this caster's breadth and rules. */
    public double pace(School school) {
        return state().pace(school, breadth(), rules());
    }

    /** Has this exact mark. */
    public boolean has(School school, Mark mark) {
        return state().has(school, mark);
    }

    // ======================================================================
    //  Writing
    // ======================================================================

    /**
     * A practice's effect on one school: the points gained and the rank on
     * each side of it.
     *
     * @param before the rank coming in
     * @param after  the rank going out, equal to {@code before} when nothing changed
     */
    public record Gain(double points, int before, int after) {

        /** Nothing changed. */
        public static final Gain NONE = new Gain(0.0, 0, 0);

        /** Did the rank go up. */
        public boolean rankedUp() {
            return after > before;
        }
    }

    /** Add practice to a school; {@link Gain#NONE} when the state did not change. */
    public Gain practise(School school, double amount) {
        GrimoireState state = state();
        GrimoireState next = state.withPractice(school, amount, breadth(), rules());
        // Identity, not equality: withPractice is taken to return the same instance when nothing
        // moved, and only then is the write skipped.
        if (next == state) {
            return Gain.NONE;
        }
        write(next);
        // Points are the difference in stored points, not the requested amount, so a capped or
        // scaled gain is reported as actually applied.
        return new Gain(next.points(school) - state.points(school),
                state.rank(school), next.rank(school));
    }

    /**
     * Add a mark to a school.
     *
     * @return whether anything changed - common schools and marks already
     *         held return {@code false}
     */
    public boolean mark(School school, Mark mark) {
        // Common schools never take marks or rest, so callers can pass any school and rely on a
        // false result.
        if (school.common()) {
            return false;
        }
        GrimoireState state = state();
        if (state.has(school, mark)) {
            return false;
        }
        write(state.withMark(school, mark));
        return true;
    }

    /**
     * Set or clear rest on a school.
     *
     * @return whether anything changed - common schools return {@code false}
     */
    public boolean rest(School school, boolean rested) {
        if (school.common()) {
            return false;
        }
        GrimoireState state = state();
        // Setting the current value again is a no-op and returns false, so no redundant write or
        // sync happens.
        if (state.rested(school) == rested) {
            return false;
        }
        write(state.withRested(school, rested));
        return true;
    }

    /** Replace the whole state. */
    public void set(GrimoireState state) {
        write(state);
    }

    /** The single write path; server side only. */
    private void write(GrimoireState next) {
        // Writes on the client would diverge from the synced copy and be overwritten; every
        // mutation funnels through here so the check covers them all.
        if (!(player instanceof ServerPlayer)) {
            throw new IllegalStateException("The Grimoire is written on the server");
        }
        // setData on the server triggers the owner-only sync declared on the attachment.
        player.setData(ATTACHMENT, next);
    }
}
