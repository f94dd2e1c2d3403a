// Stand-in for Minecraft's net.minecraft.world.level.block.BedBlock
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A bed (one block in the stand-in): using it lies down, or shows why the player cannot. */
public class BedBlock extends AbstractBedBlock {
    public BedBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected net.minecraft.world.attribute.EnvironmentAttribute<net.minecraft.world.attribute.BedRule> bedRuleAttribute() {
        return net.minecraft.world.attribute.EnvironmentAttributes.BED_RULE;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(player instanceof ServerPlayer sleeper)) return InteractionResult.SUCCESS;
        // The game's bed also explodes where its bed rule says so and reports an occupied bed;
        // this stub does neither.
        sleeper.startSleepInBed(pos).map(problem -> {
            switch (problem) {
                case NOT_POSSIBLE_NOW -> getBedRule(level, pos).errorMessage().ifPresent(sleeper::sendOverlayMessage);
                case TOO_FAR_AWAY -> sleeper.sendOverlayMessage(Component.translatable("block.minecraft.bed.too_far_away"));
                case NOT_SAFE -> sleeper.sendOverlayMessage(Component.translatable("block.minecraft.bed.not_safe"));
                default -> { }
            }
            return problem;
        }, slept -> slept);
        return InteractionResult.SUCCESS_SERVER;
    }
}
