/*
 * The held Davy lamp places its block as a block item, and on right-click the server reads the gas
 * in the block holding the player's eyes and shows the lamp readout in the overlay. The use then
 * puts the item on cooldown. A static helper records a flame as the stack's custom model data
 * string, rewriting it only when it differs. The tooltip adds a grey description and a dark-grey
 * hint.
 */
package com.melnevex.environment.hazard.lamp;

import com.melnevex.core.environment.Environment;
import com.melnevex.environment.Instrument;
import com.melnevex.environment.hazard.HazardReadouts;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * The Davy lamp, held: {@link Instrument#DAVY_LAMP} — right-click reads the gas at eye level into
 * the overlay. The lamp model's flame is a {@code minecraft:custom_model_data} string matching
 * {@link Flame#getSerializedName()}.
 */
public final class DavyLampItem extends BlockItem implements Instrument.Held {
    public DavyLampItem(final Block block, final Properties properties) {
        super(block, properties);
    }

    @Override
    public Instrument instrument() {
        return Instrument.DAVY_LAMP;
    }

    @Override
    public InteractionResult use(final Level level, final Player player, final InteractionHand hand) {
        // The client only reports success; the reading, message and cooldown happen on the server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // BlockPos.containing floors the eye position, so eyes at y 65.62 read the block at y 65.
        player.sendOverlayMessage(HazardReadouts.lamp(Environment.read(level, BlockPos.containing(player.getEyePosition()))));
        // A 10-tick cooldown, half a second at 20 ticks per second, on the held stack's item.
        player.getCooldowns().addCooldown(player.getItemInHand(hand), 10);
        return InteractionResult.SUCCESS_SERVER;
    }

    /** Sets the flame face — a no-op when it matches, safe to call every tick. */
    public static void show(final ItemStack stack, final Flame flame) {
        final CustomModelData now = stack.get(DataComponents.CUSTOM_MODEL_DATA);
        final String name = flame.getSerializedName();
        // now is null when the stack has no model data; getString(0) reads its first string entry.
        if (now == null || !name.equals(now.getString(0))) {
            // The float, flag and colour lists stay empty; the flame name is the only string
            // entry.
            stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(List.of(), List.of(), List.of(name), List.of()));
        }
    }

    @Override
    public void appendHoverText(final ItemStack stack, final TooltipContext context, final TooltipDisplay display,
                                final Consumer<Component> tooltip, final TooltipFlag flag) {
        tooltip.accept(Component.translatable("item.melnevex_environment.davy_lamp.desc").withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("item.melnevex_environment.instrument.hint").withStyle(ChatFormatting.DARK_GRAY));
    }
}
