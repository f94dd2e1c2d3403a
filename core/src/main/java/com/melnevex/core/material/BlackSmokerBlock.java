/*
 * Block that burns entities walking on it without care, on the server only. On the client it sends
 * dark smoke up from its top face whenever water fills the block above. The two are separate hooks
 * that the game calls on its own schedule.
 */
package com.melnevex.core.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A black smoker: a hydrothermal vent chimney. It is hot (neighbouring methane hydrate melts, and it
 * burns what stands on it) and, under water, pours out a plume of dark smoke.
 */
public class BlackSmokerBlock extends Block {
    public BlackSmokerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        // Like magma: only an entity that does not step carefully gets burned.
        if (!entity.isSteppingCarefully() && level instanceof ServerLevel server) {
            // Deals one point of hot-floor damage on each step call. The ServerLevel check keeps
            // the client copy of the level from applying damage.
            entity.hurtServer(server, level.damageSources().hotFloor(), 1.0F);
        }
        // The parent call still runs for careful steps and client-side steps, so the base step
        // behaviour is kept in every case.
        super.stepOn(level, pos, state, entity);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // The plume shows only where water stands over the vent.
        if (!level.getFluidState(pos.above()).is(FluidTags.WATER)) return;
        for (int i = 0; i < 2; i++) {
            // Spawns two particles per tick, each at a random spot in the middle of the top face
            // (x and z from 0.3 to 0.7). They start just above the top at y + 1.05 and drift
            // straight up at 0.07 per tick.
            level.addParticle(ParticleTypes.LARGE_SMOKE, pos.getX() + 0.3 + random.nextDouble() * 0.4, pos.getY() + 1.05,
                    pos.getZ() + 0.3 + random.nextDouble() * 0.4, 0.0, 0.07, 0.0);
        }
    }
}
