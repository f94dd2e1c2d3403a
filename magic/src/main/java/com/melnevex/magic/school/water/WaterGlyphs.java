/*
 * Registers the three water glyphs, each an anonymous EffectBehaviour built into a Glyph and held
 * by GLYPHS, which register must attach to the mod bus. Draw and soak first charge the caster's
 * ledger through pay, which prices lifting water from the surface below the caster to the target's
 * middle via rise and liftTuft. Surge charges nothing on hit and is priced only in its quote. Hit
 * entities go through wet and splash, and hit blocks are passed to douse.
 */
package com.melnevex.magic.school.water;

import com.melnevex.magic.cast.CastContext;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.cast.Targets;
import com.melnevex.magic.cast.TuftStandard;
import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.glyph.EffectBehaviour;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.Glyphs;
import com.melnevex.magic.glyph.Quote;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.glyph.Tier;
import com.melnevex.magic.school.ElementConditions;
import com.melnevex.magic.school.Say;
import com.melnevex.magic.spell.Spell;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The water school's glyphs: draw, soak and surge. Each is gated by the place:
 * without water around the caster they refuse, and lifting water up from below
 * costs work.
 */
public final class WaterGlyphs {
    public static final DeferredRegister<Glyph> GLYPHS = Glyphs.create("melnevex_magic");

    /** How much water (blocks) each glyph moves, for quotes and pricing. */
    public static final double WHIP_BLOCKS = 0.5;
    /**
     * Each block is multiplied by 1000 before being handed to TuftStandard, so 0.1 prices a tenth
     * of that mass.
     */
    public static final double SOAK_BLOCKS = 0.1;
    /**
     * Together with SURGE_SPEED this fixes the base energy in surgeWork: 10 × 1000 moving at 5.
     */
    public static final double SURGE_BLOCKS = 10;
    /** The surge's launch speed the work is priced against (m/s). */
    public static final double SURGE_SPEED = 5;

    /** Draw: a water whip that pulls the target toward the caster and soaks it. */
    public static final DeferredHolder<Glyph, Glyph> DRAW = GLYPHS.register("draw",
            () -> Glyph.effect(new EffectBehaviour() {
                // pay runs first, so a caster who can't cover the lift gets a stop message and
                // nothing is pulled, wetted or splashed.
                @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
                    if (!pay(ctx, target, WHIP_BLOCKS)) return;
                    Vec3 toward = ctx.caster().position().subtract(target.position()).normalize();
                    // The caster is skipped because the vector from itself to itself has no
                    // length. Others get a fixed 0.25 lift plus a horizontal pull of 0.8 × power,
                    // which is 1.6 at power 2.
                    if (target != ctx.caster()) {
                        target.push(toward.x * 0.8 * power, 0.25, toward.z * 0.8 * power);
                        target.syncVelocity = true;
                    }
                    // The result is 20 seconds of wetness per unit of duration, in ticks: a
                    // duration of 1.5 gives round(400 × 1.5) = 600 ticks. This matches the figure
                    // amount shows.
                    wet(ctx, target, (int) Math.round(20 * 20 * step.duration()));
                    splash(ctx.level(), target.position(), 12);
                }
                @Override public boolean onBlock(CastContext ctx, Spell.Step step, double power, Targets t, BlockPos pos) {
                    // The non-short-circuit | makes both positions get doused. With || the
                    // targeted block would be skipped whenever the one in front succeeds.
                    return douse(ctx, t.front(pos)) | douse(ctx, pos);
                }
                @Override public int blockBudget(Spell.Step step, double power) { return 4; }
                @Override public String amount(double power, double duration) { return CommonGlyphs.whole(20 * duration); }
                @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
                    // The quote comes from the shared water pricing for half a block, so it
                    // refuses without water and is free underwater or when the water isn't below.
                    return water(place, WHIP_BLOCKS).leaves(Say.condition(ElementConditions.WET), Say.leaves("pulled"));
                }
                @Override public boolean harmful() { return true; }
            }).school(School.WATER).tier(Tier.I).cost(4).color(0xFF5FA8F0).build());

    /** Soak: wet the target, douse fires and moisten farmland. */
    public static final DeferredHolder<Glyph, Glyph> SOAK = GLYPHS.register("soak",
            () -> Glyph.effect(new EffectBehaviour() {
                @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
                    if (!pay(ctx, target, SOAK_BLOCKS)) return;
                    // Soak wets for 60 seconds per unit of duration, three times draw's, so
                    // duration 1 gives 1200 ticks.
                    wet(ctx, target, (int) Math.round(60 * 20 * step.duration()));
                    splash(ctx.level(), target.position(), 20);
                }
                @Override public boolean onBlock(CastContext ctx, Spell.Step step, double power, Targets t, BlockPos pos) {
                    boolean did = douse(ctx, t.front(pos)) | douse(ctx, pos);
                    BlockState state = ctx.level().getBlockState(pos);
                    // 7 is farmland's wettest moisture. Only drier farmland is changed, so already
                    // moist soil doesn't count as a hit. UPDATE_CLIENTS sends the change to
                    // clients without notifying neighbouring blocks.
                    if (state.getBlock() instanceof FarmlandBlock && state.getValue(FarmlandBlock.MOISTURE) < 7) {
                        ctx.level().setBlock(pos, state.setValue(FarmlandBlock.MOISTURE, 7), Block.UPDATE_CLIENTS);
                        did = true;
                    }
                    return did;
                }
                @Override public int blockBudget(Spell.Step step, double power) { return 24; }
                @Override public String amount(double power, double duration) { return CommonGlyphs.whole(60 * duration); }
                @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
                    return water(place, SOAK_BLOCKS).leaves(Say.condition(ElementConditions.WET), Say.leaves("doused"));
                }
                @Override public boolean harmful() { return true; }
            }).school(School.WATER).tier(Tier.II).cost(3).arcana(4).color(0xFF3D8FE0).build());

    /** Surge: knock the target away from the caster (along the look when cast on oneself) and wet it. */
    public static final DeferredHolder<Glyph, Glyph> SURGE = GLYPHS.register("surge",
            () -> Glyph.effect(new EffectBehaviour() {
                // Unlike draw and soak, this calls no pay. The water's price appears only as the
                // work stated in quote.
                @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
                    Vec3 look = target == ctx.caster() ? ctx.look() : target.position().subtract(ctx.caster().position()).normalize();
                    // Upward speed gets the look's vertical part only when it points up. At power
                    // 2 looking straight up, the push is (0, 2.35, 0). Looking down still gives
                    // the base 0.35.
                    target.push(look.x * 1.5 * power, 0.35 + Math.max(0, look.y) * power, look.z * 1.5 * power);
                    target.syncVelocity = true;
                    target.clearFire();
                    wet(ctx, target, (int) Math.round(20 * 20 * step.duration()));
                    splash(ctx.level(), target.position(), 30);
                }
                @Override public boolean onBlock(CastContext ctx, Spell.Step step, double power, Targets t, BlockPos pos) {
                    return douse(ctx, t.front(pos)) | douse(ctx, pos);
                }
                @Override public int blockBudget(Spell.Step step, double power) { return 16; }
                // This shows the horizontal push factor, the same 1.5 × power used in onEntity.
                @Override public String amount(double power, double duration) { return Say.n(1.5 * power); }
                @Override public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
                    if (!place.hasWater()) return Quote.NONE.refuse(Say.place("no_water"));
                    // This adds lifting one block over waterBelow metres, clamped at zero, to the
                    // kinetic energy.
                    double work = surgeWork(power) + liftTuft(Math.max(0, place.waterBelow()), 1);
                    // The shown speed is 5·√power because kinetic energy grows with speed squared.
                    // Power 4 quotes 10 m/s and four times the base energy, matching surgeWork's
                    // linear scaling.
                    return Quote.work(work, Say.work("surge", Say.n(5 * Math.sqrt(power)))).leaves(Say.condition(ElementConditions.WET), Say.leaves("knockback"));
                }
                @Override public boolean harmful() { return true; }
            }).school(School.WATER).tier(Tier.III).cost(6).arcana(10).color(0xFF2E6FC0).build());

    /**
     * Until the register is attached to the mod bus, the DeferredHolders above have no glyph
     * behind them.
     */
    public static void register(IEventBus modBus) {
        GLYPHS.register(modBus);
    }

    // --- the seals' books -------------------------------------------------------

    /** The surge's energy in tuft: KE of its mass of water at {@link #SURGE_SPEED}, scaled by power. */
    public static double surgeWork(double power) {
        // Negative power is clamped so the work is never below zero.
        return TuftStandard.tuft(TuftStandard.kineticJ(SURGE_BLOCKS * 1000, SURGE_SPEED)) * Math.max(0, power);
    }

    /** Lifting {@code blocks} of water up {@code metres} [tuft]. */
    public static double liftTuft(double metres, double blocks) {
        // Like the kinetic price, this converts blocks to mass at 1000 per block before handing
        // the lift to TuftStandard.
        return TuftStandard.tuft(TuftStandard.liftJ(blocks * 1000, metres));
    }

    /** How far the water must rise (m): from the water surface below the caster up to the target's middle. */
    public static double rise(Place place, LivingEntity caster, LivingEntity target) {
        // Underwater the water is already at hand, and with none nearby there is nothing to lift,
        // so both cases give no rise.
        if (place.underwater() || !place.hasWater()) return 0;
        double surface = caster.getY() - place.waterBelow();
        // For example, a caster at y 64 with waterBelow 3 puts the surface at 61. A target whose
        // middle is at 65.9 needs 4.9 m, and anything below the surface needs 0.
        return Math.max(0, target.getY(0.5) - surface);
    }

    // --- the shared seal logic --------------------------------------------------

    static Quote water(Place place, double blocks) {
        // The checks run in order: no water refuses, underwater is free, then water level with or
        // above the caster is free. Otherwise the price is per target for waterBelow + 1 metres,
        // so waterBelow 2 quotes a 3 m lift. The charge actually taken in pay uses rise instead.
        if (!place.hasWater()) return Quote.NONE.refuse(Say.place("no_water"));
        if (place.underwater()) return Quote.free(Say.work("in_water"));
        if (place.waterBelow() <= 0) return Quote.free(Say.work(place.rain() ? "rain" : "from_above"));
        return Quote.perTarget(liftTuft(place.waterBelow() + 1, blocks), Say.work("lift_water", place.waterBelow() + 1));
    }

    static boolean pay(CastContext ctx, LivingEntity target, double blocks) {
        double work = liftTuft(rise(ctx.place(), ctx.caster(), target), blocks);
        // When the ledger refuses, the caller must skip its effects, which is why both callers
        // return on false.
        if (ctx.ledger().pay(School.WATER, work)) return true;
        Say.stop(ctx, "water", Say.n(work));
        return false;
    }

    static void wet(CastContext ctx, LivingEntity target, int ticks) {
        target.clearFire();
        // Fire is cleared before the WET condition is applied at level 1 for the given ticks.
        ctx.condition(target, ElementConditions.WET.get(), 1, ticks);
    }

    static boolean douse(CastContext ctx, BlockPos pos) {
        // A position the caster may not edit counts as not doused, so the caller's | reports no
        // hit for it.
        if (!ctx.mayEdit(pos)) return false;
        ServerLevel level = ctx.level();
        BlockState state = level.getBlockState(pos);
        if (state.is(BlockTags.FIRE)) {
            level.removeBlock(pos, false);
        } else if (state.is(BlockTags.CAMPFIRES) && state.getValue(CampfireBlock.LIT)) {
            // CampfireBlock.douse handles the campfire's extinguishing side effects, but the LIT
            // property is still set to false explicitly here.
            CampfireBlock.douse(ctx.caster(), level, pos, state);
            level.setBlock(pos, state.setValue(CampfireBlock.LIT, false), Block.UPDATE_ALL_IMMEDIATE);
        } else {
            return false;
        }
        // The cloud puff plays only after fire or a lit campfire was actually put out. Any other
        // block returns false above without particles.
        level.sendParticles(ParticleTypes.CLOUD, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 8, 0.3, 0.2, 0.3, 0.02);
        return true;
    }

    static void splash(net.minecraft.server.level.ServerLevel level, Vec3 at, int count) {
        // The splash is raised 0.8 above the entity's feet so it shows around the body.
        level.sendParticles(ParticleTypes.SPLASH, at.x, at.y + 0.8, at.z, count, 0.4, 0.5, 0.4, 0.1);
    }

    private WaterGlyphs() {}
}
