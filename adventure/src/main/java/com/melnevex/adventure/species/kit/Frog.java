/*
 * Runs the frog species: skin that dries over time away from water, a tadpole stage that starts on
 * each wake, and a tongue-lash skill. Both timers live as game-time numbers in the player's
 * species data. The once-per-second tick listener refreshes the wet mark and counts the tadpole
 * down, and the condition provider turns those numbers into dry skin and tadpole stages through
 * FrogMath. The skill ray-casts for a target and hands it to lash, which damages and pulls it.
 */
package com.melnevex.adventure.species.kit;

import static net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL;

import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesKit;
import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.ConditionProvider;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.trait.PlayerTraits;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Frog species kit: skin that dries away from water, a tadpole stage after waking,
 * and a tongue lash that hurts and pulls its target.
 */
public final class Frog implements SpeciesKit {

    /**
     * The single shared kit; the private constructor keeps it the only instance.
     */
    public static final Frog KIT = new Frog();

    //Keys in the player's species data.
    public static final String WET_AT = "frog_wet_at";
    public static final String TADPOLE_LEFT = "frog_tadpole_left";
    /**
     * Sentinel for "no wet mark stored", passed as the read default so a missing key can be told
     * apart from a real game time.
     */
    private static final long NEVER = Long.MIN_VALUE;

    /**
     * Five seconds at twenty ticks a second: the least gap between wet-mark rewrites, and also the
     * size of each tadpole countdown step.
     */
    private static final int CLOCK_TICKS = 100;

    /**
     * Holds both condition kinds; registerMod must attach it to the mod bus before the DRY_SKIN
     * and TADPOLE holders can resolve.
     */
    private static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_adventure");
    
    /** Dry skin: two stages that cut jump strength and, at the second, max health. */
    public static final DeferredHolder<ConditionKind, ConditionKind> DRY_SKIN =
            KINDS.register("dry_skin",
                    () -> ConditionKind.builder(Polarity.BANE, Family.ENVIRONMENT)
                            .stages(2).accent(0xFFD9A066).item(KinA.mc("dead_bush"))
                            .modifier(Attributes.JUMP_STRENGTH, "dry", ADD_MULTIPLIED_TOTAL,
                                    (stage, severity) -> -FrogMath.dryJumpLoss(stage))
                            .modifier(Attributes.MAX_HEALTH, "dry", ADD_MULTIPLIED_TOTAL,
                                    (stage, severity) -> -FrogMath.dryHealthLoss(stage))
                            .cure(Component.translatable(
                                    "condition.melnevex_adventure.dry_skin.cure"))
                            .build());

    /** Tadpole: half size, slow on land, fast in water, no jump, and gills. */
    public static final DeferredHolder<ConditionKind, ConditionKind> TADPOLE =
            KINDS.register("tadpole",
                    () -> ConditionKind.builder(Polarity.NEUTRAL, Family.MUTATION)
                            .accent(0xFF6FB84A).item(KinA.mc("tadpole_bucket"))
                            .modifier(Attributes.SCALE, "small", ADD_MULTIPLIED_TOTAL,
                                    (s, v) -> -0.5D)
                            .modifier(Attributes.MOVEMENT_SPEED, "land",
                                    ADD_MULTIPLIED_TOTAL, (s, v) -> -0.5D)
                            .modifier(NeoForgeMod.SWIM_SPEED, "fins",
                                    ADD_MULTIPLIED_TOTAL, (s, v) -> 1.0D)
                            .modifier(Attributes.JUMP_STRENGTH, "no_jump",
                                    ADD_MULTIPLIED_TOTAL, (s, v) -> -1.0D)
                            .modifier(PlayerTraits.GILLS, "gills",
                                    AttributeModifier.Operation.ADD_VALUE, (s, v) -> 1.0D)
                            .cure(Component.translatable(
                                    "condition.melnevex_adventure.tadpole.cure"))
                            .build());

    @Override
    public void registerMod(IEventBus modBus) {
        KINDS.register(modBus);

        //Reports the frog's tadpole and dry skin conditions for each player.
        Conditions.registerProvider(new ConditionProvider() {
            @Override public Identifier id() {
                return KinA.id("frog");
            }

            // Reports nothing for non-frogs; otherwise each condition is reported only while its
            // stage is above zero, so a grown, recently wet frog reports neither.
            @Override public void collect(ServerPlayer player, Sink out) {
                if (!SpeciesData.is(player, Species.FROG)) {
                    return;
                }

                // The tadpole reading is the share of the stage already passed: 6,000 ticks left
                // gives 1 - 6000/24000 = 0.75.
                long left = tadpoleLeft(player);
                if (left > 0) {
                    out.put(TADPOLE.getId(), 1, FrogMath.tadpoleProgress(left),
                            Component.translatable(
                                    "condition.melnevex_adventure.tadpole.until"),
                            KinA.origin(TADPOLE.getId(), Species.FROG, "passive", player));
                }

                //The dry stage runs six times faster while still a tadpole.
                int stage = dryStage(player);
                // The reading is dryness of the unscaled time since wet, measured against the
                // 14,400-tick clock: 7,200 ticks gives 0.5, while the stage passed here may
                // already be higher for a tadpole.
                if (stage > 0) {
                    out.put(DRY_SKIN.getId(), stage,
                            FrogMath.dryness(sinceWet(player)),
                            Component.translatable(
                                    "condition.melnevex_adventure.dry_skin.until"),
                            Origin.environment(KinB.id("dry_air"),
                                    Component.translatable(
                                            "condition.melnevex_adventure.dry_skin.reading"),
                                    player));
                }
            }
        });
    }

    /** Frog listeners on the game bus: the periodic tick and drinking water. */
    @Override
    public void registerGame() {
        NeoForge.EVENT_BUS.addListener(Frog::tick);
        NeoForge.EVENT_BUS.addListener(Frog::drink);
    }

    @Override
    public void onWake(ServerPlayer player) {
        // Waking stamps the skin as wet now and restarts the full 24,000-tick tadpole countdown,
        // so every wake begins wet and small.
        long now = player.level().getGameTime();
        KinB.edit(player, tag -> {
            tag.putLong(WET_AT, now);
            tag.putLong(TADPOLE_LEFT, FrogMath.TADPOLE_TICKS);
        });
    }

    @Override
    public void onForget(ServerPlayer player) {
        // Ends both conditions before the keys are cleared, so neither is left showing after the
        // species is dropped.
        Conditions.end(player, DRY_SKIN.getId(), EndReason.REMOVED);
        Conditions.end(player, TADPOLE.getId(), EndReason.REMOVED);
        KinB.clear(player, WET_AT, TADPOLE_LEFT);
    }

    /** Ticks left as a tadpole, or 0 when not a frog or already grown. */
    public static long tadpoleLeft(Player player) {
        // Negative stored values are clamped to 0, so callers can treat any value above 0 as
        // "still a tadpole".
        return SpeciesData.is(player, Species.FROG)
                ? Math.max(0L, KinB.getLong(player, TADPOLE_LEFT, 0L)) : 0L;
    }

    /** Ticks since the skin was last wet, or 0 if no mark is stored. */
    static long sinceWet(ServerPlayer player) {
        // With no mark the time is 0, so a frog never dries before the first tick writes a mark;
        // if the mark lies after the current game time the result is clamped to 0.
        long wetAt = KinB.getLong(player, WET_AT, NEVER);
        return wetAt == NEVER ? 0L
                : Math.max(0L, player.level().getGameTime() - wetAt);
    }

    /** The dry stage, or 0 when not a frog. */
    public static int dryStage(ServerPlayer player) {
        // Example: 3,000 ticks since wet gives stage 0 for a grown frog, but 3,000 × 6 = 18,000 ≥
        // 14,400 gives stage 2 for a tadpole.
        if (!SpeciesData.is(player, Species.FROG)) {
            return 0;
        }
        //While still a tadpole, the dryness counter runs six times faster.
        return FrogMath.dryStage(sinceWet(player)
                * (tadpoleLeft(player) > 0 ? 6 : 1));
    }

    private static void markWet(ServerPlayer player, long now) {
        KinB.edit(player, tag -> tag.putLong(WET_AT, now));
    }

    //LISTEN
    //Wetness is sampled every second: standing in water or rain.
    //The tadpole countdown steps every five seconds.
    private static void tick(PlayerTickEvent.Post event) {
        // Everything below runs only on every twentieth tick of a frog on the server, once a
        // second.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player.tickCount % 20 != 0
                || !SpeciesData.is(player, Species.FROG)) {
            return;
        }

        long now = player.level().getGameTime();
        // A missing mark is written at once, whatever the weather. While in water or rain the mark
        // is rewritten only when it is at least 100 ticks old: marked at 1,000, a sample at 1,080
        // is skipped and one at 1,100 rewrites it. Time since wet therefore stays well under the
        // 7,200-tick first stage while the frog stays wet.
        if (KinB.getLong(player, WET_AT, NEVER) == NEVER
                || (player.isInWaterOrRain()
                        && now - KinB.getLong(player, WET_AT, 0L) >= CLOCK_TICKS)) {
            //The wet mark is rewritten at most every five seconds while wet.
            markWet(player, now);
        }

        // Only reached on multiples of 20, so the % 100 test passes on every fifth sample. Each
        // pass takes 100 ticks off, so a fresh 24,000 needs 240 steps; at 100 left the next value
        // is 0 and the frog grows instead of storing 0.
        long left = KinB.getLong(player, TADPOLE_LEFT, 0L);
        if (left > 0 && player.tickCount % CLOCK_TICKS == 0) {
            long next = left - CLOCK_TICKS;
            if (next > 0) {
                KinB.edit(player, tag -> tag.putLong(TADPOLE_LEFT, next));
            } else {
                grow(player);
            }
        }
    }

    /** Ends the tadpole stage with particles, a croak and a message. */
    private static void grow(ServerPlayer player) {
        // The counter is cleared before the condition ends, so tadpoleLeft already reads 0 once
        // the tadpole condition is gone.
        KinB.clear(player, TADPOLE_LEFT);
        Conditions.end(player, TADPOLE.getId(), EndReason.REMOVED);

        ServerLevel level = player.level();
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                player.getX(), player.getY(0.5), player.getZ(),
                24, 0.5, 0.5, 0.5, 0.05);
        level.sendParticles(ParticleTypes.BUBBLE_POP,
                player.getX(), player.getY(0.5), player.getZ(),
                20, 0.5, 0.4, 0.5, 0.05);
        level.playSound(null, player.blockPosition(),
                SoundEvents.FROG_AMBIENT, SoundSource.PLAYERS, 1.0F, 0.9F);

        player.sendSystemMessage(KinB.say("frog.grown"));
    }

    /** Drinking a water bottle wets the skin again. */
    private static void drink(LivingEntityUseItemEvent.Finish event) {
        // Fires when an item use finishes; only frogs on the server are handled.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !SpeciesData.is(player, Species.FROG)) {
            return;
        }
        PotionContents potion = event.getItem().get(DataComponents.POTION_CONTENTS);
        // A water bottle writes the mark directly, skipping the 100-tick gap check in the tick
        // listener, so drinking always resets the dry clock.
        if (potion != null && potion.is(Potions.WATER)) {
            markWet(player, player.level().getGameTime());
        }
    }

    //SKILL


    @Override
    public boolean skill(ServerPlayer player, SpeciesKit.Phase phase) {
        // Only the press phase acts; every other phase returns false without doing anything.
        if (phase != SpeciesKit.Phase.PRESS) {
            return false;
        }
        // Tadpoles cannot lash; they get an overlay message and the skill reports false.
        if (tadpoleLeft(player) > 0) {
            player.sendOverlayMessage(KinB.say("frog.lash.tadpole"));
            return false;
        }

        // Candidates are dropped items, or living entities other than the player that are alive,
        // are not armor stands and that Allegiance lets the player target, within 10 blocks along
        // the view.
        HitResult hit = ProjectileUtil.getHitResultOnViewVector(player,
                e -> e instanceof ItemEntity
                        || (e instanceof LivingEntity l && l != player && l.isAlive()
                        && !(l instanceof ArmorStand)
                        && Allegiance.mayTarget(player, l)),
                FrogMath.LASH_RANGE);
        // Returns true only when a target was found and lashed; a miss tells the player the range
        // in whole blocks.
        if (hit instanceof EntityHitResult found) {
            lash(player, found.getEntity());
            return true;
        }
        player.sendOverlayMessage(KinB.say("frog.lash.none", (int) FrogMath.LASH_RANGE));
        return false;
    }

    /** Tongue lash: draws the tongue, hurts a living target and pulls the target toward the player. */
    static void lash(ServerPlayer player, Entity target) {
        ServerLevel level = player.level();
        // The tongue starts a quarter block below the eyes and ends at the middle of the target's
        // height.
        Vec3 from = player.getEyePosition().add(0.0D, -0.25D, 0.0D);
        Vec3 to = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);

        //Draw the tongue: small particles along the line to whoever is on the other end.
        for (int i = 0; i <= 10; i++) {
            // i runs 0 to 10, giving eleven particles at steps of a tenth, both ends included.
            Vec3 p = from.lerp(to, i / 10.0D);
            level.sendParticles(new DustParticleOptions(0xE8788A, 1.0F),
                    p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0.0);
        }

        // Only living targets take the 2 damage, dealt as a player attack; dropped items are
        // pulled but not hurt.
        if (target instanceof LivingEntity living) {
            DamageSource source = level.damageSources().playerAttack(player);
            living.hurtServer(level, source, (float) FrogMath.LASH_DAMAGE);
        }

        //Pull toward the player's center, with a small upward lift.
        Vec3 toward = player.position().add(0.0D, player.getBbHeight() * 0.5D, 0.0D)
                .subtract(to);
        // The vector runs from the target's middle to the player's middle. Below 0.001 there is no
        // usable direction to normalize, so the target's motion is left unchanged.
        double reach = toward.length();
        if (reach > 0.001D) {
            // This replaces the target's velocity rather than adding to it. Speed is 0.35 + 0.09 ×
            // distance, capped at 1.1: at 5 blocks it is 0.8, and at 10 blocks 1.25 is cut to 1.1;
            // 0.2 is then added upward.
            target.setDeltaMovement(toward.normalize()
                    .scale(FrogMath.pull(reach))
                    .add(0.0D, 0.2D, 0.0D));
        }
        target.needsSync = true;

        level.playSound(null, player.blockPosition(),
                SoundEvents.FROG_TONGUE, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    private Frog() {}
}
