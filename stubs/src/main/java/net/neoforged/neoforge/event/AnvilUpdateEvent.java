// Stand-in for NeoForge's net.neoforged.neoforge.event.AnvilUpdateEvent
package net.neoforged.neoforge.event;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

import org.jspecify.annotations.Nullable;

/** An anvil's two inputs changed; a listener may set the output and its costs. */
public class AnvilUpdateEvent extends Event implements ICancellableEvent {
    private final ItemStack left;
    private final ItemStack right;
    private final @Nullable String name;
    private ItemStack output = ItemStack.EMPTY;
    private int xpCost;
    private int materialCost;

    /**
     * The player is dropped here; NeoForge's event keeps it.
     */
    public AnvilUpdateEvent(ItemStack left, ItemStack right, @Nullable String name, Player player) {
        this.left = left;
        this.right = right;
        this.name = name;
    }

    public ItemStack getLeft() { return left; }
    public ItemStack getRight() { return right; }
    public @Nullable String getName() { return name; }
    public ItemStack getOutput() { return output; }
    public void setOutput(ItemStack output) { this.output = output; }
    public void setXpCost(int xpCost) { this.xpCost = xpCost; }
    public void setMaterialCost(int materialCost) { this.materialCost = materialCost; }
}
