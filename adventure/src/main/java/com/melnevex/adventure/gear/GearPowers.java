package com.melnevex.adventure.gear;

import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.core.magic.Tuft;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BonemealSource;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Every gear power: the ticking ones driven from {@link #tick}, the rest from hurt, death, xp and
 * player tick events.
 *
 * <p>A power's tier is the highest tier among the worn pieces carrying it (0 = not present), read
 * from {@link RpgData#gear(ServerPlayer)}.</p>
 */
public final class GearPowers {

    /** Key of the compound in the player's persistent data that holds the power cooldowns. */
    private static final String TAG = "melnevex_gear_powers";

    /** Register the event listeners that drive the powers. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(GearPowers::onHurt);
        NeoForge.EVENT_BUS.addListener(GearPowers::onDeath);
        NeoForge.EVENT_BUS.addListener(GearPowers::onXp);
        NeoForge.EVENT_BUS.addListener(GearPowers::onTick);
    }

    /** Every power present on {@code gear}, with its tier (the highest among the pieces carrying it). */
    public static Map<GearItem.Power, Integer> tiers(List<ItemStack> gear) {
        Map<GearItem.Power, Integer> out = new EnumMap<>(GearItem.Power.class);
        for (ItemStack s : gear) {
            if (!(s.getItem() instanceof GearItem g) || g.power() == GearItem.Power.NONE) {
                continue;
            }
            // A piece whose tier reads below 1 still counts as tier 1, so carrying a power always
            // means a tier of at least 1; merging keeps the highest tier across pieces.
            out.merge(g.power(), Math.max(1, g.tier()), Math::max);
        }
        return out;
    }

    private static int tier(ServerPlayer player, GearItem.Power power) {
        // Recomputes the tiers from all worn gear on every call; 0 means no worn piece carries the
        // power.
        return tiers(RpgData.gear(player)).getOrDefault(power, 0);
    }

    // --- the tick -------------------------------------------------------------------------------

    /** Applies the ticking powers for the given tiers; the slower ones only on their beat of seconds. */
    static void tick(ServerPlayer player, Map<GearItem.Power, Integer> tiers) {
        ServerLevel level = player.level();
        // Whole seconds since the player entity was created; this runs once a second, so the
        // "every n seconds" checks below fire once per period.
        int second = player.tickCount / 20;

        // Keeper's Reach pulls items and orbs in (not while sneaking).
        int t = tiers.getOrDefault(GearItem.Power.MAGNET, 0);
        if (t > 0 && !player.isShiftKeyDown()) {
            // Tables here and below are indexed by tier, with slot 0 unused; a tier above 3 would
            // throw ArrayIndexOutOfBoundsException.
            double r = new double[] {0, 3, 5, 8}[t];
            AABB box = player.getBoundingBox().inflate(r);
            for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, box,
                    e -> e.isAlive() && !e.hasPickUpDelay())) {
                item.setPos(player.getX(), player.getY() + 0.2, player.getZ());
            }
            for (ExperienceOrb orb : level.getEntitiesOfClass(ExperienceOrb.class, box, Entity::isAlive)) {
                orb.setPos(player.getX(), player.getY() + 0.2, player.getZ());
            }
        }

        // Worldmender: one damaged item, slowly.
        t = tiers.getOrDefault(GearItem.Power.MENDING, 0);
        // Period in seconds per tier: tier 1 every 10 s, tier 2 every 5 s, tier 3 every 2 s.
        if (t > 0 && second % new int[] {1, 10, 5, 2}[t] == 0) {
            mend(player, t >= 3);
        }

        // Abundance: a point of food now and then while hungry.
        t = tiers.getOrDefault(GearItem.Power.SATIETY, 0);
        // The needsFood check keeps this from topping up a full bar; tier 3 feeds every 12 s while
        // hungry.
        if (t > 0 && second % new int[] {1, 30, 20, 12}[t] == 0 && player.getFoodData().needsFood()) {
            player.getFoodData().eat(1, 0.5f);
        }

        // Rebirth, in its non-lethal form: below 30% health, regeneration on a cooldown.
        t = tiers.getOrDefault(GearItem.Power.PHOENIX, 0);
        if (t > 0 && player.getHealth() < player.getMaxHealth() * 0.3f
                && ready(player, "regen", new int[] {0, 60, 45, 30}[t] * 20)) {
            // Five seconds of regeneration, amplifier II from tier 2 upward.
            player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, t >= 2 ? 1 : 0), player);
            level.sendParticles(ParticleTypes.FLAME, player.getX(), player.getY() + 1, player.getZ(),
                    12, 0.3, 0.5, 0.3, 0.02);
        }

        // The Delver: haste underground, and night vision in the dark at tier 3.
        t = tiers.getOrDefault(GearItem.Power.DELVER, 0);
        if (t > 0) {
            BlockPos head = BlockPos.containing(player.getEyePosition());
            // Both conditions must hold: the eye block has no sky access and lies below sea level.
            if (!level.canSeeSky(head) && head.getY() < level.getSeaLevel()) {
                // Haste amplifier is tier - 1, so tier 1 gives Haste I. The short 60-tick duration
                // is renewed each tick while the conditions last.
                player.addEffect(new MobEffectInstance(MobEffects.HASTE, 60, t - 1, true, false, true), player);
                // Night vision is re-applied each tick for 400 ticks, so it lingers for up to 20 s
                // after leaving the dark.
                if (t >= 3 && level.getMaxLocalRawBrightness(head) < 5) {
                    player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 400, 0, true, false, true),
                            player);
                }
            }
        }

        // Verdant: grow a few crops near the player, by borrowing their hand (so claims hold).
        t = tiers.getOrDefault(GearItem.Power.VERDANT, 0);
        if (t > 0 && second % 4 == 0) {
            grow(player, level, t);
        }
    }

    /** Landing soft is a per-tick concern: once fall distance crosses the mark. */
    private static void onTick(PlayerTickEvent.Post event) {
        // Only airborne server players with a fall of at least 3 blocks go on; elytra flight is
        // excluded.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.onGround()
                || player.isFallFlying() || player.fallDistance < 3) {
            return;
        }
        int t = tier(player, GearItem.Power.GULL);
        // Tier 3 triggers after a shorter fall than tier 2.
        if (t >= 2 && player.fallDistance > (t >= 3 ? 3 : 6)) {
            player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 30, 0, true, false, true), player);
        }
    }

    /** One damaged piece of worn gear at a time; tier 3 mends every damaged piece. */
    private static void mend(ServerPlayer player, boolean all) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack s = player.getItemBySlot(slot);
            if (!s.isEmpty() && s.isDamageableItem() && s.isDamaged()) {
                // Each call repairs exactly one durability point per piece it touches.
                s.setDamageValue(s.getDamageValue() - 1);
                if (!all) {
                    return;
                }
            }
        }
    }

    /**
     * Grow crops around the player: a block is only touched if the player themselves may interact
     * with it.
     */
    private static void grow(ServerPlayer player, ServerLevel level, int t) {
        int r = new int[] {0, 3, 4, 6}[t];
        int tries = new int[] {0, 2, 3, 5}[t];
        RandomSource random = player.getRandom();
        for (int i = 0; i < tries; i++) {
            // Candidate spots are within r blocks horizontally and from 2 below to 2 above the
            // player's feet.
            BlockPos pos = player.blockPosition().offset(random.nextInt(-r, r + 1), random.nextInt(-2, 3),
                    random.nextInt(-r, r + 1));
            BlockState state = level.getBlockState(pos);
            boolean plant = state.is(BlockTags.CROPS) || state.is(BlockTags.SAPLINGS)
                    || state.getBlock() instanceof StemBlock || state.getBlock() instanceof SweetBerryBushBlock
                    || state.getBlock() instanceof CocoaBlock;
            // Only plant-like blocks are eligible, so grass, moss and other bonemealable blocks
            // are skipped.
            if (!plant || !(state.getBlock() instanceof BonemealableBlock b)) {
                continue;
            }
            // mayInteract comes first, so growth only happens where the player could act by hand.
            // The validity and success checks follow the same order as using bone meal.
            if (player.mayInteract(level, pos)
                    && b.isValidBonemealTarget(level, pos, state, BonemealSource.INTERACTION)
                    && b.isBonemealSuccess(level, random, pos, state, BonemealSource.INTERACTION)) {
                b.performBonemeal(level, random, pos, state, BonemealSource.INTERACTION);
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER, pos.getX() + 0.5, pos.getY() + 0.5,
                        pos.getZ() + 0.5, 6, 0.3, 0.3, 0.3, 0.0);
            }
        }
    }

    // --- hurt and death -------------------------------------------------------------------------

    /** Quickthorn: who lays a hand on the wearer is felt — direct hits only, never thorns on thorns. */
    private static void onHurt(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getInflictedDamage() <= 0) {
            return;
        }
        DamageSource source = event.getSource();
        // Only melee-style hits count: the causing entity must be the direct entity and living.
        // Projectiles, self-damage and thorns damage are excluded, and the last exclusion stops
        // two thorns wearers from bouncing damage back and forth.
        if (!(source.getEntity() instanceof LivingEntity attacker) || source.getDirectEntity() != attacker
                || attacker == player || source.is(DamageTypes.THORNS)
                || source.is(DamageTypeTags.AVOIDS_GUARDIAN_THORNS)) {
            return;
        }
        int t = tier(player, GearItem.Power.THORNS);
        if (t > 0) {
            // The reflected damage is fixed per tier and does not depend on the hit taken: 1, 2 or
            // 3.5.
            attacker.hurtServer(player.level(), player.damageSources().thorns(player),
                    new float[] {0, 1, 2, 3.5f}[t]);
        }
    }

    /** Wanderer's Rebirth: fall once, rise once, then the cooldown says no. Siphon feeds on slain enemies. */
    private static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        DamageSource source = event.getSource();
        // Deaths that bypass invulnerability, such as /kill or the void, are never prevented.
        if (dead instanceof ServerPlayer player && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // Rebirth needs tier 3 and rearms for 600 s (12000 ticks) only when it actually fires.
            if (tier(player, GearItem.Power.PHOENIX) >= 3 && ready(player, "rebirth", 20 * 600)) {
                // Cancelling the death event keeps the player alive; health must be set above zero
                // at once.
                event.setCanceled(true);
                player.setHealth(6); // three hearts, not a triumph
                player.clearFire();
                player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 200, 0), player);
                player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 1), player);
                ServerLevel level = player.level();
                level.sendParticles(ParticleTypes.FLAME, player.getX(), player.getY() + 1, player.getZ(),
                        60, 0.6, 0.8, 0.6, 0.08);
                level.playSound(null, player.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS,
                        0.8f, 1.3f);
                player.sendOverlayMessage(Component.translatable("gear.melnevex_adventure.power.phoenix.rebirth"));
                // A prevented death is not a kill, so Siphon is skipped.
                return;
            }
        }
        // Only a player who is the causing entity gets credit, including through their
        // projectiles; the kill must be a hostile mob.
        if (source.getEntity() instanceof ServerPlayer killer && dead instanceof Enemy) {
            int t = tier(killer, GearItem.Power.SIPHON);
            if (t > 0) {
                Tuft.restore(killer, new float[] {0, 3, 6, 10}[t]);
                if (t >= 3) {
                    killer.heal(1);
                }
            }
        }
    }

    // --- xp -------------------------------------------------------------------------------------

    /**
     * Seeking Thought: the wearer learns faster. The extra is the orb's value times the tier's rate,
     * with a fractional extra granted by chance.
     */
    private static void onXp(PlayerXpEvent.PickupXp event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        int t = tier(player, GearItem.Power.SCHOLAR);
        if (t <= 0) {
            return;
        }
        // For example, a 7-point orb at tier 2 gives 2.1: 2 whole points plus a 10% chance of a
        // third.
        double extra = event.getOrb().getValue() * new double[] {0, 0.15, 0.3, 0.5}[t];
        int whole = (int) extra;
        if (player.getRandom().nextDouble() < extra - whole) {
            whole++;
        }
        if (whole > 0) {
            player.giveExperiencePoints(whole);
        }
    }

    // --- cooldowns ------------------------------------------------------------------------------

    /** A cooldown stamped on the player's own data under {@code key}; true (and re-armed) once it has run out. */
    private static boolean ready(ServerPlayer player, String key, int ticks) {
        // This works on a copy or a fresh tag that is written back under TAG, so the put below is
        // what persists the new deadline.
        CompoundTag data = player.getPersistentData().getCompoundOrEmpty(TAG);
        long now = player.level().getGameTime();
        // A missing key reads as 0, so a power is ready the first time it is checked.
        long next = data.getLongOr(key, 0L);
        if (now < next) {
            return false;
        }
        // Stamps the next allowed game time when reporting ready, so two checks in the same tick
        // cannot both pass.
        data.putLong(key, now + ticks);
        player.getPersistentData().put(TAG, data);
        return true;
    }

    private GearPowers() {}
}
