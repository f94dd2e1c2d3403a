/*
 * Implements a species kit that keeps a persistent life count in the player's species data,
 * cancels qualifying deaths while lives remain, and regrows lives from time spent warm. The
 * listeners added in registerGame drive it. onDeath spends a life and flares at attackers.
 * onIncomingDamage applies the post-save immunity and the fire and lava resistance. onFall
 * protects pounce landings, and onTick tracks wetness, ends pounces with a burst and banks warm
 * time. Short-lived timers sit in a weak map of Body records created lazily by body(), while lives
 * live in the data tag. A condition provider mirrors lives, rekindle progress and wetness for
 * display.
 */
package com.melnevex.adventure.species.kit;

import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesKit;
import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.ConditionProvider;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.environment.Environment;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.feline.CatSoundVariants;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Hellcat's kit.
 *
 * <ul>
 *   <li><b>Nine Lives</b> — a death against her is cancelled until the lives
 *       run out; each save drops her to four health, sets nearby attackers
 *       alight and throws them back. Damage that bypasses invulnerability is
 *       not saved. She regrows one life every 1800 ticks spent warm: on fire,
 *       in lava, near fire, magma, lava or a lit campfire or furnace, or in
 *       air of 30C or more.</li>
 *   <li><b>Pounce</b> — forward and up, with a safe fall on landing. The
 *       landing bursts fire: 5 damage and five seconds alight for every foe
 *       within 3 blocks.</li>
 *   <li><b>Doused</b> — in water or rain, or shortly after: the fire
 *       protection is gone, the pounce burst fizzles and the warm regrowth
 *       is paused. Otherwise fire doesn't hurt her and lava hurts half.</li>
 * </ul>
 */
public final class Hellcat implements SpeciesKit {

    /**
     * Single shared instance; the constructor is private.
     */
    public static final Hellcat KIT = new Hellcat();

    /**
     * Also the stage count of NINE_LIVES and the upper bound every read and write of lives is
     * clamped to.
     */
    public static final int MAX_LIVES = 9;
    /** Wake attachment: lives left. Absent = 9. */
    public static final String LIVES = "hellcat_lives";

    /**
     * Health after a save, capped by max health in onDeath, so a body whose max health is below 4
     * is set to its max.
     */
    static final float SAVED_HEALTH = 4.0F;
    /**
     * Dealt once per foe per burst as a player attack, then the foe is set alight.
     */
    static final float BURST_DAMAGE = 5.0F;
    /** Invulnerable ticks after a save. */
    static final int IMMUNE_TICKS = 30;
    /** Warm ticks banked per regrown life. */
    static final int REKINDLE_TICKS = 1800;
    /** Leaving the water is not drying: doused lasts ten more seconds. */
    static final int DOUSED_TICKS = 200;
    /** Pounce: ticks airborne at most before the burst. */
    static final int POUNCE_TICKS = 30;
    /** Seconds set alight per save and per burst. */
    static final int BURN_SECONDS = 5;
    /**
     * Compared against the distance from a point one block above her feet to each entity's
     * bounding box, so a large mob counts if any part of its box is that close.
     */
    static final double FLARE_RADIUS = 3.0;
    /**
     * Same test as the flare, but centred half a block above her feet.
     */
    static final double BURST_RADIUS = 3.0;
    /**
     * Truncated to 4 in warm(), giving a 9 by 9 by 9 cube of 729 positions scanned.
     */
    static final double WARM_RADIUS = 4.0;
    /** °C at or above which ambient heat counts as warmth. */
    static final double WARM_C = 30.0;
    static final int DOUSED_ACCENT = 0xFF5FB8FF;

    /** Registered kinds — deferred so the mod bus registers them. */
    private static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_adventure");

    /** Mirror of lives left; magnitude is rewritten to a translated count. */
    public static final DeferredHolder<ConditionKind, ConditionKind> NINE_LIVES =
            KINDS.register("nine_lives", () -> ConditionKind.builder(Polarity.BOON, Family.WARD)
                    .stages(MAX_LIVES)
                    .keepOnDeath()
                    .accent(Species.HELLCAT.color())
                    .item(KinA.mc("blaze_powder"))
                    .build());

    /** Wet from water or rain; slows movement. */
    public static final DeferredHolder<ConditionKind, ConditionKind> DOUSED =
            KINDS.register("doused", () -> ConditionKind.builder(Polarity.BANE, Family.ENVIRONMENT)
                    .accent(DOUSED_ACCENT)
                    .item(KinA.mc("water_bucket"))
                    .modifier(Attributes.MOVEMENT_SPEED,
                            "slow", AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (stage, severity) -> -0.15)
                    .build());

    /** Per-body ticks that only live while the player does. */
    private static final class Body {
        /**
         * Starts at half of Long.MIN_VALUE so that now minus wetAt in doused() cannot overflow and
         * is far above DOUSED_TICKS. Starting at MIN_VALUE itself would wrap negative and read as
         * doused.
         */
        long wetAt = Long.MIN_VALUE / 2;
        /**
         * Game tick before which incoming damage is cancelled; the default 0 means no window.
         */
        long immuneUntil;
        /**
         * Negative means no pounce in flight; onTick only checks for landing while this is zero or
         * more.
         */
        long pounceStart = -1L;
        /**
         * Set once she leaves the ground, so a landing only counts after a real takeoff.
         */
        boolean pounceAirborne;
        /**
         * Set by a pounce and cleared by onTick once the pounce has ended and she touches ground
         * or water; onFall cancels fall events while it is set.
         */
        boolean fallSafe;
        /**
         * Warm time banked toward the next life, in steps of 20. It is kept while doused or cold,
         * not decayed.
         */
        int warmTicks;
    }

    /**
     * Weak keys let an entry go once its player object is otherwise unreachable; onForget also
     * removes it explicitly.
     */
    private static final Map<ServerPlayer, Body> BODIES = new WeakHashMap<>();

    @Override
    public void registerMod(IEventBus modBus) {
        // The deferred register must be attached to the mod bus, or the NINE_LIVES and DOUSED
        // holders never resolve.
        KINDS.register(modBus);
        KinAGameTests.install(modBus);
    }

    @Override
    public void registerGame() {
        NeoForge.EVENT_BUS.addListener(Hellcat::onDeath);
        NeoForge.EVENT_BUS.addListener(Hellcat::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(Hellcat::onFall);
        NeoForge.EVENT_BUS.addListener(Hellcat::onTick);
        // Feeds the Nine Lives and Doused conditions shown to the player.
        Conditions.registerProvider(new Provider());
    }

    @Override
    public boolean skill(ServerPlayer player, SpeciesKit.Phase phase) {
        // Only a press pounces; other phases return false and change nothing.
        if (phase != SpeciesKit.Phase.PRESS) return false;
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // When looking almost straight up or down the horizontal part is near zero and normalizing
        // it is unstable, so it becomes zero and the pounce is a pure hop.
        flat = flat.lengthSqr() < 1.0E-4 ? Vec3.ZERO : flat.normalize();
        // Lift grows with pitch. Looking level (y 0) gives 0.45, looking up with y 0.5 gives 0.9,
        // and y above about 0.61 caps at 1.0. Looking down never drops below 0.45.
        double up = Math.clamp(0.45 + look.y * 0.9, 0.45, 1.0);
        player.setDeltaMovement(flat.x * 1.2, up, flat.z * 1.2);
        // Forces the new velocity out to the client, which otherwise keeps predicting its own
        // motion.
        player.syncVelocity = true;
        player.resetFallDistance();

        Body body = body(player);
        body.pounceStart = player.level().getGameTime();
        // Cleared so a flag left from an earlier pounce cannot end this one on its first grounded
        // tick.
        body.pounceAirborne = false;
        // Protects the landing from fall damage until onTick clears it after the pounce ends.
        body.fallSafe = true;

        ServerLevel level = player.level();
        level.sendParticles(ParticleTypes.SMALL_FLAME,
                player.getX(), player.getY() + 0.3, player.getZ(), 12, 0.3, 0.1, 0.3, 0.02);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.GOAT_LONG_JUMP, SoundSource.PLAYERS, 0.6F, 1.5F);
        return true;
    }

    @Override
    public void onWake(ServerPlayer player) {
        // Waking sets a full nine lives, overwriting any count left in the tag.
        SpeciesData.update(player, state -> state.withData(tag -> tag.putInt(LIVES, MAX_LIVES)));
    }

    @Override
    public void onForget(ServerPlayer player) {
        // Removing the key means a later read falls back to MAX_LIVES. The conditions and the Body
        // are dropped with it so no timers carry over.
        SpeciesData.update(player, state -> state.withData(tag -> tag.remove(LIVES)));
        Conditions.end(player, NINE_LIVES.getId(), EndReason.REMOVED);
        Conditions.end(player, DOUSED.getId(), EndReason.REMOVED);
        BODIES.remove(player);
    }

    public static int lives(ServerPlayer player) {
        // An absent key reads as MAX_LIVES, and a stored value outside 0 to 9 is clamped.
        return Math.clamp(SpeciesData.state(player).getInt(LIVES, MAX_LIVES), 0, MAX_LIVES);
    }

    static void setLives(ServerPlayer player, int lives) {
        // Clamped into a local so the lambda captures an effectively final value.
        int n = Math.clamp(lives, 0, MAX_LIVES);
        SpeciesData.update(player, state -> state.withData(tag -> tag.putInt(LIVES, n)));
    }

    public static boolean doused(ServerPlayer player) {
        Body body = BODIES.get(player);
        // Doused while in water or rain, or within DOUSED_TICKS of the last wet tick onTick
        // recorded. For example, leaving water at tick 1000 keeps her doused through tick 1200.
        return player.isInWaterOrRain()
                || (body != null && player.level().getGameTime() - body.wetAt <= DOUSED_TICKS);
    }

    private static Body body(ServerPlayer player) {
        return BODIES.computeIfAbsent(player, k -> new Body());
    }

    private static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !SpeciesData.is(player, Species.HELLCAT)) {
            return;
        }
        DamageSource source = event.getSource();
        // Damage tagged as bypassing invulnerability is never saved and costs no life.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        int lives = lives(player);
        if (lives <= 0) return; // no lives left: this death is real

        // Cancelling the death keeps her alive; the life is spent before the flare and message,
        // which report lives minus one.
        event.setCanceled(true);
        setLives(player, lives - 1);
        player.setHealth(Math.min(SAVED_HEALTH, player.getMaxHealth()));
        // Gives a 30-tick window in which onIncomingDamage cancels any damage not tagged as
        // bypassing invulnerability.
        body(player).immuneUntil = player.level().getGameTime() + IMMUNE_TICKS;
        // The source is passed so the flare can pick out the entity that dealt the killing blow.
        flare(player, source);
        player.sendOverlayMessage(Component.translatable(
                "message.melnevex_adventure.hellcat.life_burned", lives - 1));
    }

    private static void flare(ServerPlayer player, DamageSource source) {
        ServerLevel level = player.level();
        Vec3 at = player.position();
        level.sendParticles(ParticleTypes.FLAME,
                at.x, at.y + 1.0, at.z, 70, 0.7, 0.9, 0.7, 0.12);
        level.sendParticles(ParticleTypes.LAVA,
                at.x, at.y + 1.0, at.z, 12, 0.5, 0.5, 0.5, 0.1);
        level.playSound(null, at.x, at.y, at.z,
                SoundEvents.CAT_SOUNDS.get(CatSoundVariants.SoundSet.CLASSIC).adultSounds().hissSound(),
                SoundSource.PLAYERS, 1.0F, 0.8F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BLAZE_SHOOT,
                SoundSource.PLAYERS, 0.9F, 0.7F);

        // Chest height, so the radius test reaches both tall and short attackers.
        Vec3 centre = at.add(0, 1.0, 0);
        // The inflated box is a coarse query; the predicate then applies the true distance and the
        // attacker test.
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(FLARE_RADIUS),
                e -> e.getBoundingBox().distanceToSqr(centre) <= FLARE_RADIUS * FLARE_RADIUS
                        && attacker(player, e, source));
        for (LivingEntity e : near) {
            e.igniteForSeconds(BURN_SECONDS);
            // Thrown from her feet position with strength 1.2 and lift 0.4, scaled down by each
            // target's knockback resistance.
            KinA.throwBack(e, at, 1.2, 0.4);
        }
    }

    /** Things worth flaring at: the damage source, monsters, and mobs hunting her. */
    private static boolean attacker(ServerPlayer player, LivingEntity e, DamageSource source) {
        // Unlike KinA.foe, other players count only as the damage source, and mobs count when
        // their brain memory names her as well as their target.
        if (e == player || !e.isAlive() || !Allegiance.mayTarget(player, e)) return false;
        return e == source.getEntity() || e == source.getDirectEntity()
                || e instanceof Enemy || (e instanceof Mob mob && KinA.hunting(mob, player));
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !SpeciesData.is(player, Species.HELLCAT)) {
            return;
        }
        DamageSource source = event.getSource();
        // Such damage is left untouched, and it also ignores the immunity window.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;

        Body body = BODIES.get(player);
        // Checked before wetness, so the post-save window holds even in water.
        if (body != null && player.level().getGameTime() < body.immuneUntil) {
            event.setCanceled(true);
            return;
        }
        // While doused no reduction applies; fire and lava hurt at full strength.
        if (doused(player)) return;

        if (source.is(DamageTypes.LAVA)) {
            // Lava is halved, for example 4 becomes 2.
            event.setAmount(event.getAmount() / 2.0F);
        } else if (source.is(DamageTypes.IN_FIRE) || source.is(DamageTypes.ON_FIRE)
                || source.is(DamageTypes.CAMPFIRE) || source.is(DamageTypes.HOT_FLOOR)) {
            // The four fire and hot-floor damage types are cancelled outright.
            event.setCanceled(true);
        }
    }

    private static void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !SpeciesData.is(player, Species.HELLCAT)) {
            return;
        }
        Body body = BODIES.get(player);
        // No Body means she never pounced, so normal fall damage applies.
        if (body != null && body.fallSafe) event.setCanceled(true);
    }

    private static void onTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !SpeciesData.is(player, Species.HELLCAT) || !player.isAlive()) {
            return;
        }
        long now = player.level().getGameTime();
        Body body = body(player);
        // Records the most recent wet tick, which doused() measures from.
        if (player.isInWaterOrRain()) body.wetAt = now;

        if (body.pounceStart >= 0) {
            long t = now - body.pounceStart;
            if (!player.onGround()) body.pounceAirborne = true;
            // Ends the pounce on landing after takeoff (at least 3 ticks in), after 30 ticks, or
            // on entering water. For example, a pounce at tick 100 that lands at tick 112 bursts
            // with t equal to 12.
            if ((body.pounceAirborne && player.onGround() && t >= 3) || t >= POUNCE_TICKS
                    || player.isInWater()) {
                // Reset before burst so the burst fires once; fallSafe stays set for the landing
                // tick.
                body.pounceStart = -1;
                burst(player);
            }
        } else if (body.fallSafe && (player.onGround() || player.isInWater())) {
            // Only runs on ticks after the pounce has ended, so the landing that ended it stays
            // protected.
            body.fallSafe = false;
        }

        // Checks once a second per player, offset by entity id so players spread across ticks.
        if ((now + player.getId()) % 20 != 0) return;
        int lives = lives(player);
        // Banking stops at full lives or while doused; the banked amount is kept.
        if (lives >= MAX_LIVES || doused(player)) return;
        // Adds 20 because each check stands for 20 ticks. 1800 needs 90 warm checks, so 90 warm
        // seconds per life.
        if (warm(player)) body.warmTicks += 20;
        if (body.warmTicks < REKINDLE_TICKS) return;
        // Steps of 20 land exactly on 1800, so resetting to zero loses no progress.
        body.warmTicks = 0;
        setLives(player, lives + 1);

        ServerLevel level = player.level();
        level.sendParticles(ParticleTypes.FLAME,
                player.getX(), player.getY() + 1.0, player.getZ(), 16, 0.3, 0.5, 0.3, 0.02);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BLAZE_AMBIENT, SoundSource.PLAYERS, 0.5F, 1.6F);
        player.sendOverlayMessage(Component.translatable(
                "message.melnevex_adventure.hellcat.rekindled", lives + 1));
    }

    private static void burst(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 at = player.position();
        // When doused the landing only smokes; no damage or fire is dealt.
        if (doused(player)) {
            level.sendParticles(ParticleTypes.SMOKE,
                    at.x, at.y + 0.3, at.z, 20, 0.6, 0.2, 0.6, 0.02);
            level.playSound(null, at.x, at.y, at.z,
                    SoundEvents.GENERIC_EXTINGUISH_FIRE, SoundSource.PLAYERS, 0.6F, 1.2F);
            return;
        }
        level.sendParticles(ParticleTypes.FLAME,
                at.x, at.y + 0.2, at.z, 60, 1.5, 0.2, 1.5, 0.08);
        level.sendParticles(ParticleTypes.LAVA,
                at.x, at.y + 0.2, at.z, 8, 1.0, 0.2, 1.0, 0.0);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRECHARGE_USE,
                SoundSource.PLAYERS, 1.0F, 0.8F);

        Vec3 centre = at.add(0, 0.5, 0);
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(BURST_RADIUS),
                e -> e.getBoundingBox().distanceToSqr(centre) <= BURST_RADIUS * BURST_RADIUS
                        && KinA.foe(player, e));
        for (LivingEntity e : near) {
            // A player-attack source credits the damage to her.
            e.hurtServer(level, level.damageSources().playerAttack(player), BURST_DAMAGE);
            e.igniteForSeconds(BURN_SECONDS);
        }
    }

    /** On fire, in lava, a hot block inside the radius, or warm ambient air. */
    static boolean warm(ServerPlayer player) {
        // The cheap checks run first, before the block scan.
        if (player.isOnFire() || player.isInLava()) return true;
        ServerLevel level = player.level();
        BlockPos centre = player.blockPosition();
        int r = (int) WARM_RADIUS;
        for (BlockPos pos : BlockPos.betweenClosed(
                centre.offset(-r, -r, -r), centre.offset(r, r, r))) {
            // Unloaded positions are skipped rather than read.
            if (!level.isLoaded(pos)) continue;
            if (hot(level.getBlockState(pos))) return true;
        }
        // If no hot block is near, ambient temperature one block above her feet decides.
        return Environment.read(level, centre.above()).temperatureC() >= WARM_C;
    }

    static boolean hot(BlockState state) {
        if (state.is(BlockTags.FIRE) || state.is(Blocks.MAGMA_BLOCK)
                || state.getFluidState().is(FluidTags.LAVA)) {
            return true;
        }
        // Campfires and furnaces count only when their LIT property is true. hasProperty guards
        // getValue, which would throw on a state without it.
        boolean litKind = state.is(BlockTags.CAMPFIRES)
                || state.getBlock() instanceof AbstractFurnaceBlock;
        return litKind && state.hasProperty(BlockStateProperties.LIT)
                && state.getValue(BlockStateProperties.LIT);
    }

    private Hellcat() {}

    /** Lives with the rekindle progress as meter; Doused while wet. */
    private static final class Provider implements ConditionProvider {

        private static final Identifier ID = KinA.id("hellcat");

        @Override
        public Identifier id() {
            return ID;
        }

        @Override
        public void collect(ServerPlayer player, Sink out) {
            if (!SpeciesData.is(player, Species.HELLCAT)) return;
            int lives = Hellcat.lives(player);
            Body body = BODIES.get(player);
            // Progress toward the next life, for example 900 banked ticks shows 0.5. It is -1 when
            // lives are full or no Body exists yet.
            float meter = lives < MAX_LIVES && body != null
                    ? Math.min(1F, body.warmTicks / (float) REKINDLE_TICKS) : -1F;
            // The stage is the life count; the returned condition is put again below with its
            // magnitude replaced by a translated count.
            Condition nine = out.put(NINE_LIVES.getId(), lives, meter, null,
                    KinA.origin(NINE_LIVES.getId(), Species.HELLCAT, "passive", player));
            out.put(nine.withMagnitude(Component.translatable(
                    "condition.melnevex_adventure.nine_lives.count", lives)));
            if (Hellcat.doused(player)) {
                // Stage 1 with no meter, shown only while doused() holds.
                out.put(DOUSED.getId(), 1, -1F,
                        Component.translatable("condition.melnevex_adventure.doused.until"),
                        KinA.origin(DOUSED.getId(), Species.HELLCAT, "", player));
            }
        }
    }
}
