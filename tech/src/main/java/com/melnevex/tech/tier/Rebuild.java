package com.melnevex.tech.tier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A timed rebuild on a machine: {@link #start} begins it, {@link #tick} runs it with particles and
 *  sounds for {@link #TICKS} ticks, and the remaining time is saved with the machine. */
public final class Rebuild {

    /** How long a rebuild runs, in ticks (2s). */
    public static final int TICKS = 40;

    /**
     * The key is written only while a rebuild is running, so a missing key loads as 0, which means
     * idle.
     */
    private static final String KEY = "rebuild_ticks";

    private int left;

    public boolean active() { return left > 0; }

    /** Ticks of rebuild left, 0 when not running. */
    public int ticksLeft() { return left; }

    public void start(ServerLevel level, BlockPos pos) {
        left = TICKS;
        level.playSound(null, pos, SoundEvents.SMITHING_TABLE_USE, SoundSource.BLOCKS, 1f, 0.8f);
    }

    /** Advances the rebuild by one tick; returns false when no rebuild is running.
     *  Sends particles while it works, raises the sound pitch as it nears the end, and finishes
     *  with an anvil sound and a burst of particles. */
    public boolean tick(ServerLevel level, BlockPos pos) {
        if (left <= 0) return false;
        // Ticks already elapsed, from 0 on the first call to TICKS-1 on the last.
        int done = TICKS - left;
        double x = pos.getX() + 0.5, y = pos.getY() + 0.5, z = pos.getZ() + 0.5;
        // Particles fire every 4th tick, starting on the first tick.
        if (done % 4 == 0) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.SCAFFOLDING.defaultBlockState()),
                    x, y, z, 6, 0.45, 0.45, 0.45, 0.05);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y + 0.3, z, 4, 0.5, 0.35, 0.5, 0.2);
        }
        // The sound plays on ticks 5, 15, 25 and 35. Its pitch climbs from 0.9 + 5/40 x 0.5 =
        // 0.9625 up to 1.3375.
        if (done % 10 == 5) {
            level.playSound(null, pos, SoundEvents.SCAFFOLDING_PLACE, SoundSource.BLOCKS,
                    0.8f, 0.9f + (float) done / TICKS * 0.5f);
        }
        // The finish effects run on exactly the tick where the count reaches 0, and this tick
        // still returns true.
        if (--left == 0) {
            level.playSound(null, pos, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.35f, 1.6f);
            level.sendParticles(ParticleTypes.WAX_OFF, x, y + 0.4, z, 12, 0.45, 0.4, 0.45, 0.6);
        }
        return true;
    }

    public void save(ValueOutput out) {
        if (left > 0) out.putInt(KEY, left);
    }

    public void load(ValueInput in) {
        // Clamping keeps a bad or edited save from running the rebuild longer than TICKS or
        // starting with a negative count.
        left = Math.clamp(in.getIntOr(KEY, 0), 0, TICKS);
    }
}
