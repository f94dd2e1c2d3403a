/*
 * Turns a spell program into world effects for a server player. cast is the entry point: it checks
 * validity, the Arcana level and tuft, resolves targets once, plans any blink before spending, and
 * then shows particles. Each step then runs through apply, which affects every target entity and
 * hands the struck block to blockEffect. A successful cast ends with Arcana experience and a
 * sound. cost and amountText are public, so other code can price and describe a spell with the
 * same numbers the cast uses.
 */
package com.melnevex.adventure.magic;

import com.melnevex.adventure.rpg.AdventureAttributes;
import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.rpg.RpgEvents;
import com.melnevex.adventure.rpg.Skill;
import com.melnevex.adventure.rpg.Tuft;
import com.melnevex.core.magic.SafeBlink;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Resolves a {@linkplain Spell spell program} against the world: validate, check and spend tuft,
 * choose targets, play out every step — entity effects, block effects, particles — and lift
 * Arcana for the cast.
 */
public final class SpellCaster {
    /** How far a touch spell's aim searches. */
    public static final double TOUCH_RANGE = 5.0;

    /** How far a bolt's aim searches. */
    public static final double BOLT_RANGE = 32.0;

    /**
     * What a spell laid upon: the beings hit, the block struck and the face seen from, and the
     * point where it arrived.
     */
    public record Targets(List<LivingEntity> entities, @Nullable BlockPos block,
        Direction face, Vec3 point) {
    }

    /** The tuft a cast of this spell costs, lowered by the player's Arcana. */
    public static float cost(ServerPlayer player, Spell spell) {
        int arcana = RpgData.rpg(player).level(Skill.ARCANA);
        // The Arcana perk acts as a fractional discount: if perk returns 0.25, a base cost of 20
        // becomes 20 × 0.75 = 15.
        return (float) (spell.baseCost() * (1 - Skill.ARCANA.perk(arcana)));
    }

    /**
     * Try to cast. A forced entity names the target (or a burst's centre) outright; otherwise
     * the player's own sight does. When {@code quiet}, failures send nothing but simply fail.
     */
    public static boolean cast(ServerPlayer player, Spell spell, @Nullable LivingEntity forced, boolean quiet) {
        // An invalid program fails silently even when not quiet.
        if (!spell.valid()) {
            return false;
        }
        if (RpgData.rpg(player).level(Skill.ARCANA) < spell.arcanaNeeded()) {
            if (!quiet) {
                player.sendOverlayMessage(Component.translatable(
                    "message.melnevex_adventure.spell.arcana", spell.arcanaNeeded()));
            }
            return false;
        }
        // The same cost is checked here, planned around, and spent below; this check only avoids
        // target and blink work when the player cannot pay.
        float cost = cost(player, spell);
        if (!Tuft.has(player, cost)) {
            if (!quiet) {
                tuftMessage(player, cost);
            }
            return false;
        }
        ServerLevel level = player.level();
        // Targets are resolved once, and every step shares them, so later steps still hit an
        // entity that an earlier step killed or moved.
        Targets targets = targets(player, spell, forced, level);
        Vec3 landing = null;
        if (spell.glyphs().contains(Glyph.BLINK) && targets.point().distanceTo(player.position()) >= 1.5) {
            // A blink to nearly where you stand is not planned; anywhere else the landing must
            // be safe before anything is spent.
            SafeBlink.Plan blink = SafeBlink.plan(player, targets.point(), SafeBlink.Source.SPELL);
            // A blink that cannot move aborts the whole cast before any tuft is spent; only the
            // NO_ROOM outcome tells the player why.
            if (!blink.moves()) {
                if (!quiet && blink.outcome() == SafeBlink.Outcome.NO_ROOM) {
                    SafeBlink.noRoom(player);
                }
                return false;
            }
            landing = blink.feet();
        }
        // Spending comes after every check, so a cast never costs tuft without also taking effect.
        if (!Tuft.spend(player, cost)) {
            if (!quiet) {
                tuftMessage(player, cost);
            }
            return false;
        }

        show(player, spell, forced, targets, level);
        // The spell-power attribute scales every step's own power inside apply.
        double power = player.getAttributeValue(AdventureAttributes.SPELL_POWER);
        for (Spell.Step step : spell.steps()) {
            apply(player, level, step, targets, spell, power);
            // The move happens right after the blink step applies. Steps before it act from the
            // old spot, and later PUSH and PULL steps aim from the new one. Clearing landing makes
            // any further BLINK step a no-op.
            if (step.effect() == Glyph.BLINK && landing != null) {
                SafeBlink.go(player, landing);
                landing = null;
            }
        }
        // Every cast lifts Arcana, however feeble the spell.
        RpgEvents.grantSkill(player, Skill.ARCANA, Math.max(1, Math.round(cost)));
        level.playSound(null, player.blockPosition(), SoundEvents.EVOKER_CAST_SPELL,
            SoundSource.PLAYERS, 0.5f, 1.4f);
        return true;
    }

    private static void tuftMessage(ServerPlayer player, float cost) {
        // Both numbers are rounded to whole units with a root locale, so 14.6 tuft shows as 15.
        player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.spell.tuft",
            String.format(Locale.ROOT, "%.0f", cost), String.format(Locale.ROOT, "%.0f", Tuft.get(player))));
    }

    private static void show(ServerPlayer player, Spell spell, @Nullable LivingEntity forced,
            Targets targets, ServerLevel level) {
        // The colour comes from the first step with alpha masked off; a program with no steps
        // shows white.
        int color = spell.steps().isEmpty() ? 0xFFFFFF
            : spell.steps().getFirst().effect().color() & 0xFFFFFF;
        if (spell.form() == Glyph.BURST) {
            // The ring radius uses the same 3 + 2 × widen formula as burst targeting, so it
            // outlines the area actually hit.
            ring(level, targets.point(), 3 + 2 * spell.widen(), color);
        } else if (spell.form() == Glyph.BOLT && forced == null) {
            // The beam starts 0.6 blocks ahead of the eye and is drawn only when sight aimed the
            // bolt, not when a target was forced.
            beam(level, player.getEyePosition().add(player.getLookAngle().scale(0.6)), targets.point(), color);
        }
        // Other forms show only the particles where each effect lands.
    }

    private static Targets targets(ServerPlayer player, Spell spell, @Nullable LivingEntity forced, ServerLevel level) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        switch (spell.form()) {
            case SELF -> {
                // Self spells hit the caster, use the block under the feet as their block target,
                // and treat the feet as the arrival point.
                return new Targets(List.of(player), player.blockPosition().below(), Direction.UP, player.position());
            }
            case BURST -> {
                Vec3 centre = forced != null ? forced.position() : player.position();
                // A widen of 1 gives a radius of 5.
                double r = 3 + 2 * spell.widen();
                // The box query is then narrowed by true distance, so the hit area is a sphere;
                // the caster is always excluded.
                List<LivingEntity> hit = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(centre, centre).inflate(r),
                    e -> e != player && e.isAlive() && e.position().distanceTo(centre) <= r));
                return new Targets(hit, BlockPos.containing(centre).below(), Direction.UP, centre);
            }
            default -> {
                if (forced != null) {
                    // A forced target skips all ray work, for touch and bolt alike.
                    return new Targets(List.of(forced), forced.blockPosition(), Direction.UP, forced.position());
                }
                // Touch and bolt follow the player's sight to the first living entity or block it meets.
                double range = spell.form() == Glyph.BOLT ? BOLT_RANGE : TOUCH_RANGE;
                Vec3 end = eye.add(look.scale(range));
                BlockHitResult block = level.clip(new ClipContext(eye, end,
                    ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
                // Capping the entity search at the block hit means beings behind a wall are never
                // chosen.
                Vec3 blockEnd = block.getType() == HitResult.Type.MISS ? end : block.getLocation();
                // The search box sweeps the caster's box along the full range, and the 0.3 margin
                // enlarges each candidate's box so near misses still count.
                EntityHitResult entity = ProjectileUtil.getEntityHitResult(level, player, eye, blockEnd,
                    player.getBoundingBox().expandTowards(look.scale(range)).inflate(1), e ->
                        e instanceof LivingEntity && e.isAlive() && e != player, 0.3f);
                Vec3 at = entity != null ? entity.getLocation() : blockEnd;
                if (entity != null && entity.getEntity() instanceof LivingEntity living) {
                    return new Targets(List.of(living), living.blockPosition(), Direction.UP, at);
                }
                // On a miss the block is null, so apply later skips block effects entirely.
                BlockPos pos = block.getType() == HitResult.Type.BLOCK ? block.getBlockPos() : null;
                return new Targets(List.of(), pos, block.getDirection(), at);
            }
        }
    }

    private static void apply(ServerPlayer caster, ServerLevel level, Spell.Step step, Targets t, Spell spell, double spellPower) {
        // For example, a step power of 1.5 with spell power 2 gives p = 3, so HARM deals 12 damage
        // and HEAL restores 12.
        double p = step.power() * spellPower;
        // The base effect length is 80 ticks per unit of duration, so 1.5 gives 120 ticks.
        int ticks = (int) Math.round(80 * step.duration());
        for (LivingEntity e : t.entities()) {
            switch (step.effect()) {
                case HARM -> e.hurtServer(level, level.damageSources().indirectMagic(caster, caster), (float) (4 * p));
                case HEAL -> e.heal((float) (4 * p));
                case IGNITE -> e.igniteForSeconds((float) (4 * step.duration()));
                case FREEZE -> {
                    e.clearFire();
                    // The slowness amplifier is p + 0.5 rounded and capped at 4, so p = 1 gives
                    // level 2. Frozen ticks are raised to at least 140 but never lowered.
                    e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ticks, (int) Math.min(4, Math.round(p + 0.5))), caster);
                    e.setTicksFrozen(Math.max(e.getTicksFrozen(), 140));
                }
                case PUSH -> {
                    // The push follows the horizontal part of the direction from caster to target,
                    // with a fixed upward kick; syncVelocity marks the new velocity to be sent to
                    // clients.
                    Vec3 away = e.position().subtract(caster.position()).normalize();
                    e.push(away.x * 1.2 * p, 0.35, away.z * 1.2 * p);
                    e.syncVelocity = true;
                }
                case PULL -> {
                    Vec3 toward = caster.position().subtract(e.position()).normalize();
                    e.push(toward.x * 1.1 * p, 0.3, toward.z * 1.1 * p);
                    e.syncVelocity = true;
                }
                case LIFT -> e.addEffect(new MobEffectInstance(MobEffects.LEVITATION,
                    (int) Math.round(40 * step.duration()), (int) Math.min(3, p)), caster);
                case LIGHT -> e.addEffect(new MobEffectInstance(MobEffects.GLOWING, ticks * 2, 0), caster);
                case SHIELD -> e.addEffect(new MobEffectInstance(MobEffects.ABSORPTION,
                    (int) Math.round(200 * step.duration()), (int) Math.min(4, p)), caster);
                case HASTE -> e.addEffect(new MobEffectInstance(MobEffects.SPEED,
                    (int) Math.round(160 * step.duration()), (int) Math.min(3, p)), caster);
                default -> {
                }
            }
            // Each target gets dust in the effect's colour, even for effects with no entity action
            // here.
            level.sendParticles(dust(step.effect().color()), e.getX(), e.getY(0.6), e.getZ(), 10, 0.3, 0.4, 0.3, 0);
        }
        // Self and burst casts always carry a block, while touch and bolt casts have one only when
        // they struck a block or an entity.
        if (t.block() != null) {
            blockEffect(caster, level, step, t, spell, p);
        }
    }

    private static void blockEffect(ServerPlayer caster, ServerLevel level, Spell.Step step,
            Targets t, Spell spell, double p) {
        List<BlockPos> blocks = new ArrayList<>();
        // A burst gathers blocks from one layer below to two above its centre block, kept within
        // the radius by squared distance. immutable() is needed because betweenClosed reuses one
        // mutable position.
        if (spell.form() == Glyph.BURST) {
            int r = 3 + 2 * spell.widen();
            for (BlockPos pos : BlockPos.betweenClosed(t.block().offset(-r, -1, -r), t.block().offset(r, 2, r))) {
                if (pos.distSqr(t.block()) <= r * r) {
                    blocks.add(pos.immutable());
                }
            }
        } else {
            blocks.add(t.block());
        }
        // BREAK may remove 1 + p blocks, rounded (p = 2 allows 3). Every other effect may change
        // up to 64 blocks per step.
        int budget = step.effect() == Glyph.BREAK ? (int) Math.round(1 + p) : 64;
        for (BlockPos pos : blocks) {
            if (budget <= 0) {
                break;
            }
            // Blocks the caster may not interact with are skipped without using budget.
            if (!caster.mayInteract(level, pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            // Bursts place things above each block; single targets place them in front of the
            // struck face.
            BlockPos front = spell.form() == Glyph.BURST ? pos.above() : pos.relative(t.face());
            switch (step.effect()) {
                case IGNITE -> {
                    // Fire and light are placed only by single-target casts, and only into air.
                    if (spell.form() != Glyph.BURST && level.getBlockState(front).isAir()
                            && Blocks.FIRE.defaultBlockState().canSurvive(level, front)) {
                        level.setBlock(front, Blocks.FIRE.defaultBlockState(), 11);
                        budget--;
                    }
                }
                case FREEZE -> {
                    // Only source water freezes, so flowing water is left alone.
                    if (state.is(Blocks.WATER) && state.getFluidState().isSource()) {
                        level.setBlock(pos, Blocks.ICE.defaultBlockState(), 3);
                        budget--;
                    }
                }
                case LIGHT -> {
                    if (spell.form() != Glyph.BURST && level.getBlockState(front).isAir()) {
                        level.setBlock(front, Blocks.LIGHT.defaultBlockState()
                            .setValue(LightBlock.LEVEL, 14), 3);
                        budget--;
                    }
                }
                case GROW -> {
                    if (BoneMealItem.growCrop(new ItemStack(Items.BONE_MEAL), level, pos)) {
                        level.levelEvent(1505, pos, 15);
                        budget--;
                    }
                }
                case BREAK -> {
                    float hardness = state.getDestroySpeed(level, pos);
                    // A negative hardness marks unbreakable blocks, and the limit is 2.5 × p, so p
                    // = 2 breaks blocks up to hardness 5. Blocks holding a block entity are never
                    // broken, and broken blocks drop their items.
                    if (!state.isAir() && hardness >= 0 && hardness <= 2.5 * p
                            && level.getBlockEntity(pos) == null) {
                        level.destroyBlock(pos, true, caster);
                        budget--;
                    }
                }
                // Effects with no block behaviour zero the budget, so the loop stops after the
                // first block.
                default -> budget = 0;
            }
        }
    }

    /** Dust in the given colour, with the alpha dropped. */
    private static DustParticleOptions dust(int argb) {
        return new DustParticleOptions(argb & 0xFFFFFF, 1.2f);
    }

    /** A bolt's tail: sparks in the spell's colour from the caster to the point it struck. */
    private static void beam(ServerLevel level, Vec3 from, Vec3 to, int rgb) {
        Vec3 d = to.subtract(from);
        // Three points per block of distance, with at least two segments; a 10-block bolt gets 30
        // segments and 31 particles.
        int steps = (int) Math.max(2, d.length() * 3);
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.add(d.scale((double) i / steps));
            level.sendParticles(dust(rgb), p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0);
        }
        level.sendParticles(ParticleTypes.ENCHANTED_HIT, to.x, to.y, to.z, 8, 0.2, 0.2, 0.2, 0.2);
    }

    private static void ring(ServerLevel level, Vec3 c, double r, int rgb) {
        // Forty-eight evenly spaced points trace the circle, lifted 0.3 above the centre.
        for (int i = 0; i < 48; i++) {
            double a = 2 * Math.PI * i / 48;
            level.sendParticles(dust(rgb), c.x + Math.cos(a) * r, c.y + 0.3, c.z + Math.sin(a) * r, 1, 0, 0.05, 0, 0);
        }
    }

    /** Human amount text — what this effect at this power and duration does. */
    public static String amountText(Glyph effect, double power, double duration) {
        // These figures mirror the arithmetic in apply and blockEffect. HARM and HEAL show the
        // damage or health amount, IGNITE and FREEZE show seconds, and BREAK shows the hardness
        // ceiling.
        return switch (effect) {
            case HARM -> String.format(Locale.ROOT, "%.0f", 4 * power);
            case HEAL -> String.format(Locale.ROOT, "%.0f", 4 * power);
            case IGNITE -> String.format(Locale.ROOT, "%.0f", 4 * duration);
            case FREEZE -> String.format(Locale.ROOT, "%.0f", 4 * duration);
            // Levitation's 40 ticks per unit of duration is 2 seconds at 20 ticks a second.
            case LIFT -> String.format(Locale.ROOT, "%.0f", 2 * duration);
            // Absorption grants 4 per level, and the level is the capped power plus one.
            case SHIELD -> String.format(Locale.ROOT, "%.0f", 4 * Math.floor(Math.min(4, power) + 1));
            // Speed's 160 ticks per unit of duration is 8 seconds.
            case HASTE -> String.format(Locale.ROOT, "%.0f", 8 * duration);
            case LIGHT -> String.format(Locale.ROOT, "%.0f", 4 * duration);
            case BREAK -> String.format(Locale.ROOT, "%.1f", 2.5 * power);
            default -> String.format(Locale.ROOT, "%.1f", power);
        };
    }

    /**
     * The class only offers static methods, so it cannot be instantiated.
     */
    private SpellCaster() {
    }
}
