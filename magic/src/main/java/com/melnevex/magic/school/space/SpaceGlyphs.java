package com.melnevex.magic.school.space;

import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.magic.SafeBlink;
import com.melnevex.core.magic.Tuft;
import com.melnevex.magic.cast.Aim;
import com.melnevex.magic.cast.CastContext;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.cast.Targets;
import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.glyph.EffectBehaviour;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.Glyphs;
import com.melnevex.magic.glyph.Quote;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.glyph.Tier;
import com.melnevex.magic.school.Say;
import com.melnevex.magic.spell.Spell;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * Space's glyphs: blink, weightless and swap. Blink and swap are paid in Space by the work they
 * do, mass times distance; weightless is paid back later as weight debt.
 */
public final class SpaceGlyphs {

    public static final DeferredRegister<Glyph> GLYPHS = Glyphs.create("melnevex_magic");

    /** The body mass the whole school is priced against. */
    public static final double BODY_KG = 71.0;

    /** mB of Space per block carried at body mass. Every glyph prices against this one number. */
    public static final double BLINK_PER_BLOCK = 0.5;
    /**
     * Price per kilogram per block: at body mass this gives back exactly BLINK_PER_BLOCK, about
     * 0.00704 mB per kg-block.
     */
    public static final double TUFT_PER_KG_BLOCK = BLINK_PER_BLOCK / BODY_KG;

    /** Seconds of weightless per unit of step duration. */
    public static final double FLOAT_SECONDS = 8.0;

    /** Ticks a swap leaves its target displaced. */
    public static final int DISPLACED_TICKS = 40;

    /** Game tick of each caster's last swap, so a caster swaps at most once per tick. */
    private static final Map<UUID, Long> SWAPPED = new ConcurrentHashMap<>();

    // ── Blink ─────────────────────────────────────────────────────────────────────────────────

    public static final DeferredHolder<Glyph, Glyph> BLINK = GLYPHS.register("blink",
            () -> Glyph.effect(new EffectBehaviour() {
                @Override
                public EffectBehaviour.Prepared prepare(CastContext ctx, Targets targets) {
                    // Only players blink; any other caster goes ahead and the effect does nothing.
                    if (!(ctx.caster() instanceof ServerPlayer player)) {
                        return EffectBehaviour.Prepared.GO;
                    }
                    // Under 1.5 blocks goes ahead without a plan, so a near point never refuses or
                    // charges.
                    if (targets.point().distanceTo(player.position()) < 1.5) {
                        return EffectBehaviour.Prepared.GO; // pointing at where you stand: nothing to do
                    }
                    SafeBlink.Plan plan = SafeBlink.plan(player, targets.point(), SafeBlink.Source.SPELL);
                    if (!plan.moves()) {
                        // Nowhere to go: refuse, and say so when there is no room.
                        if (!ctx.quiet() && plan.outcome() == SafeBlink.Outcome.NO_ROOM) {
                            SafeBlink.noRoom(player);
                        }
                        return EffectBehaviour.Prepared.REFUSE;
                    }
                    Vec3 feet = plan.feet();
                    // The landing spot is fixed at prepare time; the cost is reckoned only when
                    // the blink runs.
                    return EffectBehaviour.Prepared.then(() -> blink(ctx, player, feet));
                }

                @Override
                public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
                    // The real cost depends on the jump; the quote prices an 8-block blink at body mass.
                    return Quote.perTarget(foldWork(BODY_KG, 8), Say.work("blink", Say.n(BLINK_PER_BLOCK)));
                }
            })
                    .school(School.SPACE).tier(Tier.I).cost(4).arcana(8).color(0xFF8A95FF)
                    .build());

    // ── Weightless ────────────────────────────────────────────────────────────────────────────

    public static final DeferredHolder<Glyph, Glyph> WEIGHTLESS = GLYPHS.register("weightless",
            () -> Glyph.effect(new EffectBehaviour() {
                @Override
                public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
                    if (target.typeHolder().is(Tags.EntityTypes.BOSSES)) {
                        // Checked first, so bosses get neither the condition nor the reset fall
                        // distance.
                        return; // bosses are never lifted
                    }
                    ctx.condition(target, SpaceContent.WEIGHTLESS.get(), 1, floatTicks(step));
                    // Clears fall distance built up before the lift, so the softer fall counts
                    // from now.
                    target.resetFallDistance();
                    ctx.level().sendParticles(ParticleTypes.END_ROD, target.getX(), target.getY(0.2),
                            target.getZ(), 8, 0.3, 0.1, 0.3, 0.01);
                }

                @Override
                public String amount(double power, double duration) {
                    // Seconds for display; at duration 1 this shows 8, matching floatTicks' 160
                    // ticks.
                    return CommonGlyphs.whole(FLOAT_SECONDS * duration * 1);
                }

                @Override
                public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
                    return Quote.none().leaves(Say.condition(SpaceContent.WEIGHTLESS),
                            Say.condition(SpaceContent.WEIGHT_DEBT));
                }

                @Override
                public boolean laysDebt() {
                    return true; // weight debt follows when weightless ends
                }
            })
                    .school(School.SPACE).tier(Tier.II).cost(5).arcana(5).color(0xFFB8C0FF)
                    .build());

    // ── Swap ──────────────────────────────────────────────────────────────────────────────────

    public static final DeferredHolder<Glyph, Glyph> SWAP = GLYPHS.register("swap",
            () -> Glyph.effect(new EffectBehaviour() {
                @Override
                public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
                    // Only a player caster may swap, never with itself or with a dead target.
                    if (!(ctx.caster() instanceof ServerPlayer player) || target == player || !target.isAlive()) {
                        return;
                    }
                    ServerLevel level = ctx.level();
                    long now = level.getGameTime();
                    // This caster already swapped this tick: nothing more happens and nothing is charged.
                    if (SWAPPED.getOrDefault(player.getUUID(), -1L) == now) {
                        return;
                    }
                    // Bosses, unteleportable entities and players the caster may not move are refused.
                    Component why = refusal(player, target);
                    if (why != null) {
                        ctx.ledger().stop(why);
                        return;
                    }
                    Vec3 a = player.position();
                    Vec3 b = target.position();
                    // Each side must fit where the other stands, or nobody moves.
                    if (!SafeBlink.fits(player, SafeBlink.boxAt(player, b))
                            || !SafeBlink.fits(target, SafeBlink.boxAt(target, a))) {
                        Say.stop(ctx, "swap_room");
                        return;
                    }
                    // Listeners may cancel either half; asked before anything moves.
                    if (NeoForge.EVENT_BUS.post(new SafeBlink.BlinkEvent(player, SafeBlink.Source.SPELL, b)).isCanceled()
                            || NeoForge.EVENT_BUS.post(new EntityTeleportEvent(
                            target, level, a.x, a.y, a.z)).isCanceled()) {
                        Say.stop(ctx, "swap_claim");
                        return;
                    }
                    // Priced by the mismatch in mass times the distance between the places.
                    double work = swapWork(Say.massKg(player), Say.massKg(target), a.distanceTo(b));
                    if (!ctx.ledger().pay(School.SPACE, work)) {
                        Say.stop(ctx, "swap", Say.n(work));
                        return;
                    }
                    // Recorded only after payment, so a refused or unpaid swap leaves the caster
                    // free to try again this tick.
                    SWAPPED.put(player.getUUID(), now);
                    swap(level, player, target, a, b);
                    // Displaced is applied after the move, so it lands on the target at its new
                    // place.
                    Conditions.apply(target, SpaceContent.DISPLACED.get(), 1, DISPLACED_TICKS, ctx.origin(target));
                }

                @Override
                public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
                    // The real cost depends on both masses; the quote prices a body-mass caster and a
                    // 90 kg target 8 blocks apart.
                    return Quote.perTarget(swapWork(BODY_KG, 90.0, 8), Say.work("swap", Say.n(BLINK_PER_BLOCK)))
                            .leaves(Say.leaves("swapped"), Say.condition(SpaceContent.DISPLACED));
                }
            })
                    .school(School.SPACE).tier(Tier.III).cost(10).arcana(10).color(0xFF6F7CF2)
                    .build());

    public static void register(IEventBus modBus) {
        GLYPHS.register(modBus);
        // Forget a player's last swap when they log out, and everything when the server stops.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
                SWAPPED.remove(e.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener(
                (ServerStoppedEvent e) -> SWAPPED.clear());
    }

    // ── Costs ─────────────────────────────────────────────────────────────────────────────────

    /** mB to fold space: mass times distance, at {@link #TUFT_PER_KG_BLOCK}. */
    public static double foldWork(double massKg, double blocks) {
        // Negative mass or distance counts as zero, so the work is never negative.
        return TUFT_PER_KG_BLOCK * Math.max(0, massKg) * Math.max(0, blocks);
    }

    /** mB for an exchange: the weight of the mismatch, through the distance. */
    public static double swapWork(double aKg, double bKg, double blocks) {
        // The absolute difference keeps the price the same whichever side is heavier.
        return foldWork(Math.abs(aKg - bKg), blocks);
    }

    /** Ticks weightless lasts for this step. */
    public static int floatTicks(Spell.Step step) {
        // 20 ticks per second: a step duration of 1 gives 8 × 20 = 160 ticks.
        return (int) Math.round(FLOAT_SECONDS * 20 * step.duration());
    }

    // ── Motions (server-side) ─────────────────────────────────────────────────────────────────

    /**
     * Blinks to {@code feet} if the ledger pays for it. Otherwise blinks as far toward it as the
     * caster's tuft can pay for and says how far that was, or stops with nothing moved.
     */
    static void blink(CastContext ctx, ServerPlayer player, Vec3 feet) {
        double mass = Say.massKg(player);
        double d = feet.distanceTo(player.position());
        double work = foldWork(mass, d);
        if (ctx.ledger().pay(School.SPACE, work)) {
            SafeBlink.go(player, feet);
            return;
        }

        // Not enough for the whole road: find how far the tuft reaches and plan a shorter blink there.
        double perBlock = foldWork(mass, 1);
        // A zero per-block price means any distance is affordable, so the whole distance is
        // allowed.
        double can = perBlock <= 0 ? d : Tuft.get(player) / perBlock;
        // Short jumps under 1.5 blocks are not tried; they fall through to the refusal.
        if (can >= 1.5) {
            Vec3 dir = feet.subtract(player.position()).normalize();
            SafeBlink.Plan shorter = SafeBlink.plan(player,
                    player.getEyePosition().add(dir.scale(can - 0.25)), SafeBlink.Source.SPELL);
            Vec3 to = shorter.feet();
            if (shorter.moves() && to != null) {
                double went = to.distanceTo(player.position());
                // Paid on the distance actually planned, and only when it is shorter than the full
                // jump.
                if (went < d && ctx.ledger().pay(School.SPACE, foldWork(mass, went))) {
                    SafeBlink.go(player, to);
                    Say.stop(ctx, "blink", Say.n(went), Say.n(d), Say.n(work));
                    return;
                }
            }
        }
        // Reports the full price and distance when no shorter blink was paid for.
        Say.stop(ctx, "blink_none", Say.n(work), Say.n(d));
    }

    /**
     * Why the caster may not swap with the target, or null if they may.
     */
    public static @Nullable Component refusal(ServerPlayer caster, LivingEntity target) {
        // These are refused whoever casts; the player checks below apply only when the target
        // passes.
        if (target.typeHolder().is(Tags.EntityTypes.BOSSES)
                || target.typeHolder().is(Tags.EntityTypes.TELEPORTING_NOT_SUPPORTED)) {
            return Component.translatable("message.melnevex_magic.stopped.swap_cannot", target.getDisplayName());
        }
        // A player the caster may not move...
        if (target instanceof ServerPlayer other && mayNotMove(caster, other)) {
            return Component.translatable("message.melnevex_magic.stopped.swap_player", other.getDisplayName());
        }
        // ...nor any such player riding the target, however deep.
        for (Entity rider : target.getIndirectPassengers()) {
            if (rider instanceof ServerPlayer other && mayNotMove(caster, other)) {
                return Component.translatable("message.melnevex_magic.stopped.swap_player", other.getDisplayName());
            }
        }
        return null;
    }

    /** A player you may not move: not yourself, not trusted, and not one you may harm. */
    private static boolean mayNotMove(ServerPlayer caster, ServerPlayer other) {
        // Moving yourself, a trusted player or one you may harm is allowed; only a player who is
        // none of these blocks the swap.
        return other != caster && !trusted(caster, other) && !Aim.mayHarm(caster, other);
    }

    static boolean trusted(ServerPlayer a, ServerPlayer b) {
        return Allegiance.trusted(a, b);
    }

    static void swap(ServerLevel level, ServerPlayer me, LivingEntity other, Vec3 mineStance, Vec3 theirs) {
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, mineStance.x, mineStance.y + 1, mineStance.z,
                20, 0.3, 0.6, 0.3, 0.05);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, theirs.x, theirs.y + 1, theirs.z,
                20, 0.3, 0.6, 0.3, 0.05);
        // Both leave whatever they ride; their own passengers are not dismounted.
        if (me.isPassenger()) {
            me.stopRiding();
        }
        if (other.isPassenger()) {
            other.stopRiding();
        }
        // The caster moves first; both places were read before the swap, so the order does not
        // change where anyone lands.
        me.teleportTo(theirs.x, theirs.y, theirs.z);
        other.teleportTo(mineStance.x, mineStance.y, mineStance.z);
        // Fall distance is cleared so neither takes fall damage carried over from before the swap.
        me.resetFallDistance();
        other.resetFallDistance();
        // A null player plays the sound for everyone near, including the caster.
        level.playSound(null, BlockPos.containing(mineStance),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.7f, 0.8f);
    }

    private SpaceGlyphs() {
    }
}
