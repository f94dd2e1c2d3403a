// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** The slots of an open container and the stack carried on the cursor. */
public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    /** A container behind the menu changed; the menu's slots read it afresh, so nothing is kept. */
    public void slotsChanged(net.minecraft.world.Container container) {
    }

    public MenuType<?> getType() {
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }


    /** Adds the player's 27 main slots at (left, top) and the hotbar 58 pixels below. */
    protected void addStandardInventorySlots(net.minecraft.world.Container inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, col + row * 9 + 9, left + col * 18, top + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, left + col * 18, top + 58));
        }
    }

    /** Sends changed slots to the viewer; the stand-in has no viewer to send to. */
    public void broadcastChanges() {
    }

    /** The menu was closed by the player. */
    public void removed(net.minecraft.world.entity.player.Player player) {
    }

    /** Whether the player may keep the menu open. */
    public boolean stillValid(net.minecraft.world.entity.player.Player player) {
        return true;
    }

    /** A menu button was pressed; true when the menu did something with it. */
    public boolean clickMenuButton(net.minecraft.world.entity.player.Player player, int id) {
        return false;
    }

    /** Shift-click on a slot: what was moved, or empty when nothing moved. */
    public ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int index) {
        return ItemStack.EMPTY;
    }

    /** Whether the player stands within reach of the block the menu belongs to, and it is still there. */
    protected static boolean stillValid(ContainerLevelAccess access, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.level.block.Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    /** Gives the container's items back to the player, dropping what does not fit. */
    protected void clearContainer(net.minecraft.world.entity.player.Player player, net.minecraft.world.Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            container.setItem(i, ItemStack.EMPTY);
            if (stack.isEmpty()) continue;
            if (!player.isAlive()) {
                player.drop(stack, false);
            } else if (!player.getInventory().add(stack) && !stack.isEmpty()) {
                player.drop(stack, false);
            }
        }
    }

    /**
     * Moves the stack into slots [start, end), first merging with equal stacks, then into empty
     * slots; searches from the end when reverse. True when anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.getMaxStackSize() > 1) {
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int room = Math.min(slot.getMaxStackSize(here), here.getMaxStackSize()) - here.getCount();
                    if (room > 0) {
                        int n = Math.min(room, stack.getCount());
                        here.grow(n);
                        stack.shrink(n);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
            Slot slot = slots.get(i);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                int n = Math.min(slot.getMaxStackSize(stack), stack.getCount());
                slot.setByPlayer(stack.split(n));
                slot.setChanged();
                moved = true;
                break;
            }
        }
        return moved;
    }
}
