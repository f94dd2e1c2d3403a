package com.melnevex.magic.school.oneiromancy;

import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.nerve.CoreNerve;
import com.melnevex.core.time.LocalTime;
import com.melnevex.magic.cast.CastContext;
import com.melnevex.magic.cast.CastVisuals;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.cast.Targets;
import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.glyph.EffectBehaviour;
import com.melnevex.magic.glyph.FormBehaviour;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.Glyphs;
import com.melnevex.magic.glyph.Quote;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.glyph.Tier;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.school.Say;
import com.melnevex.magic.school.mind.MindGlyphs;
import com.melnevex.magic.spell.Spell;

import java.util.List;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.gamerules.GameRule;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * The glyphs of the School of Oneiromancy: the <em>Thread</em> form, which carries a spell to one other player,
 * and the effects <em>send</em>, <em>lull</em> and <em>ward</em>.
 *
 * <p>Effects carried on the thread need a minimum Oneiromancy rank: {@link #HELPFUL_RANK} for helpful effects,
 * {@link #HARMFUL_RANK} for harmful ones, none for the effects in {@link #CARRIED}.</p>
 */
public final class OneiroGlyphs {
    private OneiroGlyphs() {}

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    public static final DeferredRegister<Glyph> GLYPHS = Glyphs.create("melnevex_magic");

    /** How long a lull lasts at strength one, in ticks. */
    public static final int LULL_TICKS = 200;

    /** The ceiling on a lull, however hard power and duration push it. */
    public static final int LULL_MOST_TICKS = 600;

    /** Effects the thread carries without any rank requirement. */
    public static final Set<Identifier> CARRIED = Set.of(id("send"), id("heal"), id("soothe"), id("hex"));

    /** Rank needed to carry a helpful effect on the thread. */
    public static final int HELPFUL_RANK = 4;

    /** Rank needed to carry a harmful effect on the thread. */
    public static final int HARMFUL_RANK = 7;

    /** Cost multiplier for effects that are not native to the thread. */
    public static final double THREAD_FACTOR = 2.0;

    /** Effects that ride the thread at their plain cost. */
    public static final Set<Identifier> THREAD_NATIVE = Set.of(id("send"));

    public static final DeferredHolder<Glyph, Glyph> THREAD = GLYPHS.register("thread", () -> Glyph.form(new ThreadForm())
            .cost(6)
            .color(School.ONEIROMANCY.accent())
            .build());

    /** Hands the caster's held sending to the named player. */
    public static final DeferredHolder<Glyph, Glyph> SEND = GLYPHS.register("send", () -> Glyph.effect(new EffectBehaviour() {
        @Override
        public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            // A caster can never send to themselves; non-player casters and targets are ignored.
            if (ctx.caster() instanceof ServerPlayer from && target instanceof ServerPlayer to && to != from) {
                Whispers.carry(from, to);
            }
        }

        @Override
        public Prepared prepare(CastContext ctx, Targets targets) {
            // Only a server player can hold a sending, so any other caster is refused before
            // anything else is checked.
            if (!(ctx.caster() instanceof ServerPlayer from)) return Prepared.REFUSE;
            // nothing held yet: open the screen to pick a sending instead of casting.
            if (!Whispers.carrying(from)) {
                if (!ctx.quiet()) Whispers.openScreen(from, ctx.spell());
                return Prepared.REFUSE;
            }
            // An empty target list here means the thread form found no reachable player.
            if (targets.entities().isEmpty()) {
                // tell the caster why the named player could not be reached.
                if (!ctx.quiet() && ctx.forced() instanceof ServerPlayer to) {
                    Component why = Threads.whyNot(from, to);
                    if (why != null) from.sendOverlayMessage(why);
                }
                return Prepared.REFUSE;
            }
            return Prepared.GO;
        }

        @Override
        public String amount(double power, double duration) {
            return CommonGlyphs.whole(256.0);
        }

        @Override
        public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            // send only works on the thread form.
            Quote q = Quote.none().leaves(Say.leaves("a_line"));
            // Any other form still quotes the leftover line but is refused with a reason.
            return spell.form() != THREAD.get() ? q.refuse(Say.place("send_needs_thread")) : q;
        }

        @Override
        public boolean travels(Glyph form) {
            return form == THREAD.get();
        }
    }).school(School.ONEIROMANCY).tier(Tier.I).cost(3).color(0xFFD9C6FF).build());

    /**
     * Lulls a mob for a time scaled by power and duration. A harmful lull on another player becomes a drowse instead.
     */
    public static final DeferredHolder<Glyph, Glyph> LULL = GLYPHS.register("lull", () -> Glyph.effect(new EffectBehaviour() {
        @Override
        public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            // A player target the caster may harm under the mind PvP rule is drowsed instead of
            // lulled, so the lullable check below never sees it.
            if (target instanceof ServerPlayer player && ctx.caster() instanceof ServerPlayer caster
                    && player != caster && Allegiance.mayHarm(caster, player, CoreNerve.MIND_PVP)) {
                drowse(ctx, player);
                return;
            }
            // Mindless targets are dropped before the immunity message, so they never produce it.
            if (MindGlyphs.noMind(ctx, target)) return;
            if (!lullable(target)) {
                if (!ctx.quiet() && ctx.player() != null)
                    ctx.player().sendOverlayMessage(Component.translatable("message.melnevex_magic.lull.immune", target.getName()));
                return;
            }
            // The lulled condition always goes on at level one; only its length scales.
            ctx.condition(target, DreamConditions.LULLED.get(), 1, lullTicks(power, step.duration()));
        }

        @Override
        public GameRule<Boolean> pvpRule() {
            return CoreNerve.MIND_PVP;
        }

        @Override
        public String amount(double power, double duration) {
            // Ticks are shown as seconds: 200 ticks reads as 10.
            return CommonGlyphs.whole(lullTicks(power, duration) / 20.0);
        }

        @Override
        public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none().leaves(Say.condition(DreamConditions.LULLED));
        }

        @Override
        public boolean harmful() {
            return true;
        }
    }).school(School.ONEIROMANCY).tier(Tier.II).cost(8).arcana(4).color(0xFFB9A3F0).build());

    /** Wards the target until the next dawn. */
    public static final DeferredHolder<Glyph, Glyph> WARD = GLYPHS.register("ward", () -> Glyph.effect(new EffectBehaviour() {
        @Override
        public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            if (MindGlyphs.noMind(ctx, target)) return;
            ctx.condition(target, DreamConditions.WARDED.get(), 1, wardTicks(target));
        }

        @Override
        public String amount(double power, double duration) {
            // A ward's length depends on the target's time to dawn, not on power or duration, so
            // there is no amount to show.
            return "";
        }

        @Override
        public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none().leaves(Say.condition(DreamConditions.WARDED));
        }
    }).school(School.ONEIROMANCY).tier(Tier.II).cost(8).arcana(2).color(0xFFF4E3B0).build());

    public static void register(IEventBus modBus) {
        GLYPHS.register(modBus);
    }

    /**
     * A harmful lull on a player: hands off to {@link Drowsy} and tells the caster when it did not take.
     */
    private static void drowse(CastContext ctx, ServerPlayer player) {
        // Drowsy decides the length and applies the condition through the callback; the returned
        // value only drives the message below.
        int lasting = Drowsy.drowse(player, ticks -> ctx.condition(player, DreamConditions.DROWSY.get(), 1, ticks));
        // zero means immune, below zero means resisted.
        if (ctx.quiet() || ctx.player() == null || lasting > 0) return;
        ctx.player().sendOverlayMessage(Component.translatable(lasting == 0
                ? "message.melnevex_magic.lull.drowsy_immune"
                : "message.melnevex_magic.mind.resisted", player.getName()));
    }

    /** Players, undead and bosses cannot be lulled. */
    public static boolean lullable(LivingEntity target) {
        // Players are excluded here, so a player who fails the harm check above is reported
        // immune.
        return !(target instanceof Player) && !target.is(EntityTypeTags.UNDEAD) && !target.is(Tags.EntityTypes.BOSSES);
    }

    /** How long a lull holds, in ticks: {@link #LULL_TICKS} at strength one, scaling with both dials to the ceiling. */
    public static int lullTicks(double power, double duration) {
        // Each dial counts as at least 1, so weak casts never shorten a lull below 200 ticks.
        // Example: power 2 and duration 1.5 give 200 × 2 × 1.5 = 600, the ceiling; power 3 would
        // also stop at 600.
        return (int) Math.min((long) LULL_MOST_TICKS,
                Math.round(LULL_TICKS * Math.max(1.0, power) * Math.max(1.0, duration)));
    }

    /** Ticks until the next dawn at the target, between one second and one full day. */
    static int wardTicks(LivingEntity target) {
        // A result of zero or less is treated as a full day of 24000 ticks.
        long ticks = LocalTime.ticksToDawn(target.level(), target.getX());
        // Clamped to at least 20 ticks, one second, and at most 24000 ticks, one day.
        return Math.clamp(ticks <= 0 ? 24000L : ticks, 20, 24000);
    }

    /** Whether every effect of the spell can ride the thread. */
    public static boolean carried(Spell spell) {
        // A spell with no steps counts as carried, since allMatch is true on an empty stream.
        return spell.steps().stream().allMatch(step -> carries(step.effect()));
    }

    public static boolean carries(Glyph effect) {
        return effect.isEffect();
    }

    /** The Oneiromancy rank needed to carry an effect on the thread. */
    public static int rankFor(Glyph effect) {
        // Listed effects need no rank even if harmful.
        if (CARRIED.contains(effect.id())) return 0;
        return effect.effect().harmful() ? HARMFUL_RANK : HELPFUL_RANK;
    }

    /**
     * Why a thread spell cannot be cast at the given rank, or null if it can. Null for any other form.
     */
    public static @Nullable Component whyNotCarried(int rank, Spell spell) {
        if (spell.form() != THREAD.get()) return null;
        // Steps are checked in order and only the first effect the rank falls short of is
        // reported.
        for (var step : spell.steps()) {
            int need = rankFor(step.effect());
            if (rank < need) return Component.translatable("spell.melnevex_magic.problem.thread_rank",
                    Component.translatable(step.effect().langKey()), need);
        }
        return null;
    }

    /** As above, using the player's Oneiromancy rank; creative players are never refused. */
    public static @Nullable Component whyNotCarried(Player player, Spell spell) {
        // Creative players skip the rank check entirely.
        if (player.isCreative()) return null;
        return whyNotCarried(Grimoire.of(player).rank(School.ONEIROMANCY), spell);
    }

    private static final class ThreadForm implements FormBehaviour {
        @Override
        public Targets find(CastContext ctx) {
            // The empty result is aimed at the caster so cast visuals still have a place.
            Targets none = new Targets(List.of(), List.of(), Direction.UP, ctx.caster().position(), false);
            if (!(ctx.caster() instanceof ServerPlayer from)) return none;
            Component rank = whyNotCarried(from, ctx.spell());
            // A rank refusal is shown in preference to the generic cannot-carry message.
            if (!carried(ctx.spell()) || rank != null) {
                if (!ctx.quiet()) from.sendOverlayMessage(rank != null ? rank : Threads.say("carries"));
                return none;
            }
            // while a sending is carried the named player is the target, otherwise the held thread's player.
            ServerPlayer to = Whispers.carrying(from) && ctx.forced() instanceof ServerPlayer named
                    ? named : Threads.held(from);
            if (to == null) {
                // The no-thread message is skipped for send spells, whose own prepare step reports
                // the problem instead.
                if (!ctx.quiet() && !Whispers.carrying(from) && ctx.spell().steps().stream().noneMatch(s -> s.effect() == SEND.get()))
                    from.sendOverlayMessage(Threads.say("none_held"));
                return none;
            }
            // No message here; send's prepare step tells the caster why the player could not be
            // reached.
            if (Threads.whyNot(from, to) != null) return none;
            return new Targets(List.of(to), List.of(), Direction.UP, to.position(), false);
        }

        @Override
        public void show(CastContext ctx, Targets targets, int rgb) {
            LivingEntity c = ctx.caster();
            ctx.level().sendParticles(CastVisuals.dust(School.ONEIROMANCY.accent()), c.getX(), c.getY(0.7), c.getZ(), 12, 0.3, 0.3, 0.3, 0.0);
        }

        @Override
        public Object[] words(Spell spell) {
            return new Object[]{256};
        }

        @Override
        public boolean carries(Glyph effect) {
            return OneiroGlyphs.carries(effect);
        }

        // effects not native to the thread cost more to carry.
        @Override
        public double costFactor(Glyph effect) {
            // Example: an effect costing 8 costs 16 on the thread unless it is native.
            return THREAD_NATIVE.contains(effect.id()) ? 1.0 : THREAD_FACTOR;
        }
    }
}
