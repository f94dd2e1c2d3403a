// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.ItemTooltipEvent
package net.neoforged.neoforge.event.entity.player;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.bus.api.Event;

import org.jspecify.annotations.Nullable;

/** Fired as an item's tooltip is built; listeners may add lines. */
public class ItemTooltipEvent extends Event {
    private final ItemStack itemStack;
    private final List<Component> toolTip;

    /**
     * The player and flags are ignored here, so there is no getEntity() or getFlags() as in
     * NeoForge.
     */
    public ItemTooltipEvent(ItemStack itemStack, @Nullable Player entity, List<Component> toolTip, TooltipFlag flags) {
        this.itemStack = itemStack;
        this.toolTip = toolTip;
    }

    public ItemStack getItemStack() { return itemStack; }

    /** The lines so far; listeners add to it. */
    public List<Component> getToolTip() { return toolTip; }

}
