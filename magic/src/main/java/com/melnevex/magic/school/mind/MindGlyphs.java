package com.melnevex.magic.school.mind;

import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.magic.Nerve;
import com.melnevex.core.nerve.CoreNerve;
import com.melnevex.core.nerve.Minds;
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

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Mind school's glyphs: Soothe, Rally, Dread, Beguile, Unnerve and Command.
 *
 * <p>Caster-facing feedback goes to the casting player as an overlay message, and is
 * left out when the cast is quiet.
 */
public final class MindGlyphs {

    /** The Mind school's glyph registry, in the {@code melnevex_magic} namespace. */
    public static final DeferredRegister<Glyph> GLYPHS = Glyphs.create("melnevex_magic");

    /** Soothe: restores nerve to an allied player and eases afflictions; on other minds it ends dread and unnerve. */
    public static final DeferredHolder<Glyph, Glyph> SOOTHE = GLYPHS.register("soothe", () ->
            Glyph.effect(new EffectBehaviour() {
                @Override
                public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
                    if (target instanceof ServerPlayer player) {
                        // Soothe restores nerve only to the caster or an ally; any other player is
                        // refused with a message and gains nothing.
                        if (!ally(ctx, player)) {
                            tell(ctx, "soothe.ally_only", target.getName());
                            return;
                        }
                        // With power 1.0 this restores 20 nerve, the same figure amount and quote
                        // report. ctx.origin(player) records where the restore came from.
                        Nerve.restore(player, (float) (20 * power), id("soothe"),
                                Component.translatable("nerve.melnevex_magic.source.soothed", ctx.caster().getName()),
                                ctx.origin(player));
                        Afflictions.soothe(player);
                    } else if (!noMind(ctx, target)) {
                        // Non-players have no nerve to restore; ending their fear conditions is all Soothe does.
                        for (var kind : List.of(MindConditions.DREAD, MindConditions.UNNERVED))
                            Conditions.end(target, kind.getId(), EndReason.CURED);
                    }
                }
                @Override
                public String amount(double power, double d) {
                    return CommonGlyphs.whole(20 * power);
                }
                @Override
                public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
                    return Quote.none().leaves(
                            Say.leaves("nerve_back", CommonGlyphs.whole(20 * power)),
                            Say.leaves("an_affliction_ends"));
                }
            })
            .school(School.MIND).tier(Tier.I).cost(5).color(0xFFFFC4D6)
            .cancels(id("unnerve"))
            .build());

    /** Rally: embolden the caster or an ally, lift their fear, and restore a little nerve to players. */
    public static final DeferredHolder<Glyph, Glyph> RALLY = GLYPHS.register("rally", () ->
            Glyph.effect(new EffectBehaviour() {
                @Override
                public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
                    // Rally works only on the caster or an ally. The allegiance check comes before
                    // the mind check, so a mindless enemy gets the ally message.
                    if (target != ctx.caster() && !Allegiance.allied(ctx.caster(), target)) {
                        tell(ctx, "rally.ally_only", target.getName());
                        return;
                    }
                    // Mindless targets are skipped before any condition is applied or ended;
                    // noMind has already told the caster why.
                    if (noMind(ctx, target)) return;
                    // Lasts half again longer when the caster holds a goat horn.
                    ctx.condition(target, MindConditions.EMBOLDENED.get(), 1, rallyTicks(ctx.caster(), step.duration()));
                    // Rally also ends any dread, daunt or unnerve on the target.
                    for (var kind : List.of(MindConditions.DREAD, MindConditions.DAUNT, MindConditions.UNNERVED))
                        Conditions.end(target, kind.getId(), EndReason.CURED);
                    if (target instanceof ServerPlayer player) {
                        // Only players carry nerve, so non-player targets get the condition
                        // changes but no restore; with power 1.0 the restore is 5.
                        Nerve.restore(player, (float) (5 * power), id("rally"),
                                Component.translatable("nerve.melnevex_magic.source.rallied", ctx.caster().getName()),
                                ctx.origin(player));
                    }
                }
                @Override
                public String amount(double power, double d) {
                    // This reports seconds without the goat-horn bonus, since amount has no caster
                    // to check: ticks / 20.0, so 600 ticks shows as 30.
                    return CommonGlyphs.whole(MindRules.ticks(600, d) / 20.0);
                }
                @Override
                public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
                    return Quote.none().leaves(
                            Say.condition(MindConditions.EMBOLDENED),
                            Say.leaves("nerve_back", CommonGlyphs.whole(5 * power)));
                }
            })
            .school(School.MIND).tier(Tier.I).cost(6).arcana(1).color(0xFFFFB38A)
            .cancels(id("dread"))
            .build());

    /** Dread: frighten a creature, or daunt another player where harming them is allowed. */
    public static final DeferredHolder<Glyph, Glyph> DREAD = GLYPHS.register("dread", () ->
            Glyph.effect(new EffectBehaviour() {
                @Override
                public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
                    // Dread needs a player caster for the harm check and for Charms; other
                    // casters, and self-targeting, do nothing at all.
                    if (target == ctx.caster() || !(ctx.caster() instanceof ServerPlayer caster)) return;
                    if (target instanceof ServerPlayer player) {
                        // Harming another player through the mind is gated by the MIND_PVP rule,
                        // checked before any nerve or condition change so a refused cast leaves
                        // the target untouched.
                        if (!Allegiance.mayHarm(caster, player, CoreNerve.MIND_PVP)) {
                            tell(ctx, "pvp_off", target.getName());
                            return;
                        }
                        // Players are daunted rather than dreaded: 0 means immune, negative means resisted.
                        int lasting = Fear.daunt(player, MindRules.ticks(40, step.duration()),
                                t -> ctx.condition(player, MindConditions.DAUNT.get(), 1, t));
                        if (lasting == 0) tell(ctx, "daunt.immune", target.getName());
                        else if (lasting < 0) tell(ctx, "resisted", target.getName());
                        return;
                    }
                    // Charms decides whether this target may be frightened, and says why not.
                    var why = Charms.whyNotFear(caster, target, power);
                    if (why != null) {
                        if (!ctx.quiet()) caster.sendOverlayMessage(why);
                        return;
                    }
                    // An empty result from ctx.condition means the dread did not take hold, which
                    // is reported as resisted. The mob is only released from targeting when the
                    // dread was actually applied.
                    if (ctx.condition(target, MindConditions.DREAD.get(), 1,
                            MindRules.ticks(160, step.duration())).isEmpty()) {
                        tell(ctx, "resisted", target.getName());
                    } else if (target instanceof Mob mob && mob.getTarget() == caster) {
                        // A frightened mob stops targeting the caster.
                        mob.setTarget(null);
                    }
                }
                @Override
                public Prepared prepare(CastContext ctx, Targets targets) {
                    // Dread costs 4 nerve on top of its glyph cost; the quote shows the same
                    // figure through NervePrice.leaves.
                    return NervePrice.prepare(ctx, MindGlyphs.dreadGlyph(), 4f);
                }
                @Override
                public String amount(double power, double d) {
                    return CommonGlyphs.whole(MindRules.ticks(160, d) / 20.0);
                }
                @Override
                public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
                    return Quote.none().leaves(Say.condition(MindConditions.DREAD), NervePrice.leaves(4f));
                }
            })
            .school(School.MIND).tier(Tier.I).cost(5).arcana(2).color(0xFF8E5A7A)
            .build());

    /** Beguile: charm a creature, handled by {@link Charms}. */
    public static final DeferredHolder<Glyph, Glyph> BEGUILE = GLYPHS.register("beguile", () ->
            Glyph.effect(new EffectBehaviour() {
                @Override
                public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
                    // Charms does all of the charm logic; this only filters out self-casts and
                    // non-player casters.
                    if (target == ctx.caster() || !(ctx.caster() instanceof ServerPlayer caster)) return;
                    Charms.beguile(ctx, caster, target, power, step.duration());
                }
                @Override
                public String amount(double power, double d) {
                    return CommonGlyphs.whole(MindRules.ticks(600, d) / 20.0);
                }
                @Override
                public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
                    return Quote.none().leaves(Say.condition(MindConditions.BEGUILED), Say.leaves("charm_holds"));
                }
            })
            .school(School.MIND).tier(Tier.II).cost(8).arcana(4)
            .color(School.MIND.accent())
            .cancels(id("dread"))
            .build());

    /** Unnerve: on a player it drains nerve; on another creature it leaves it unnerved instead. */
    public static final DeferredHolder<Glyph, Glyph> UNNERVE = GLYPHS.register("unnerve", () ->
            Glyph.effect(new EffectBehaviour() {
                @Override
                public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
                    if (target == ctx.caster() || !(ctx.caster() instanceof ServerPlayer caster)) return;
                    if (target instanceof ServerPlayer player) {
                        if (!Allegiance.mayHarm(caster, player, CoreNerve.MIND_PVP)) {
                            tell(ctx, "pvp_off", target.getName());
                            return;
                        }
                        // Nerve.attack returns how much nerve was actually taken; 0 means nothing
                        // changed, which the caster is told about. With power 1.0 the requested
                        // loss is 12.
                        float lost = Nerve.attack(player, (float) (12 * power), id("unnerve"), ctx.origin(player));
                        if (lost == 0) tell(ctx, "unnerve.nothing", target.getName());
                    } else if (!noMind(ctx, target)) {
                        ctx.condition(target, MindConditions.UNNERVED.get(), 1,
                                MindRules.ticks(200, step.duration()));
                    }
                }
                @Override
                public Prepared prepare(CastContext ctx, Targets targets) {
                    // Unnerve's nerve price is 3, the same figure the quote lists.
                    return NervePrice.prepare(ctx, MindGlyphs.unnerveGlyph(), 3f);
                }
                @Override
                public String amount(double power, double d) {
                    return CommonGlyphs.whole(12 * power);
                }
                @Override
                public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
                    return Quote.none().leaves(
                            Say.leaves("nerve_lost", CommonGlyphs.whole(12 * power)),
                            Say.condition(MindConditions.UNNERVED),
                            NervePrice.leaves(3f));
                }
            })
            .school(School.MIND).tier(Tier.II).cost(6).arcana(4).color(0xFFA0567E)
            .build());

    /** Command: send the caster's commandable creatures to attack a target or walk to a block. See {@link Command}. */
    public static final DeferredHolder<Glyph, Glyph> COMMAND = GLYPHS.register("command", () ->
            Glyph.effect(new EffectBehaviour() {
                @Override
                public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
                    if (target == ctx.caster() || !(ctx.caster() instanceof ServerPlayer caster)) return;
                    // n is the number of creatures that took the order and is shown to the caster
                    // even when it is 0.
                    int n = Command.attack(ctx, caster, target, step.duration());
                    tell(ctx, "command.attack", n, target.getName());
                }
                @Override
                public boolean onBlock(CastContext ctx, Spell.Step step, double power, Targets targets, BlockPos pos) {
                    // Block targeting only applies when no entity was named; returning false then
                    // lets the entity path handle the cast. A non-player caster also falls through
                    // with false.
                    if (!targets.entities().isEmpty() || !(ctx.caster() instanceof ServerPlayer caster)) return false;
                    int n = Command.moveTo(ctx, caster, pos, step.duration());
                    tell(ctx, "command.move", n);
                    return true;
                }
                @Override
                public int blockBudget(Spell.Step step, double power) {
                    // Command walks creatures to one block, so only one block position is ever
                    // handed to onBlock.
                    return 1; // a single destination block
                }
                @Override
                public Prepared prepare(CastContext ctx, Targets targets) {
                    // Command needs a single named entity or block; self and area forms are refused.
                    if (!(ctx.caster() instanceof ServerPlayer caster)) return Prepared.REFUSE;
                    // The checks run in this order so the caster gets the most specific refusal:
                    // wrong form first, then nothing to command, then an allied target, then no
                    // target at all. The nerve price is only taken once every check has passed.
                    if (ctx.spell().form() == CommonGlyphs.SELF.get() || targets.area()) {
                        tell(ctx, "command.name_one");
                        return Prepared.REFUSE;
                    }
                    if (Command.yours(caster).isEmpty()) {
                        // Nothing to command: explain a mindless creature if there is one, else say none.
                        var mindless = Command.mindlessOne(caster);
                        if (mindless != null) {
                            if (!ctx.quiet()) caster.sendOverlayMessage(Minds.noMind(mindless));
                        } else {
                            tell(ctx, "command.none");
                        }
                        return Prepared.REFUSE;
                    }
                    // Sending creatures against an ally is refused up front. Only the first named
                    // entity is checked, because Command is limited to a single target.
                    if (!targets.entities().isEmpty()
                            && Allegiance.allied(caster, targets.entities().getFirst())) {
                        tell(ctx, "command.ally", targets.entities().getFirst().getName());
                        return Prepared.REFUSE;
                    }
                    if (targets.entities().isEmpty() && targets.blocks().isEmpty()) {
                        tell(ctx, "command.name_one");
                        return Prepared.REFUSE;
                    }
                    // The nerve price is charged last, so a refused Command never costs nerve.
                    return NervePrice.prepare(ctx, MindGlyphs.commandGlyph(), 5f);
                }
                @Override
                public String amount(double power, double d) {
                    return CommonGlyphs.whole(MindRules.ticks(200, d) / 20.0);
                }
                @Override
                public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
                    return Quote.none().leaves(
                            Say.condition(MindConditions.COMMANDED), NervePrice.leaves(5f));
                }
            })
            .school(School.MIND).tier(Tier.III).cost(10).arcana(8).color(0xFFE87FB0)
            .build());

    /** Hooks the registry into the mod bus. */
    public static void register(IEventBus modBus) {
        GLYPHS.register(modBus);
    }

    /**
     * These accessors resolve the holders lazily at cast time, because the behaviours are built
     * inside the registry suppliers before the holders can be read.
     */
    private static Glyph dreadGlyph() { return DREAD.get(); }
    private static Glyph unnerveGlyph() { return UNNERVE.get(); }
    private static Glyph commandGlyph() { return COMMAND.get(); }

    /**
     * Ticks Rally's embolden lasts for the given duration, half again longer when the
     * caster holds a goat horn in either hand.
     */
    static int rallyTicks(LivingEntity caster, double duration) {
        boolean horn = caster.getItemInHand(InteractionHand.MAIN_HAND).is(Items.GOAT_HORN)
                || caster.getItemInHand(InteractionHand.OFF_HAND).is(Items.GOAT_HORN);
        // Worked example: if MindRules.ticks(600, d) gives 600, a horn in either hand makes it
        // round(900.0) = 900 ticks; without one it stays 600. The cast to int runs after rounding,
        // so the result is the nearest tick, not a truncation.
        return (int) Math.round(MindRules.ticks(600, duration) * (horn ? 1.5 : 1.0));
    }

    /**
     * True for a mindless target; the casting player is told why unless the cast is quiet.
     */
    public static boolean noMind(CastContext ctx, LivingEntity target) {
        // Minded targets return false straight away with no message; only a mindless target
        // produces output.
        if (!Minds.mindless(target)) return false;
        // ctx.player() can be null, for example when the caster is not a player, so the message is
        // sent only when there is a player to receive it.
        if (!ctx.quiet() && ctx.player() != null) ctx.player().sendOverlayMessage(Minds.noMind(target));
        return true;
    }

    /** True for the caster themself or an ally of the caster. */
    private static boolean ally(CastContext ctx, LivingEntity target) {
        return target == ctx.caster() || Allegiance.allied(ctx.caster(), target);
    }

    /** Sends a Mind school overlay message to the casting player unless the cast is quiet. */
    private static void tell(CastContext ctx, String key, Object... args) {
        // Every feedback message is dropped for quiet casts or when there is no casting player.
        // Keys are prefixed with message.melnevex_magic.mind.
        if (ctx.quiet() || ctx.player() == null) return;
        ctx.player().sendOverlayMessage(Component.translatable("message.melnevex_magic.mind." + key, args));
    }

    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private MindGlyphs() {}
}
