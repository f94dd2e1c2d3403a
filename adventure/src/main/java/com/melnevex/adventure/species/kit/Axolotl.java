package com.melnevex.adventure.species.kit;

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
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Axolotls play dead. In {@link #PLAYING_DEAD} the player lies in the
 * swimming pose and cannot walk, jump or swim, mobs stop targeting them,
 * and they get {@code regeneration} and {@code resistance}; in water,
 * allies close by regenerate too.
 *
 * <p><b>Drying out</b> is this kit's bane. It is not applied by damage but
 * discovered through a {@link ConditionProvider}: the time since the
 * player was last wet maps to the stages of {@link #DRYING}. Water, rain
 * or a drink of water resets it.
 */
public final class Axolotl implements SpeciesKit {
    public static final Axolotl KIT = new Axolotl();

    /** Species data: game time they were last wet. */
    public static final String WET_AT = "axolotl_wet_at";
    /** Species data: game time the feign ends. */
    public static final String DEAD_UNTIL = "axolotl_dead_until";

    /**
     * Sentinel for "never wet"; no real game time reaches it, so dryStage reads it as "no stage
     * yet" rather than as a huge elapsed time.
     */
    private static final long NEVER = Long.MIN_VALUE;
    /** Feign length. */
    public static final int DEAD_TICKS = 80;
    /** How long allies stay healing. */
    public static final int ALLY_REGEN_TICKS = 100;
    /** Radius around the player in which allies are healed. */
    static final double ALLY_REACH = 6.0;
    /** Reach passed to {@code KinB.dropAim} when the feign starts. */
    static final double AIM_REACH = 32.0;

    /** Writing {@link #WET_AT} every wet tick would be per-tick saved data;
     *  while wet it is rewritten at most this often. */
    private static final long WET_WRITE_TICKS = 100;

    /**
     * One register per kit under the mod namespace; both condition kinds below land in it, so
     * registerMod must hand it to the mod bus before the kinds can be resolved.
     */
    private static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_adventure");

    /** The bane. Cast as an environment condition, reported by the
     *  provider rather than applied. */
    public static final DeferredHolder<ConditionKind, ConditionKind> DRYING =
            KINDS.register("drying", () -> ConditionKind.builder(Polarity.BANE, Family.ENVIRONMENT)
                    .stages(2)
                    .accent(0xFFD9A066)
                    .item(mc("dead_bush"))
                    .modifier(Attributes.MAX_HEALTH, "dry",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                            (stage, table) -> -KinBMath.dryHealthLoss(stage))
                    .cure(Component.translatable("condition.melnevex_adventure.drying.cure"))
                    .build());

    /** The gift: a ward while the feign runs. */
    public static final DeferredHolder<ConditionKind, ConditionKind> PLAYING_DEAD =
            KINDS.register("playing_dead", () -> ConditionKind.builder(Polarity.BOON, Family.WARD)
                    .accent(Species.AXOLOTL.color())
                    .item(mc("axolotl_bucket"))
                    // One at a time: a new application replaces the running one.
                    .stacking(ConditionKind.Stacking.REPLACE)
                    // A corpse does none of these.
                    .modifier(Attributes.MOVEMENT_SPEED, "still",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, v) -> -1.0)
                    .modifier(Attributes.JUMP_STRENGTH, "no_jump",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, v) -> -1.0)
                    .modifier(NeoForgeMod.SWIM_SPEED, "no_swim",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, v) -> -1.0)
                    .cure(Component.translatable("condition.melnevex_adventure.playing_dead.cure"))
                    .build());

    @Override
    public void registerMod(IEventBus modBus) {
        KINDS.register(modBus);
        // Drying is never applied; the provider is asked for a reading and reports the current
        // stage, so the bane ends by itself once the player is wet again.
        Conditions.registerProvider(new ConditionProvider() {
            @Override
            public Identifier id() {
                return DRYING.getId();
            }

            @Override
            public void collect(ServerPlayer player, Sink out) {
                int stage = dryStage(player);
                // Stage 0 means not drying; putting nothing lets the condition drop out instead of
                // showing an empty stage.
                if (stage == 0) {
                    return;
                }
                out.put(DRYING.getId(), stage, -1.0F,
                        Component.translatable("condition.melnevex_adventure.drying.until"),
                        Origin.environment(KinB.id("dry_air"),
                                Component.translatable("condition.melnevex_adventure.drying.reading"), player));
            }
        });
    }

    @Override
    public void registerGame() {
        NeoForge.EVENT_BUS.addListener(Axolotl::tick);
        NeoForge.EVENT_BUS.addListener(Axolotl::gills);
        NeoForge.EVENT_BUS.addListener(Axolotl::drink);
        NeoForge.EVENT_BUS.addListener(Axolotl::unseen);
    }

    // --- the verb ----------------------------------------------------------

    /** Falls still and plays dead for {@link #DEAD_TICKS}. */
    @Override
    public boolean skill(ServerPlayer player, SpeciesKit.Phase phase) {
        // A hold or release returns false, and so does a second press during a feign, so neither
        // can restart the timer or the cooldown.
        if (phase != SpeciesKit.Phase.PRESS || playingDead(player)) {
            // Only a press starts it, and not while already playing dead.
            return false;
        }
        ServerLevel level = player.level();
        // The end time is stored as an absolute game time, so a restart or a skipped tick cannot
        // stretch the feign; with DEAD_TICKS of 80 a start at 1000 ends at 1080.
        long until = level.getGameTime() + DEAD_TICKS;
        KinB.edit(player, tag -> {
            tag.putLong(DEAD_UNTIL, until);
            // "skill_active_until" is kept equal to DEAD_UNTIL; getUp clears both together.
            tag.putLong("skill_active_until", until);
        });
        Conditions.apply(player, PLAYING_DEAD.get(), 1, DEAD_TICKS,
                Origin.ability(KinB.id("play_dead"),
                        Component.translatable(Species.AXOLOTL.langKey() + ".skill"), player));

        // Effect lengths match DEAD_TICKS so they run out with the feign; the amplifiers give
        // regeneration III and resistance II.
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, DEAD_TICKS, 2), player);
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, DEAD_TICKS, 1), player);
        player.setSprinting(false);
        // The forced pose must be set after the condition and data, since tick re-asserts it only
        // while DEAD_UNTIL lies in the future.
        player.setForcedPose(Pose.SWIMMING);
        KinB.dropAim(player, AIM_REACH);

        // The box is inflated by ALLY_REACH, then the squared-distance check trims its corners to
        // a sphere; 6.0 compares against 36.0.
        if (player.isInWater()) {
            // Allies are only helped in water.
            for (LivingEntity ally : level.getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(ALLY_REACH),
                    e -> e != player && e.isAlive()
                            && e.distanceToSqr(player) <= ALLY_REACH * ALLY_REACH
                            && Allegiance.allied(player, e))) {
                ally.addEffect(new MobEffectInstance(MobEffects.REGENERATION,
                        ALLY_REGEN_TICKS, 0), player);
                level.sendParticles(ParticleTypes.HEART, ally.getX(), ally.getY(1.0),
                        ally.getZ(), 2, 0.3, 0.2, 0.3, 0);
            }
            level.sendParticles(ParticleTypes.BUBBLE, player.getX(), player.getY(0.5),
                    player.getZ(), 30, 0.6, 0.4, 0.6, 0.05);
        }
        level.playSound(null, player.blockPosition(), SoundEvents.AXOLOTL_DEATH,
                SoundSource.PLAYERS, 0.8F, 1.1F);
        return true;
    }

    /** Waking counts as a fresh wetting. */
    @Override
    public void onWake(ServerPlayer player) {
        // Without this, a player waking after a long sleep would read as dry from the stale
        // WET_AT.
        markWet(player, player.level().getGameTime());
    }

    @Override
    public void onForget(ServerPlayer player) {
        // getUp runs before the conditions end, so a forced pose set by this kit is released while
        // DEAD_UNTIL still marks it as ours.
        getUp(player);
        Conditions.end(player, DRYING.getId(), EndReason.REMOVED);
        Conditions.end(player, PLAYING_DEAD.getId(), EndReason.REMOVED);
        // Clearing WET_AT returns dryStage to 0, and if the player comes back as an axolotl the
        // first tick reading counts as a fresh wetting.
        KinB.clear(player, WET_AT);
    }

    public static boolean playingDead(Player player) {
        // Expiry is checked against game time, so playingDead turns false exactly at DEAD_UNTIL
        // even before tick clears the data.
        return SpeciesData.is(player, Species.AXOLOTL)
                && KinB.getLong(player, DEAD_UNTIL, 0L) > player.level().getGameTime();
    }

    /** The provider's reading: 0 for other species or before the first
     *  wetting, otherwise the stage for the time since the last one. */
    public static int dryStage(ServerPlayer player) {
        if (!SpeciesData.is(player, Species.AXOLOTL)) {
            return 0;
        }
        long wetAt = KinB.getLong(player, WET_AT, NEVER);
        return wetAt == NEVER ? 0 : KinBMath.dryStage(player.level().getGameTime() - wetAt);
    }

    static void markWet(ServerPlayer player, long now) {
        KinB.edit(player, tag -> tag.putLong(WET_AT, now));
    }

    private static void getUp(ServerPlayer player) {
        // Only what this kit set.
        if (player.getForcedPose() == Pose.SWIMMING && KinB.getLong(player, DEAD_UNTIL, 0L) > 0) {
            player.setForcedPose(null);
        }
        KinB.clear(player, DEAD_UNTIL, "skill_active_until");
    }

    // --- things that are just true -----------------------------------------

    private static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !SpeciesData.is(player, Species.AXOLOTL)) {
            return;
        }
        long now = player.level().getGameTime();

        long deadUntil = KinB.getLong(player, DEAD_UNTIL, 0L);
        // Zero means no feign; after getUp clears it, this branch does nothing until the next
        // press.
        if (deadUntil > 0) {
            if (now < deadUntil && player.isAlive()) {
                // Keep the forced pose while the feign runs, in case
                // something else cleared it.
                if (player.getForcedPose() != Pose.SWIMMING) {
                    player.setForcedPose(Pose.SWIMMING);
                }
            } else {
                // The timer ran out, or the player died.
                getUp(player);
            }
        }

        // The wetness and healing checks run once a second, on ticks where tickCount is a multiple
        // of 20.
        if (player.tickCount % 20 != 0) {
            return;
        }
        long wetAt = KinB.getLong(player, WET_AT, NEVER);
        // Outside water the time is not rewritten; in water it is rewritten only once
        // WET_WRITE_TICKS have passed, so WET_AT can lag the true last wetting by up to 100 ticks.
        if (wetAt == NEVER || player.isInWaterOrRain() && now - wetAt >= WET_WRITE_TICKS) {
            // The first reading counts as a wetting, as does being in
            // water or rain.
            markWet(player, now);
            wetAt = now;
        }

        // Recently wet axolotls slowly heal.
        if (now - wetAt < 1200L && player.tickCount % 40 == 0 && player.isHurt()) {
            player.heal(1);
        }
    }

    private static void gills(LivingBreatheEvent event) {
        LivingEntity entity = event.getEntity();
        // Any entity with the gills trait counts, not only axolotl players; a head above water
        // falls through to normal breathing.
        if (!PlayerTraits.has(entity, PlayerTraits.GILLS) || !entity.isEyeInFluid(FluidTags.WATER)) {
            return;
        }
        // Gills only breathe with the eyes under water.
        event.setCanBreathe(true);
        // Refill to full so air never drains while the eyes stay under water.
        event.setRefillAirAmount(entity.getMaxAirSupply());
    }

    private static void drink(LivingEntityUseItemEvent.Finish event) {
        if (event.getEntity() instanceof ServerPlayer player
                && SpeciesData.is(player, Species.AXOLOTL)) {
            PotionContents potion = event.getItem().get(DataComponents.POTION_CONTENTS);
            // Only a plain water potion counts; other potions, or items with no potion contents,
            // do not wet.
            if (potion != null && potion.is(Potions.WATER)) {
                markWet(player, player.level().getGameTime());
            }
        }
    }

    /** Mobs cannot take a player who is playing dead as their target. */
    private static void unseen(LivingChangeTargetEvent event) {
        // Cancelling the target change only stops a new target being set; the check uses
        // playingDead, so it lapses as soon as the feign ends.
        if (event.getNewAboutToBeSetTarget() instanceof ServerPlayer target && playingDead(target)) {
            event.setCanceled(true);
        }
    }

    private static Identifier mc(String path) {
        return Identifier.withDefaultNamespace(path);
    }

    private Axolotl() {}
}
