/*
 * Stateless server-side helpers that play hazard sounds, spray particles and push entities.
 * outburst combines a sound, two particle bursts and a radial shove scaled by overpressure, while
 * the other helpers each do one effect. toPlayer sends a packet on a single player's connection,
 * so only that client hears it.
 */
package com.melnevex.environment.hazard;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Shared hazard sounds, particles and knockback.
 */
public final class HazardEffects {

    private HazardEffects() {
    }

    public static void outburst(ServerLevel level, BlockPos breach, BlockPos heart, double overpressureKpa) {
        Vec3 blast = Vec3.atCenterOf(breach);

        level.playSound(null, breach, MineHazards.GAS_OUTBURST.get(),
                SoundSource.BLOCKS,
                1.4F, 0.8F + level.getRandom().nextFloat() * 0.3F);

        level.sendParticles(ParticleTypes.CLOUD,
                blast.x, blast.y, blast.z, 40, 0.5, 0.5, 0.5, 0.2);

        level.sendParticles(ParticleTypes.POOF,
                blast.x, blast.y, blast.z, 20, 0.4, 0.4, 0.4, 0.1);

        // Overpressure maps linearly to strength, with 1500 kPa giving 1.0, clamped to 0.2..1.2:
        // 300 kPa gives 0.2 and 3000 kPa is held at 1.2.
        double strength = Math.clamp(overpressureKpa / 1500.0, 0.2, 1.2);
        Vec3 origin = Vec3.atCenterOf(heart);
        List<Entity> near = level.getEntities((Entity) null, new AABB(breach).inflate(5.0),
                e -> e.isAlive() && !e.isSpectator());
        for (Entity e : near) {
            // Entities are caught around the breach but pushed away from the heart.
            Vec3 dir = e.position().subtract(origin);
            // An entity at the heart's centre gives a near-zero vector with no usable direction,
            // so a fixed one is used.
            if (dir.lengthSqr() < 1.0e-4) {
                dir = new Vec3(0.0, 0.2, 1.0);
            }
            // Falloff drops one sixth per block from the blast but not below 0.2: 3 blocks gives
            // 0.5, and 4.8 or more gives 0.2.
            double fall = Math.max(0.2, 1.0 - e.position().distanceTo(blast) / 6.0);
            e.push(dir.normalize().scale(strength * fall));
        }
    }

    public static void creak(ServerLevel level, BlockPos at, float volume) {
        level.playSound(null, at, MineHazards.ROCK_CREAK.get(), SoundSource.BLOCKS,
                volume, 0.8F + level.getRandom().nextFloat() * 0.3F);
    }

    public static void dust(ServerLevel level, BlockPos roof, BlockState state, int count) {
        level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, state),
                roof.getX() + 0.5, roof.getY() - 0.05, roof.getZ() + 0.5,
                count, 0.35, 0.0, 0.35, 0.0);
    }

    public static void toPlayer(ServerPlayer player, SoundEvent sound,
                                float volume, float pitch) {
        if (player.connection == null) return;
        // The sound is placed at the player's eye on the PLAYERS channel; the random long is the
        // packet's sound seed.
        player.connection.send(new ClientboundSoundPacket(
                BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound),
                SoundSource.PLAYERS,
                player.getX(), player.getEyeY(), player.getZ(),
                volume, pitch, player.getRandom().nextLong()));
    }
}
