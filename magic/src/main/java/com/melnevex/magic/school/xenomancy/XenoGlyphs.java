/*
 * Registers three Xenomancy effect glyphs into one deferred register, which register() attaches to
 * the mod bus. Call does all its checks in prepare and defers the summon into the returned action,
 * taking its duration from the spell's Call step through durationOf. Bind and Banish act per
 * target in onEntity. Call and Bind scale their lifetimes from CALL_TICKS and BIND_TICKS, and each
 * marks the caster's Xenomancy progression only on success.
 */
package com.melnevex.magic.school.xenomancy;

import com.melnevex.core.bond.Summons;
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
import com.melnevex.magic.school.necromancy.Command;
import com.melnevex.magic.spell.Spell;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Xenomancy's glyphs: Call brings a servitor through for a while, Bind puts a
 * tool from the Fold in the caster's hand, and Banish sends a summoned or
 * loosed being back.
 */
public final class XenoGlyphs {
    public static final DeferredRegister<Glyph> GLYPHS = Glyphs.create("melnevex_magic");

    /** Ticks a called servitor stays per unit of duration. */
    public static final int CALL_TICKS = 1_200;
    /** Ticks a bound tool stays per unit of duration. */
    public static final int BIND_TICKS = 2_400;

    /** Call: a servitor comes through where the form points, and serves a while. */
    public static final DeferredHolder<Glyph, Glyph> CALL = GLYPHS.register("call", () -> Glyph.effect(new EffectBehaviour() {
        @Override public Prepared prepare(CastContext ctx, Targets targets) {
            // Only a server-side player can call; the servitor is always the tallymite's entity
            // type, and the cast is refused if that seal has none.
            if (!(ctx.caster() instanceof ServerPlayer caster)) return Prepared.REFUSE;
            EntityType<?> type = Seals.TALLYMITE.type().orElse(null);
            if (type == null) return Prepared.REFUSE;
            // A refusal from Command.room stops the cast here; the explanation from Command.full
            // is skipped for quiet casts.
            if (!Command.room(caster, type)) {
                if (!ctx.quiet()) caster.sendOverlayMessage(Command.full(caster, type));
                return Prepared.REFUSE;
            }
            // The lifetime is 1,200 ticks per unit of duration with a 0.1 floor: duration 1.5
            // gives 1,800 ticks, and duration 0 gives 120.
            int ticks = (int) Math.round(CALL_TICKS * Math.max(0.1, durationOf(ctx.spell())));
            return Prepared.then(() -> {
                // The summon happens only when the prepared action runs, at the form's target
                // point, bonded with CALLED_BOND and given a random name from Names.
                Summons.Result called = Summons.summon(caster, type, ctx.level(), targets.point(),
                        Summons.Terms.lasting(ticks).bond(XenoContent.CALLED_BOND),
                        being -> being.setCustomName(Component.literal(Names.of(caster.getRandom()))));
                // A failed result and a missing summon both end here, so progression and
                // Command.reserve below run only for a being that actually arrived.
                if (!called.ok() || called.summon() == null) {
                    if (!ctx.quiet()) caster.sendOverlayMessage(called.message());
                    return;
                }
                Progression.met(caster, School.XENOMANCY);
                Command.reserve(caster);
                ctx.level().sendParticles(ParticleTypes.LARGE_SMOKE, targets.point().x, targets.point().y + 0.5,
                        targets.point().z, 12, 0.3, 0.5, 0.3, 0.02);
            });
        }

        @Override public String amount(double power, double duration) {
            // Shown in seconds and without the 0.1 floor: duration 1 reads 60, which is 1,200
            // ticks divided by 20.
            return CommonGlyphs.whole(CALL_TICKS * duration / 20.0);
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none().leaves(Say.leaves("a_servitor"));
        }
    }).school(School.XENOMANCY).tier(Tier.I).cost(8).arcana(3).color(0xFFE0704A).build());

    /** Bind: a Fold tool comes to the caster's empty hand, or the one held is bound again. */
    public static final DeferredHolder<Glyph, Glyph> BIND = GLYPHS.register("bind", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            // Acts only when the target is the caster itself and is a server player, so a Bind
            // that lands on any other entity does nothing.
            if (target != ctx.caster() || !(target instanceof ServerPlayer caster)) return;
            // An absolute game time: now plus 2,400 ticks per unit of duration, floored at 0.1, so
            // duration 2 binds for 4,800 ticks.
            long until = ctx.level().getGameTime() + Math.round(BIND_TICKS * Math.max(0.1, step.duration()));
            ItemStack held = caster.getMainHandItem();
            if (held.getItem() instanceof BoundToolItem) {
                // A bound tool already in hand is rebound to this caster with the new expiry, and
                // no second tool is made.
                held.set(XenoContent.BOUND.get(), new XenoContent.Bound(caster.getUUID(), until));
            } else if (held.isEmpty()) {
                ItemStack tool = new ItemStack(XenoContent.FOLD_PICK.get());
                tool.set(XenoContent.BOUND.get(), new XenoContent.Bound(caster.getUUID(), until));
                caster.setItemInHand(InteractionHand.MAIN_HAND, tool);
            } else {
                // Any other held item stops the cast, and progression is not marked.
                Say.stop(ctx, "bind_hand_full");
                return;
            }
            Progression.met(caster, School.XENOMANCY);
        }

        @Override public String amount(double power, double duration) {
            return CommonGlyphs.whole(BIND_TICKS * duration / 20.0);
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none().leaves(Say.leaves("a_bound_tool"));
        }
    }).school(School.XENOMANCY).tier(Tier.I).cost(6).arcana(2).color(0xFFC8603A).build());

    /** Banish: a summoned or loosed being goes back to the Fold. */
    public static final DeferredHolder<Glyph, Glyph> BANISH = GLYPHS.register("banish", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
            if (!(target instanceof Mob being)) return;
            // Summoned beings go back through Summons.dismiss, and this check takes precedence
            // over the unbound and Fold-tag checks.
            if (Summons.summoned(being)) {
                Summons.dismiss(being);
            } else if (Unbound.is(being) || being.getType().is(XenoContent.FROM_THE_FOLD)) {
                ctx.level().sendParticles(ParticleTypes.REVERSE_PORTAL, being.getX(), being.getY(0.5), being.getZ(),
                        20, 0.3, 0.5, 0.3, 0.05);
                // discard removes the mob without a death, the same way Xenomancy's tick listener
                // removes an unbound being whose time is up.
                being.discard();
            } else if (!ctx.quiet() && ctx.player() != null) {
                ctx.player().sendOverlayMessage(Component.translatable("message.melnevex_magic.banish.not_of_the_fold",
                        being.getName()));
            }
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
            return Quote.none().leaves(Say.leaves("sent_back"));
        }

        @Override public boolean harmful() {
            return true;
        }
    }).school(School.XENOMANCY).tier(Tier.II).cost(8).arcana(5).color(0xFF9A4A3A).build());

    /** The duration of the spell's Call step, one when it has none. */
    private static double durationOf(Spell spell) {
        // prepare receives no step, so Call's duration is found by identity among the spell's
        // steps; the first Call step wins, and 1.0 is returned when there is none.
        for (Spell.Step step : spell.steps()) if (step.effect() == CALL.get()) return step.duration();
        return 1.0;
    }

    public static void register(IEventBus modBus) {
        GLYPHS.register(modBus);
    }

    private XenoGlyphs() {
    }
}
