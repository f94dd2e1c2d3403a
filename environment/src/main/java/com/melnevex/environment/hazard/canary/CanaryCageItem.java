package com.melnevex.environment.hazard.canary;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.Reading;
import com.melnevex.environment.Instrument;
import com.melnevex.environment.hazard.HazardReadouts;
import com.melnevex.environment.hazard.MineHazards;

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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * The cage in the player's hand. It carries the bird's COHb in a data component
 * and shows its mood through a custom-model-data string.
 *
 * <p>While held underwater the cage reads as FAINTED regardless of the blood.
 */
public final class CanaryCageItem extends BlockItem implements Instrument.Held {

    public CanaryCageItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public Instrument instrument() {
        return Instrument.CANARY_CAGE;
    }

    /**
     * The mood for the stack's stored COHb and the oxygen in this reading,
     * without regard to whether the reading is underwater.
     */
    public static Canary.Mood mood(ItemStack stack, Reading r) {
        // Unlike breathe(), this never reports FAINTED for being underwater, so use() can disagree
        // with the held model while submerged.
        return Canary.mood(stack.getOrDefault(MineHazards.CANARY.get(), 0f),
            r.gas().oxygen() * r.pressureAtm());
    }

    /**
     * One second of the cage's own air. The stored COHb is only written when it
     * moved by at least 0.01 or just cleared to zero, so the stack is not
     * changed on every tick; the model string is only written when the mood
     * changes.
     */
    public static Canary.Mood breathe(ItemStack stack, Reading r) {
        float before = stack.getOrDefault(MineHazards.CANARY.get(), 0f);
        float after = (float) Canary.step(before, r.gas(), r.pressureAtm(), 1.0);
        // Skips tiny changes so the stack is not rewritten every second; the second test still
        // records the snap to exactly zero, which would otherwise be lost when before is below
        // 0.01.
        if (Math.abs(after - before) >= 0.01f || after == 0f && before != 0f) {
            stack.set(MineHazards.CANARY.get(), after);
        }
        // Underwater overrides both channels, but the COHb above was already stepped with the
        // reading's gas.
        Canary.Mood mood = r.underwater() ? Canary.Mood.FAINTED
            : Canary.mood(after, r.gas().oxygen() * r.pressureAtm());
        CustomModelData now = stack.get(DataComponents.CUSTOM_MODEL_DATA);
        String name = mood.getSerializedName();
        // A missing component or a different first string is rewritten; the same mood leaves the
        // stack untouched.
        if (now == null || !name.equals(now.getString(0))) {
            stack.set(DataComponents.CUSTOM_MODEL_DATA,
                new CustomModelData(List.of(), List.of(), List.of(name), List.of()));
        }
        return mood;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client only reports success; the reading and message come from the server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // Read the air at the player's eyes.
        Reading r = Environment.read(level, BlockPos.containing(player.getEyePosition()));
        player.sendOverlayMessage(HazardReadouts.canary(mood(player.getItemInHand(hand), r)));
        // Ten-tick cooldown, half a second, limits how often the readout can be requested.
        player.getCooldowns().addCooldown(player.getItemInHand(hand), 10);
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("item.melnevex_environment.canary_cage.desc")
            .withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("item.melnevex_environment.instrument.hint")
            .withStyle(ChatFormatting.DARK_GRAY));
    }
}
