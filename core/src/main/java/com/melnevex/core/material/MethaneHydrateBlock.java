package com.melnevex.core.material;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.environment.Reading;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/** Methane hydrate: survives while pressure and temperature keep it stable and decomposes
 *  otherwise, turning into water or air and releasing its gas through a
 *  {@link HydrateReleaseEvent}. */
public class MethaneHydrateBlock extends Block {
    /** Base delay before an unstable placed block decomposes; a random extra of up to the same
     *  is added. */
    public static final int FIZZ_TICKS = 600;

    public MethaneHydrateBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Whether the block at {@code pos} is within its stability field. */
    public static boolean stable(Level level, BlockPos pos) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        BlockPos water = null, air = null;
        for (Direction d : Direction.values()) {
            at.setWithOffset(pos, d);
            BlockState n = level.getBlockState(at);
            // A hot neighbour is checked before anything else, so it makes the block unstable even
            // under water or deep ground.
            if (hot(n)) return false; // a hot neighbour decomposes it outright
            // The first water neighbour and the first air neighbour in Direction order are the
            // ones used. A water block is never taken as the air fallback.
            if (water == null && n.getFluidState().is(FluidTags.WATER)) water = at.immutable();
            else if (air == null && n.isAir()) air = at.immutable();
        }
        // Next to water: read the conditions in that water.
        if (water != null) {
            Reading r = Environment.read(level, water);
            return MethaneHydrate.stable(r.pressureAtm(), r.temperatureC());
        }
        // Buried under ground that is itself under water: pressure from the water column
        // above, temperature from the rock at this depth.
        PlanetFacts.Column facts = Environment.facts(level, pos.getX(), pos.getZ());
        // This branch applies only when standing water is more than one block above the ground
        // surface of this column.
        if (pos.getY() <= facts.groundY() && facts.waterLevel() > facts.groundY() + 1) {
            boolean salt = facts.salt(facts.waterLevel());
            // The column's own sea level is used when the planet surface lookup is null. Otherwise
            // the level's sea level is used.
            int sea = PlanetFacts.surfaceOf(level) == null ? facts.seaLevel() : level.getSeaLevel();
            double surface = PlanetFacts.pressureAtm(level, facts.waterLevel() - sea);
            double p = PlanetFacts.waterPressureAtm(level, surface, facts.waterLevel(), pos.getY(), salt);
            return MethaneHydrate.stable(p, facts.rockTemperatureC(pos.getY()));
        }
        // With neither water nor a flooded column, conditions are read at an air neighbour, or at
        // the block itself when there is none.
        Reading r = Environment.read(level, air != null ? air : pos);
        return MethaneHydrate.stable(r.pressureAtm(), r.temperatureC());
    }

    /** What melts a neighbouring hydrate: fire, lava, magma, a black smoker, a lit campfire. */
    static boolean hot(BlockState s) {
        return s.is(BlockTags.FIRE)
                || s.getFluidState().is(FluidTags.LAVA)
                || s.is(Blocks.MAGMA_BLOCK)
                || s.getBlock() instanceof BlackSmokerBlock
                || CampfireBlock.isLitCampfire(s);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Runs on the server only. Replacing one hydrate state with another does not schedule
        // another tick.
        if (level instanceof ServerLevel && !oldState.is(this) && !stable(level, pos)) {
            // The delay is in [FIZZ_TICKS, 2*FIZZ_TICKS), that is 600 to 1199 ticks.
            level.scheduleTick(pos, this, FIZZ_TICKS + level.getRandom().nextInt(FIZZ_TICKS));
        }
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Stability is checked again when the tick fires, so a block that became stable during the
        // delay stays.
        if (!stable(level, pos)) decompose(level, pos, false);
    }

    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!stable(level, pos)) decompose(level, pos, false);
    }

    /** Broken by a player: the hole fills with water if it sat on ice or liquid, and the gas is
     *  released as mined. */
    @Override
    public void playerDestroy(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state,
                              @Nullable BlockEntity blockEntity, ItemStack destroyedWith) {
        super.playerDestroy(level, player, pos, state, blockEntity, destroyedWith);
        BlockState below = level.getBlockState(pos.below());
        // Water is placed only if the break actually left air, so it does not overwrite whatever
        // another handler put there.
        if (level.getBlockState(pos).isAir() && (below.is(BlockTags.ICE_MELTS_WHEN_DESTROYED_ABOVE) || below.liquid())) {
            level.setBlockAndUpdate(pos, Blocks.WATER.defaultBlockState());
        }
        release(level, pos, true);
    }

    /** Replaces the block with water (over ice or liquid) or air and releases the gas. */
    public static void decompose(ServerLevel level, BlockPos pos, boolean mined) {
        BlockState below = level.getBlockState(pos.below());
        boolean wet = below.is(BlockTags.ICE_MELTS_WHEN_DESTROYED_ABOVE) || below.liquid();
        level.setBlockAndUpdate(pos, wet ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState());
        release(level, pos, mined);
    }

    private static void release(ServerLevel level, BlockPos pos, boolean mined) {
        // Pressure is read after the block was replaced, so it is the pressure in the new water or
        // air.
        double pressure = Environment.read(level, pos).pressureAtm();
        level.sendParticles(ParticleTypes.SULFUR_BUBBLES, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 16, 0.35, 0.35, 0.35, 0.02);
        level.sendParticles(ParticleTypes.BUBBLE, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 10, 0.3, 0.3, 0.3, 0.05);
        level.playSound(null, pos, SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, SoundSource.BLOCKS, 0.8F, 1.4F);
        // Every release yields the fixed GAS_PER_BLOCK_M3, whether mined or not.
        NeoForge.EVENT_BUS.post(new HydrateReleaseEvent(level, pos, MethaneHydrate.GAS_PER_BLOCK_M3, pressure, mined));
    }

    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Bubbles rise from it when water stands above; on land it stays quiet.
        if (random.nextInt(4) != 0 || !level.getFluidState(pos.above()).is(FluidTags.WATER)) return;
        level.addParticle(ParticleTypes.SULFUR_BUBBLES, pos.getX() + random.nextDouble(), pos.getY() + 1.02,
                pos.getZ() + random.nextDouble(), 0.0, 0.0, 0.0);
    }
}
