package com.melnevex.environment.hazard.canary;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.Reading;
import com.melnevex.environment.hazard.MineHazards;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The placed cage. It reads the air about once a second (staggered by
 * position) and tracks the bird's estimated COHb, which is saved with the block
 * and carried to and from the item's data component.
 *
 * <p>The blockstate only changes when the mood does, and each change resets
 * {@link #songIn} so a bird that starts singing again does so right away.
 */
public final class CanaryCageBlockEntity extends BlockEntity {

    private float cohb;
    /**
     * Starts above 1 so a freshly placed singing bird waits a few checks before its first song.
     */
    private int songIn = 3;

    public CanaryCageBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType) MineHazards.CANARY_CAGE_ENTITY.get(), pos, state);
    }

    public float cohb() {
        return cohb;
    }

    void serverTick(ServerLevel level, BlockPos pos, BlockState state) {
        // Runs once every 20 ticks; adding the position hash spreads cages across different ticks,
        // and floorMod keeps the result non-negative for negative hashes.
        if (Math.floorMod(level.getGameTime() + pos.hashCode(), 20) != 0) {
            return;
        }
        Reading r = Environment.read(level, pos);
        // A waterlogged cage gets no oxygen.
        boolean drowned = state.getValue(LanternBlock.WATERLOGGED);
        // The step always uses the real gas, so a waterlogged cage still absorbs or clears CO;
        // only the oxygen channel is zeroed below.
        cohb = (float) Canary.step(cohb, r.gas(), r.pressureAtm(), 1.0);
        Canary.Mood mood = Canary.mood(cohb, drowned ? 0.0 : r.gas().oxygen() * r.pressureAtm());

        // Writing the blockstate only on a mood change avoids a block update every second.
        if (mood != state.getValue(CanaryCageBlock.MOOD)) {
            level.setBlock(pos, state.setValue(CanaryCageBlock.MOOD, mood), Block.UPDATE_ALL);
            // Set to 1 so the decrement below reaches 0 on this same check, and a bird that just
            // began singing sings at once.
            songIn = 1;
        }
        // Marked dirty every check because cohb may have moved even when the mood did not.
        setChanged();

        // Only a singing bird sings, every few seconds at random.
        if (mood == Canary.Mood.SINGING && --songIn <= 0) {
            level.playSound(null, pos, MineHazards.CANARY_SONG.get(), SoundSource.NEUTRAL,
                0.6F, 0.95F + level.getRandom().nextFloat() * 0.15F);
            level.sendParticles(ParticleTypes.NOTE, pos.getX() + 0.5, pos.getY() + 0.9, pos.getZ() + 0.5,
                1, 0.1, 0.1, 0.1, 0.0);
            // Next song after 4 to 11 checks, roughly that many seconds.
            songIn = 4 + level.getRandom().nextInt(8);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putFloat("cohb", cohb);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        cohb = in.getFloatOr("cohb", 0f);
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        // Picking up the item's stored COHb on placement; a cage with no component starts clear.
        cohb = components.getOrDefault(MineHazards.CANARY.get(), 0f);
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // Copies the blood level onto the dropped item so placing it again resumes where it left
        // off.
        components.set(MineHazards.CANARY.get(), cohb);
    }
}
