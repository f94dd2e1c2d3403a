/*
 * Runs a player's race ability on the server. It checks that the player is alive, not a spectator
 * and has a race, then enforces a cooldown held in the RPG attachment. It then dispatches to one
 * effect per race and, when the effect reports success, stores the next ready tick. Of the
 * effects, only blink can return false, so only a failed blink leaves the cooldown unstarted.
 * Cooldowns are kept in game ticks at 20 per second.
 */
package com.melnevex.adventure.rpg;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public final class RaceAbilities {
    /**
     * Distance in blocks from the eyes to the blink target along the look direction.
     */
    public static final double BLINK_RANGE = 8;

    public static void use(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()) {
            return;
        }
        RpgState state = RpgData.rpg(player);
        Race race = state.raceOrNull();
        if (race == null) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.ability.no_race"));
            return;
        }
        long now = player.level().getGameTime();
        if (now < state.abilityReadyAt()) {
            // Rounds the remaining ticks up to whole seconds: 21 ticks left shows 2, and 20 shows
            // 1.
            long seconds = (state.abilityReadyAt() - now + 19) / 20;
            player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.ability.cooldown",
                    Component.translatable(race.langKey() + ".ability"), seconds));
            return;
        }
        ServerLevel level = player.level();
        // Has no default branch, so adding a Race constant fails to compile until it gets a case
        // here.
        boolean used = switch (race) {
            case HUMAN -> secondWind(player, level);
            case DWARF -> stoneskin(player, level);
            case ELF -> blink(player);
            case HOOFKIN -> ram(player, level);
            case CONSTRUCT -> overclock(player, level);
        };
        if (used) {
            // Stores a new state instead of changing the old one; the long multiply keeps large
            // cooldowns from overflowing int.
            player.setData(RpgData.RPG, state.withAbilityReadyAt(now + race.cooldownSeconds() * 20L));
        }
    }

    /**
     * Heals a third of max health and adds Regeneration II for 5 seconds.
     */
    private static boolean secondWind(ServerPlayer player, ServerLevel level) {
        player.heal(player.getMaxHealth() / 3.0F);
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 1), player);
        level.sendParticles(ParticleTypes.HEART, player.getX(), player.getY() + 1.2,
                player.getZ(), 8, 0.5, 0.5, 0.5, 0.05);
        level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                SoundSource.PLAYERS, 0.6F, 1.6F);
        return true;
    }

    /**
     * Resistance II for 8 seconds.
     */
    private static boolean stoneskin(ServerPlayer player, ServerLevel level) {
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 160, 1), player);
        level.sendParticles(ParticleTypes.CRIT, player.getX(), player.getY() + 1.0,
                player.getZ(), 30, 0.5, 0.8, 0.5, 0.1);
        level.playSound(null, player.blockPosition(), SoundEvents.ANVIL_PLACE,
                SoundSource.PLAYERS, 0.5F, 0.7F);
        return true;
    }

    /**
     * SafeBlink decides where the player lands, and its result decides whether the cooldown
     * starts.
     */
    private static boolean blink(ServerPlayer player) {
        var aim = player.getEyePosition().add(player.getLookAngle().scale(BLINK_RANGE));
        return com.melnevex.core.magic.SafeBlink.blink(player, aim,
                com.melnevex.core.magic.SafeBlink.Source.ABILITY, false);
    }

    /**
     * Zeroing y and normalizing gives a level dash; looking straight up or down leaves a zero
     * vector, so no dash or push happens. syncVelocity sends the new motion to the client.
     */
    private static boolean ram(ServerPlayer player, ServerLevel level) {
        var look = player.getLookAngle();
        var flat = new net.minecraft.world.phys.Vec3(look.x, 0, look.z).normalize();
        player.setDeltaMovement(flat.x * 1.6, 0.25, flat.z * 1.6);
        player.syncVelocity = true;
        // The hit box covers 4 blocks ahead, widened by 1 on each side. Damage is 4 plus a tenth
        // of the player's level, so level 25 deals 6.5.
        var box = player.getBoundingBox().expandTowards(flat.scale(4)).inflate(1.0);
        float damage = 4F + com.melnevex.adventure.progression.AdventureData.get(player).level() / 10F;
        for (var e : level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class, box,
                other -> other != player && other.isAlive())) {
            e.hurtServer(level, level.damageSources().playerAttack(player), damage);
            e.push(flat.x * 1.4, 0.4, flat.z * 1.4);
            e.syncVelocity = true;
        }
        level.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY() + 0.3,
                player.getZ(), 12, 0.4, 0.1, 0.4, 0.05);
        level.playSound(null, player.blockPosition(), SoundEvents.GOAT_RAM_IMPACT,
                SoundSource.PLAYERS, 1.0F, 1.0F);
        return true;
    }

    private static boolean overclock(ServerPlayer player, ServerLevel level) {
        // Haste II and Speed II for 10 seconds, paid for with 16 food exhaustion.
        player.addEffect(new MobEffectInstance(MobEffects.HASTE, 200, 1), player);
        player.addEffect(new MobEffectInstance(MobEffects.SPEED, 200, 1), player);
        player.causeFoodExhaustion(16);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 1.0,
                player.getZ(), 30, 0.4, 0.8, 0.4, 0.2);
        level.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 0.6F, 1.8F);
        return true;
    }

    private RaceAbilities() {
    }
}
