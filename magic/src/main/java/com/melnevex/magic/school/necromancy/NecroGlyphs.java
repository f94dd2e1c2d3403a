/*
 * Defines Necromancy's four glyphs and the helpers they share. Raise, Ask the Dead and Rupture
 * decide everything in prepare, either refusing with a message through refuse or returning a
 * deferred step, while Drain acts on each struck entity. Remains are found near the struck point
 * with remainAt and consumed with Remains.take only when the step runs; Raise puts one back if the
 * summon fails. Raised servants carry the raised bond, are weighed against Command, and shift the
 * caster's tuft reserve through Command.reserve.
 */
package com.melnevex.magic.school.necromancy;

import com.melnevex.core.bond.Bonds;
import com.melnevex.core.bond.Summon;
import com.melnevex.core.bond.Summons;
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
import com.melnevex.magic.progress.Progression;
import com.melnevex.magic.school.Say;
import com.melnevex.magic.school.divine.Deeds;
import com.melnevex.magic.school.divine.Hallows;
import com.melnevex.magic.spell.Spell;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * Necromancy's glyphs. Raise wakes a remain as a servant (or holds a servant
 * again, or sends the servants at a foe); Ask the Dead hears how a remain, or
 * the caster themself, died; Drain lays the Deathmark; Rupture bursts a
 * remain over everyone near it but the caster's allies.
 */
public final class NecroGlyphs {
    /**
     * Glyphs are registered under melnevex_magic; register attaches this register to the mod bus.
     */
    public static final DeferredRegister<Glyph> GLYPHS = Glyphs.create("melnevex_magic");

    /** How near the struck point a remain must lie, blocks. */
    public static final double NEAR = 1.5;
    /** Ticks a servant holds: three minutes, and never past dawn. */
    public static final int SERVANT_TICKS = 3_600;
    /** Ticks the Deathmark lasts per unit of duration. */
    public static final int MARK_TICKS = 400;
    /** Reach of a rupture, blocks. */
    public static final double RUPTURE_REACH = 3.0;
    /** A rupture's damage per unit of power. */
    public static final float RUPTURE_DAMAGE = 6.0f;

    /** Raise: wake the dead, hold a servant, or send the servants at a foe. */
    public static final DeferredHolder<Glyph, Glyph> RAISE = GLYPHS.register("raise", () -> Glyph.effect(new EffectBehaviour() {
        @Override public Prepared prepare(CastContext ctx, Targets targets) {
            // Only players can raise, since servants are bound to a player and counted against
            // that player's Command.
            if (!(ctx.caster() instanceof ServerPlayer caster)) return Prepared.REFUSE;
            ServerLevel level = ctx.level();
            LivingEntity struck = targets.entities().isEmpty() ? null : targets.entities().getFirst();
            // Striking one's own servant renews it, and this check comes first so a servant is
            // never sent to attack itself.
            if (struck instanceof Mob mob && ownServant(caster, mob)) {
                return Prepared.then(() -> Summons.renew(mob, SERVANT_TICKS));
            }
            // Any other struck entity except the caster is treated as a foe. The servant list is
            // read now, at prepare time, and those servants are the ones commanded.
            if (struck != null && struck != caster) {
                List<Mob> mine = Summons.summonsOf(caster.getUUID());
                // With no servants there is nothing to send, so the cast is refused before
                // anything runs.
                if (mine.isEmpty()) return refuse(ctx, "raise.no_servants");
                return Prepared.then(() -> {
                    for (Mob servant : mine) Summons.command(servant, Summon.Order.attack(struck));
                });
            }
            // With no entity struck, the nearest remain at the point is used.
            Remains.Remain remain = remainAt(level, targets.point());
            if (remain == null) return refuse(ctx, "raise.none");
            // The hallows, form and room checks run in that order, each refusing with its own
            // message; the room refusal shows Command.full's message instead.
            if (Hallows.forbidsRaising(level, BlockPos.containing(remain.pos()))) return refuse(ctx, "raise.hallowed");
            EntityType<?> form = Summons.raisedForm(remain.body());
            if (form == null) return refuse(ctx, "raise.no_form");
            if (!Command.room(caster, form)) {
                if (!ctx.quiet()) caster.sendOverlayMessage(Command.full(caster, form));
                return Prepared.REFUSE;
            }
            // The remain is taken only when the cast goes ahead, inside raise.
            return Prepared.then(() -> raise(ctx, caster, level, remain, form));
        }

        @Override public String amount(double power, double duration) {
            // SERVANT_TICKS over 1200 ticks per minute gives 3, whatever the power or duration.
            return CommonGlyphs.whole(SERVANT_TICKS / 1200.0);
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none().leaves(Say.condition(NecroContent.RAISED), Say.leaves("a_servant"));
        }
    }).school(School.NECROMANCY).tier(Tier.I).cost(8).arcana(2).color(0xFF8FB08A).build());

    /** Ask the Dead: how a remain died, or, where the caster last fell, how they did. */
    public static final DeferredHolder<Glyph, Glyph> ASK_THE_DEAD = GLYPHS.register("ask_the_dead", () -> Glyph.effect(new EffectBehaviour() {
        @Override public Prepared prepare(CastContext ctx, Targets targets) {
            if (!(ctx.caster() instanceof ServerPlayer caster)) return Prepared.REFUSE;
            ServerLevel level = ctx.level();
            Remains.Remain remain = remainAt(level, targets.point());
            if (remain != null) {
                // The age in seconds is the game time since death divided by 20, using integer
                // division.
                return Prepared.then(() -> answer(caster, Component.translatable("message.melnevex_magic.dead.remain",
                        remain.name(), remain.how(), (level.getGameTime() - remain.died()) / 20)));
            }
            NecroContent.LastDeath own = caster.getData(NecroContent.LAST_DEATH);
            // The caster's own last death answers only in the same dimension and within NEAR + 1 =
            // 2.5 blocks of that block's centre, compared squared as 6.25.
            if (!own.none() && own.where().dimension() == level.dimension()
                    && Vec3.atCenterOf(own.where().pos()).distanceToSqr(targets.point()) <= (NEAR + 1) * (NEAR + 1)) {
                return Prepared.then(() -> answer(caster, Component.translatable("message.melnevex_magic.dead.own",
                        own.how(), Math.max(0, level.getGameTime() - own.when()) / 20)));
            }
            return refuse(ctx, "dead.none");
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none().leaves(Say.leaves("a_last_word"));
        }
    }).school(School.NECROMANCY).tier(Tier.I).cost(4).color(0xFFA0C098).build());

    /** Drain: the Deathmark, which bleeds its holder into the one who laid it. */
    public static final DeferredHolder<Glyph, Glyph> DRAIN = GLYPHS.register("drain", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            if (target == ctx.caster()) return;
            // Power 2 or more gives stage 2; anything below gives stage 1.
            int stage = power >= 2 ? 2 : 1;
            // Duration is floored at 0.1, so the mark lasts at least 40 ticks, and duration 1
            // gives 400. An empty result means it did not land, and a player caster is told it was
            // resisted unless the cast is quiet.
            if (ctx.condition(target, NecroContent.DEATHMARKED.get(), stage,
                    (int) Math.round(MARK_TICKS * Math.max(0.1, step.duration()))).isEmpty()
                    && !ctx.quiet() && ctx.player() != null) {
                ctx.player().sendOverlayMessage(Component.translatable("message.melnevex_magic.resisted", target.getName()));
            }
        }

        @Override public String amount(double power, double duration) {
            // Shown in seconds: 400 ticks times duration over 20, giving 20 at duration 1.
            return CommonGlyphs.whole(MARK_TICKS * duration / 20.0);
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none().leaves(Say.condition(NecroContent.DEATHMARKED));
        }

        @Override public boolean harmful() {
            return true;
        }
    }).school(School.NECROMANCY).tier(Tier.II).cost(7).arcana(4).color(0xFF5A7A5A).build());

    /** Rupture: a remain bursts, hurting all about it but the caster's allies; the remain is spent. */
    public static final DeferredHolder<Glyph, Glyph> RUPTURE = GLYPHS.register("rupture", () -> Glyph.effect(new EffectBehaviour() {
        @Override public Prepared prepare(CastContext ctx, Targets targets) {
            ServerLevel level = ctx.level();
            Remains.Remain remain = remainAt(level, targets.point());
            // The remain found here is taken again when the step runs; if it is gone by then, the
            // burst does nothing.
            if (remain == null) return refuse(ctx, "rupture.none");
            return Prepared.then(() -> {
                if (!Remains.take(level, remain)) return;
                Vec3 at = remain.pos();
                // Damage is 6 times spell power, with power floored at 0.5 so the minimum is 3;
                // power 2 gives 12.
                float damage = (float) (RUPTURE_DAMAGE * Math.max(0.5, ctx.spellPower()));
                // The box search is narrowed to a sphere of RUPTURE_REACH by the distance filter.
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(RUPTURE_REACH),
                        e -> e.isAlive() && e.position().distanceTo(at) <= RUPTURE_REACH)) {
                    // The caster is always spared, as is anyone Aim.mayHarm reports as not to be
                    // harmed.
                    if (e == ctx.caster() || !Aim.mayHarm(ctx.caster(), e)) continue;
                    e.hurtServer(level, ctx.magicDamage(), damage);
                }
                level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.5, at.z, 1, 0, 0, 0, 0);
            });
        }

        @Override public String amount(double power, double duration) {
            // The quoted amount uses the given power without the 0.5 floor.
            return CommonGlyphs.whole(RUPTURE_DAMAGE * power);
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none().leaves(Say.leaves("remain_spent"));
        }

        @Override public boolean harmful() {
            return true;
        }
    }).school(School.NECROMANCY).tier(Tier.II).cost(8).arcana(6).color(0xFF6A8A4A).build());

    /** Whether {@code servant} is {@code caster}'s own raised servant. */
    public static boolean ownServant(ServerPlayer caster, Mob servant) {
        // Both tests must hold: the mob is bound to this caster, and its bond kind is the raised
        // bond, so other bonds to the caster do not count.
        return Bonds.boundTo(servant, caster)
                && Bonds.of(servant).map(b -> b.kind().equals(NecroContent.RAISED_BOND.id())).orElse(false);
    }

    /** The remain nearest the struck point, if one lies near enough. */
    static Remains.@Nullable Remain remainAt(ServerLevel level, Vec3 point) {
        // The first entry of the list is taken; an empty list means no remain lies within NEAR.
        List<Remains.Remain> here = Remains.near(level, point, NEAR);
        return here.isEmpty() ? null : here.getFirst();
    }

    /** The remain rises as a servant, bound to the caster until its time or dawn. */
    private static void raise(CastContext ctx, ServerPlayer caster, ServerLevel level, Remains.Remain remain,
            EntityType<?> form) {
        // If the remain is gone by the time the cast runs, nothing happens and nothing is
        // summoned.
        if (!Remains.take(level, remain)) return;
        Summons.Result raised = Summons.summon(caster, form, level, remain.pos(),
                Summons.Terms.lasting(SERVANT_TICKS).untilDawn().bond(NecroContent.RAISED_BOND),
                mob -> mob.setPersistenceRequired());
        // A failed result and a result with no entity both count as failure.
        if (!raised.ok() || raised.summon() == null) {
            // The dead would not rise: the remain is put back for another try.
            Remains.add(level, remain);
            if (!ctx.quiet()) caster.sendOverlayMessage(raised.message());
            return;
        }
        // The RAISED condition lasts as long as the servant's term. reserve runs after the summon,
        // so used now includes the new servant.
        ctx.condition(raised.summon(), NecroContent.RAISED.get(), 1, SERVANT_TICKS);
        Command.reserve(caster);
        Progression.met(caster, School.NECROMANCY);
        Deeds.raised(caster);
        level.sendParticles(ParticleTypes.SOUL, remain.pos().x, remain.pos().y + 0.5, remain.pos().z,
                12, 0.3, 0.4, 0.3, 0.02);
    }

    private static void answer(ServerPlayer caster, Component words) {
        Progression.met(caster, School.NECROMANCY);
        caster.sendSystemMessage(words);
    }

    private static EffectBehaviour.Prepared refuse(CastContext ctx, String key) {
        // The refusal text goes only to player casters on casts that are not quiet, but the
        // verdict is REFUSE either way.
        if (!ctx.quiet() && ctx.player() != null) {
            ctx.player().sendOverlayMessage(Component.translatable("message.melnevex_magic." + key));
        }
        return EffectBehaviour.Prepared.REFUSE;
    }

    public static void register(IEventBus modBus) {
        GLYPHS.register(modBus);
    }

    private NecroGlyphs() {
    }
}
