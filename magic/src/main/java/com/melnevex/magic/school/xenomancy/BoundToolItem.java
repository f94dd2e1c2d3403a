/*
 * An item that mines at bare-hand speed unless it carries a Bound data component. It deletes
 * itself from any inventory once the binding's game-time deadline passes, or when anyone but the
 * bound owner holds it. The tooltip shows bound or unbound from the same component.
 */
package com.melnevex.magic.school.xenomancy;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * A tool from the Fold. It works only while bound to its holder; when the
 * binding runs out it goes back where it came from.
 */
public final class BoundToolItem extends Item {

    public BoundToolItem(Item.Properties properties) {
        super(properties);
    }

    /** The binding on a stack, if any. */
    public static XenoContent.@Nullable Bound binding(ItemStack stack) {
        return stack.get(XenoContent.BOUND.get());
    }

    /** Unbound, a Fold tool is no better than a bare hand. */
    @Override
    public float getDestroySpeed(ItemStack stack, BlockState state) {
        // 1.0 is an empty hand's speed, so an unbound tool gives no mining benefit.
        return binding(stack) == null ? 1.0f : super.getDestroySpeed(stack, state);
    }

    /** A binding past its time, or held by another, sends the tool back to the Fold. */
    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity holder, @Nullable EquipmentSlot slot) {
        XenoContent.Bound bound = binding(stack);
        if (bound == null) return;
        // until is compared with game time: a binding made at tick 1000 for 6000 ticks (until
        // 7000) ends on the first inventory tick at or after 7000. Any holder with a different
        // UUID, a mob included, also triggers it.
        if (level.getGameTime() >= bound.until() || !bound.owner().equals(holder.getUUID())) {
            // A count of zero empties the stack, which takes the tool out of the inventory.
            stack.setCount(0);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable(binding(stack) == null
                ? "item.melnevex_magic.fold_tool.unbound" : "item.melnevex_magic.fold_tool.bound")
                .withStyle(ChatFormatting.DARK_PURPLE));
    }
}
