/*
 * A practice block that makes Embers only while it has fuel. Each call to rate burns 20 ticks of
 * stored fuel, and returns EMBERS_A_MINUTE when that burn succeeds and zero when it fails. Using
 * any item with a furnace burn time on it adds that many ticks of fuel and uses up one of the
 * item, unless the hearth is full or the player is in creative. why reports remaining fuel as
 * fuel() / 20, which is seconds.
 */
package com.melnevex.magic.school.fire;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.ElementsContent;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.jspecify.annotations.Nullable;

/**
 * Fire's practice block. It makes nothing cold: fed fuel, it burns, and while
 * it burns it makes Embers.
 */
public final class HearthBlock extends PracticeBlock {

    /** Embers a minute while burning. */
    public static final double EMBERS_A_MINUTE = 1.5;

    public HearthBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public School school() {
        return School.FIRE;
    }

    @Override
    public Item reagent() {
        return ElementsContent.EMBER.get();
    }

    @Override
    public double rate(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        // Each second's call burns a second of fuel; a cold hearth makes nothing.
        return practice.burn(20) ? EMBERS_A_MINUTE : 0.0;
    }

    @Override
    public Component why(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        if (practice.fuel() <= 0) {
            return say("hearth.cold", reagentName());
        }
        // Remaining fuel is shown as fuel() / 20, the number of seconds left.
        return say("hearth.burning", perMinute(EMBERS_A_MINUTE), reagentName(), practice.fuel() / 20);
    }

    /** Anything that burns in a furnace feeds the hearth for as long. */
    @Override
    protected @Nullable InteractionResult useExtra(ItemStack stack, ServerLevel level, BlockPos pos,
            ServerPlayer player, PracticeBlockEntity practice) {
        // The item's burn time from the level's fuel values, in ticks; for example, an item that
        // burns 1600 ticks adds 80 seconds of fuel.
        int burn = level.fuelValues().burnDuration(stack);
        if (burn <= 0) {
            // Items that cannot burn return null, leaving the use to whatever handling the caller
            // applies next.
            return null;
        }
        // When addFuel refuses, the player keeps the item and only sees the full message; SUCCESS
        // still ends the interaction.
        if (!practice.addFuel(burn)) {
            player.sendOverlayMessage(say("hearth.full"));
            return InteractionResult.SUCCESS;
        }
        if (!player.isCreative()) {
            stack.shrink(1);
        }
        level.playSound(null, pos, SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 0.6f, 1.0f);
        // The total after the item was added is shown in seconds.
        player.sendOverlayMessage(say("hearth.fed", practice.fuel() / 20));
        return InteractionResult.SUCCESS;
    }
}
