package com.melnevex.magic.glyph;

import com.melnevex.magic.cast.Aim;
import com.melnevex.magic.cast.CastContext;
import com.melnevex.magic.cast.CastVisuals;
import com.melnevex.magic.cast.Targets;
import com.melnevex.magic.spell.Spell;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The shared glyph set: forms, everyday effects and augments, registered
 * through their own {@code DeferredRegister<Glyph>}.
 */
public final class CommonGlyphs {
    /**
     * Glyph ids registered here take the "melnevex_magic" namespace; the same string names the JEI
     * plugin and its translation keys.
     */
    public static final DeferredRegister<Glyph> GLYPHS = Glyphs.create("melnevex_magic");

    public static final double TOUCH_RANGE = 5.0;
    public static final double BOLT_RANGE = 32.0;
    /**
     * Burst adds the spell's reach to this, so a reach of 2 gives a sphere of radius 5.
     */
    public static final int BURST_RADIUS = 3;

    // ── forms ─────────────────────────────────────────────────────────────────

    /** "Self" — aimed at the caster. */
    public static final DeferredHolder<Glyph, Glyph> SELF = GLYPHS.register("self", () ->
            Glyph.form(new Self()).cost(2).color(0xFFF4C96B).build());

    /** "Touch" — the first entity, else first block, struck ahead of the eye. */
    public static final DeferredHolder<Glyph, Glyph> TOUCH = GLYPHS.register("touch", () ->
            Glyph.form(new Ray(TOUCH_RANGE, false)).cost(3).color(0xFF9FC0DE).build());

    /** "Bolt" — the same ray at longer range, shown as a beam. */
    public static final DeferredHolder<Glyph, Glyph> BOLT = GLYPHS.register("bolt", () ->
            Glyph.form(new Ray(BOLT_RANGE, true)).cost(5).color(0xFF63E6E2).build());

    /** "Burst" — a sphere about the caster, or about the forced target. */
    public static final DeferredHolder<Glyph, Glyph> BURST = GLYPHS.register("burst", () ->
            Glyph.form(new Burst()).cost(8).arcana(3).color(0xFFFF8B3D).build());

    // ── everyday effects ──────────────────────────────────────────────────────

    public static final DeferredHolder<Glyph, Glyph> HARM = GLYPHS.register("harm", () ->
            Glyph.effect(new EffectBehaviour() {
                @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
                    // Damage is 4 per unit of power: power 1.5 deals 6, which matches what amount
                    // reports.
                    target.hurtServer(ctx.level(), ctx.magicDamage(), (float) (4.0 * power));
                }

                @Override public String amount(double power, double duration) {
                    // Kept equal to the damage formula so the readout shows what is actually
                    // dealt.
                    return whole(4.0 * power);
                }

                @Override public boolean harmful() {
                    return true;
                }
            }).cost(6).color(0xFFEC3A52).build());

    public static final DeferredHolder<Glyph, Glyph> HEAL = GLYPHS.register("heal", () ->
            Glyph.effect(new EffectBehaviour() {
                @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
                    // Heals the same 4 per unit of power that Harm deals, so the two readouts
                    // compare directly.
                    target.heal((float) (4.0 * power));
                }

                @Override public String amount(double power, double duration) {
                    return whole(4.0 * power);
                }
            }).cost(6).color(0xFFEC6FA0).build());

    /** "Light" — glow on a body for twice the step's ticks; a light block on a free face. */
    public static final DeferredHolder<Glyph, Glyph> LIGHT = GLYPHS.register("light", () ->
            Glyph.effect(new EffectBehaviour() {
                @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
                    // Glow lasts twice the step's ticks: a duration of 1.0 gives 80 ticks, so 160
                    // ticks of glowing.
                    ctx.effect(target, new MobEffectInstance(MobEffects.GLOWING, ticks(step) * 2, 0));
                }

                /** On a single, editable, empty face, places a LIGHT block of level 14. */
                @Override public boolean onBlock(CastContext ctx, Spell.Step step, double power, Targets targets, BlockPos pos) {
                    // The light goes on the face the form struck, not into the struck block
                    // itself.
                    BlockPos front = targets.front(pos);
                    // Area forms such as Burst never place lights; only an editable air block
                    // takes one, so nothing is overwritten.
                    if (targets.area() || !ctx.mayEdit(front) || !ctx.level().getBlockState(front).isAir()) return false;
                    // Flag 3 updates neighbours and sends the change to clients.
                    ctx.level().setBlock(front, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 14), 3);
                    return true;
                }

                @Override public int blockBudget(Spell.Step step, double power) {
                    // A fixed cap of 64 blocks per cast, whatever the power.
                    return 64;
                }

                @Override public String amount(double power, double duration) {
                    // Reports duration, not power: a duration of 2.0 reads "8".
                    return whole(4.0 * duration);
                }
            }).cost(3).color(0xFFFFE9B8).build());

    /**
     * "Shield" — absorption ({@code minecraft:absorption}); power raises the
     * amplifier, capped at 4.
     */
    public static final DeferredHolder<Glyph, Glyph> SHIELD = GLYPHS.register("shield", () ->
            Glyph.effect(new EffectBehaviour() {
                @Override public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
                    // Truncating gives the amplifier: power 2.7 gives 2, and anything above 4
                    // stays at 4.
                    int amplifier = (int) Math.min(4.0, power);
                    // Absorption runs 200 ticks per unit of duration, unlike the 80 that ticks()
                    // uses.
                    ctx.effect(target, new MobEffectInstance(MobEffects.ABSORPTION,
                            (int) Math.round(200 * step.duration()), amplifier));
                }

                @Override public String amount(double power, double duration) {
                    // Each absorption level gives 4 points, and amplifier n is level n+1: power
                    // 2.7 reads "12", and the cap reads "20".
                    return whole(4.0 * Math.floor(Math.min(4.0, power) + 1));
                }
            }).cost(8).arcana(5).color(0xFFF4C96B).build());

    // ── shared augments ───────────────────────────────────────────────────────

    public static final DeferredHolder<Glyph, Glyph> AMPLIFY = GLYPHS.register("amplify", () ->
            Glyph.augment(AugmentBehaviour.effect(1.5, 1.0, 1.5)).color(0xFFFFD34D).build());

    /**
     * Doubles duration and leaves power as it is.
     */
    public static final DeferredHolder<Glyph, Glyph> EXTEND = GLYPHS.register("extend", () ->
            Glyph.augment(AugmentBehaviour.effect(1.0, 2.0, 1.4)).arcana(2).color(0xFF63E6E2).build());

    /**
     * Changes the form rather than the effect.
     */
    public static final DeferredHolder<Glyph, Glyph> WIDEN = GLYPHS.register("widen", () ->
            Glyph.augment(AugmentBehaviour.form(2)).cost(3).arcana(4).color(0xFFFF8B3D).build());

    public static void register(IEventBus modBus) {
        GLYPHS.register(modBus);
    }

    private CommonGlyphs() {
    }

    /** Whole ticks for this step's duration, at 80 ticks per unit. */
    public static int ticks(Spell.Step step) {
        // 80 ticks per unit, rounded: a duration of 1.5 gives 120 ticks.
        return (int) Math.round(80.0 * step.duration());
    }

    /** Format a whole readout value without a spurious ".0". */
    public static String whole(double value) {
        // Rounds half away from zero with Locale.ROOT, so 4.5 reads "5" and the output never takes
        // a locale's grouping or digits.
        return String.format(Locale.ROOT, "%.0f", value);
    }

    // ── the form behaviours ───────────────────────────────────────────────────

    /** The caster's own position: its body, the block below it, nothing forced. */
    private record Self() implements FormBehaviour {
        @Override public Targets find(CastContext ctx) {
            LivingEntity caster = ctx.caster();
            // The block below the caster, with face UP, is what block effects treat as the
            // caster's footing.
            return new Targets(List.of(caster), List.of(caster.blockPosition().below()),
                    Direction.UP, caster.position(), false);
        }
    }

    /**
     * A ray from the eye along the look: the first living body inside it,
     * else the first block. Stops at the block face.
     */
    private record Ray(double range, boolean beam) implements FormBehaviour {
        @Override public Targets find(CastContext ctx) {
            LivingEntity forced = ctx.forced();
            LivingEntity caster = ctx.caster();
            if (forced != null) {
                // A forced target is kept only if it may be aimed at.
                List<LivingEntity> entities = Aim.aims(caster, ctx.spell(), forced) ? List.of(forced) : List.of();
                return new Targets(entities, List.of(forced.blockPosition()), Direction.UP, forced.position(), false);
            }

            Vec3 eye = ctx.eye();
            Vec3 look = ctx.look();
            // The look is used unnormalised here, so range counts in units of the look vector's
            // length.
            Vec3 end = eye.add(look.scale(range));

            BlockHitResult block = ctx.level().clip(new ClipContext(
                    eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, caster));
            // The entity search stops at the block hit, so bodies behind a wall are never struck.
            Vec3 blockEnd = block.getType() == HitResult.Type.MISS ? end : block.getLocation();

            // Living bodies between the eye and the block hit, searched in a
            // box swept along the look.
            EntityHitResult entity = ProjectileUtil.getEntityHitResult(ctx.level(), caster, eye, blockEnd,
                    caster.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0),
                    e -> e instanceof LivingEntity && e.isAlive() && e != caster && Aim.aims(caster, ctx.spell(), e),
                    0.3f);

            Vec3 at = entity != null ? entity.getLocation() : blockEnd;
            if (entity != null && entity.getEntity() instanceof LivingEntity living) {
                // A struck body wins over the block behind it, and its block is then reported with
                // face UP instead of the struck face.
                return new Targets(List.of(living), List.of(living.blockPosition()), Direction.UP, at, false);
            }
            List<BlockPos> blocks = block.getType() == HitResult.Type.BLOCK
                    ? List.of(block.getBlockPos()) : List.of();
            // On a miss the block list is empty but the point still marks the ray's end, so
            // visuals have somewhere to land.
            return new Targets(List.of(), blocks, block.getDirection(), at, false);
        }

        @Override public void show(CastContext ctx, Targets targets, int rgb) {
            // No beam for a forced target, since no ray was cast. The beam starts 0.6 ahead of the
            // eye so it clears the caster's view.
            if (beam && ctx.forced() == null) {
                CastVisuals.beam(ctx.level(), ctx.eye().add(ctx.look().scale(0.6)), targets.point(), rgb);
            }
        }
    }

    /**
     * A sphere centred on the forced target, else on the caster: the living
     * bodies within the radius, and the blocks around the floor beneath the
     * centre.
     */
    private record Burst() implements FormBehaviour {
        /** The base radius plus the spell's reach. */
        static int radius(Spell spell) {
            return BURST_RADIUS + spell.reach();
        }

        @Override public Targets find(CastContext ctx) {
            LivingEntity forced = ctx.forced();
            LivingEntity caster = ctx.caster();
            Vec3 centre = forced != null ? forced.position() : caster.position();
            int radius = radius(ctx.spell());
            // The box only narrows the search; the exact distance test that follows makes the
            // region a sphere. The caster is always left out.
            List<LivingEntity> hit = ctx.level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(centre, centre).inflate(radius),
                    e -> e != caster && e.isAlive() && e.position().distanceTo(centre) <= radius
                            && Aim.aims(caster, ctx.spell(), e));

            // The floor is the block under the centre's feet, and all block distances are measured
            // from it.
            BlockPos floor = BlockPos.containing(centre).below();
            List<BlockPos> blocks = new ArrayList<>();
            // The layers run from one below the floor to two above it; squared distances avoid a
            // root. With radius 3, that is a 7×4×7 box trimmed to distance 3.
            for (BlockPos pos : BlockPos.betweenClosed(
                    floor.offset(-radius, -1, -radius), floor.offset(radius, 2, radius))) {
                // betweenClosed reuses one mutable position, so each kept position must be copied.
                if (pos.distSqr(floor) <= radius * radius) blocks.add(pos.immutable());
            }
            // Marked as an area, which is why Light refuses it.
            return new Targets(hit, blocks, Direction.UP, centre, true);
        }

        @Override public void show(CastContext ctx, Targets targets, int rgb) {
            CastVisuals.ring(ctx.level(), targets.point(), radius(ctx.spell()), rgb);
        }

        @Override public Object[] words(Spell spell) {
            // Arguments for the glyph's description text: the effective radius.
            return new Object[]{radius(spell)};
        }
    }
}
