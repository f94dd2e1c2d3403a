// Stand-in for Minecraft's net.minecraft.world.entity.LightningBolt
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** A lightning bolt; a visual-only one harms, ignites and converts nothing. */
public class LightningBolt extends Entity {
    private boolean visualOnly;
    private @Nullable ServerPlayer cause;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    public void setVisualOnly(boolean visualOnly) {
        this.visualOnly = visualOnly;
    }


    public void setCause(@Nullable ServerPlayer cause) {
        this.cause = cause;
    }


    /** On its first tick a real bolt sets fire to the air it strikes in. */
    @Override
    public void tick() {
        super.tick();
        // Unlike the game's bolt, this stub checks no fire rule or difficulty, strikes no entities
        // and never removes itself.
        if (tickCount != 1 || visualOnly || level().isClientSide()) return;
        net.minecraft.core.BlockPos at = blockPosition();
        if (level().getBlockState(at).isAir()) {
            level().setBlockAndUpdate(at, net.minecraft.world.level.block.Blocks.FIRE.defaultBlockState());
        }
    }
}
