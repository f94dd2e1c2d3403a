package com.melnevex.core.material;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * Dowsing goggles: click a sample onto them to set the lens, right-click them with an
 * empty cursor to take the lens back.
 */
public class DowsingGogglesItem extends Item {
    public DowsingGogglesItem(Item.Properties properties) {
        super(properties);
    }

    /** What the lens holds: the one carried sample, or EMPTY when none. */
    public static ItemStack lens(ItemStack goggles) {
        ItemStackTemplate sample = goggles.get(DowsingGoggles.LENS.get());
        return sample == null ? ItemStack.EMPTY : sample.create();
    }

    /** What the lens hunts now, read fresh from the sample on each call. */
    public static Optional<DowsingTarget> tuning(ItemStack goggles) {
        ItemStack sample = lens(goggles);
        return sample.isEmpty() ? Optional.empty() : DowsingGoggles.sampleTarget(sample);
    }

    @Override
    public boolean overrideOtherStackedOnMe(ItemStack self, ItemStack other, Slot slot,
                                            ClickAction clickAction, Player player, SlotAccess carried) {
        // A stack of several goggles would share one lens, so such a stack takes none.
        if (self.getCount() != 1) return false; // only a single goggles stack takes a lens
        ItemStackTemplate in = self.get(DowsingGoggles.LENS.get());
        if (clickAction == ClickAction.PRIMARY && !other.isEmpty()) {
            // Returning false lets the ordinary slot click go ahead for samples that name nothing.
            if (DowsingGoggles.sampleTarget(other).isEmpty()) return false; // nothing huntable
            // A held lens is swapped only for a single, different sample; the old lens goes to the cursor.
            if (!slot.allowModification(player) || (in != null
                && (ItemStack.isSameItemSameComponents(other, in) || other.getCount() != 1))) {
                // Refuse, but still consume the click.
                player.playSound(SoundEvents.BUNDLE_INSERT_FAIL, 1.0F, 1.0F);
                // Returning true stops the click from falling through to an ordinary swap of the
                // two stacks.
                return true;
            }
            // Only one item of the sample is stored; the template records just that single item.
            self.set(DowsingGoggles.LENS.get(), ItemStackTemplate.fromNonEmptyStack(other, 1));
            // Swapping puts the old lens on the cursor in place of the one-item sample, which is
            // why a swap requires exactly one item; with no old lens, one item is taken from the
            // cursor stack.
            if (in != null) carried.set(in.create());
            else other.shrink(1);
            player.playSound(SoundEvents.BUNDLE_INSERT, 0.8F, 1.2F);
            changed(player);
            return true;
        }
        if (clickAction == ClickAction.SECONDARY && other.isEmpty() && in != null) {
            // A locked slot lets the click pass through to normal handling instead of being
            // consumed.
            if (!slot.allowModification(player)) return false;
            self.remove(DowsingGoggles.LENS.get());
            carried.set(in.create());
            player.playSound(SoundEvents.BUNDLE_REMOVE_ONE, 0.8F, 1.2F);
            changed(player);
            return true;
        }
        return false;
    }

    /** Marks the player's inventory changed in the open menu so the client resyncs. */
    private static void changed(Player player) {
        if (player.containerMenu != null) player.containerMenu.slotsChanged(player.getInventory());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        ItemStack sample = lens(stack);
        String k = "item.melnevex_core.dowsing_goggles.tooltip.";
        if (sample.isEmpty()) {
            tooltip.accept(Component.translatable(k + "empty").withStyle(ChatFormatting.GRAY));
        } else {
            // Name the family the lens hunts, falling back to the sample's own name.
            Component family = DowsingGoggles.sampleTarget(sample)
                .map(target -> target.name()).orElse(sample.getHoverName());
            tooltip.accept(Component.translatable(k + "lens", sample.getHoverName(), family)
                .withStyle(ChatFormatting.GOLD));
            tooltip.accept(Component.translatable(k + "remove").withStyle(ChatFormatting.GRAY));
        }
        tooltip.accept(Component.translatable(k + "how", Component.keybind(DowsingGoggles.KEY))
            .withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable(k + "pulses",
                DowsingGoggles.cost(1), DowsingGoggles.radius(1), DowsingGoggles.cost(2), DowsingGoggles.radius(2),
                DowsingGoggles.cost(3), DowsingGoggles.radius(3))
            .withStyle(ChatFormatting.GRAY));
        // 8 is a fixed number passed into the glow line; it does not come from any constant here.
        tooltip.accept(Component.translatable(k + "glow", DowsingGoggles.OUTLINE_RADIUS, 8)
            .withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable(k + "sight").withStyle(ChatFormatting.LIGHT_PURPLE));
    }

}
