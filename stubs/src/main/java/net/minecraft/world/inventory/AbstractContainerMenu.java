// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** The slots of an open container and the stack carried on the cursor. */
public abstract class AbstractContainerMenu {
    public final net.minecraft.core.NonNullList<Slot> slots = net.minecraft.core.NonNullList.create();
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

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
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

    /** The synced numbers of this menu. */
    protected final List<DataSlot> dataSlots = new ArrayList<>();

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
    }


    protected static void checkContainerSize(net.minecraft.world.Container container, int min) {
        if (container.getContainerSize() < min) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + min);
        }
    }

    protected static void checkContainerDataCount(ContainerData data, int min) {
        if (data.getCount() < min) {
            throw new IllegalArgumentException("Container data count " + data.getCount() + " is smaller than expected " + min);
        }
    }

    private net.minecraft.world.inventory.@org.jspecify.annotations.Nullable ContainerSynchronizer synchronizer;
    private final List<Integer> remoteDataSlots = new ArrayList<>();

    /** Ties the menu to the client that views it and sends that client everything. */
    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    /** Sends the viewer each slot and data value that changed since it was last sent. */
    public void broadcastChanges() {
        // Neither compares nor sends the carried stack; Minecraft's menu also sends the carried
        // stack to the viewer when it changes.
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            ItemStack was = remoteSlots.get(i);
            if (was != null && ItemStack.matches(was, now)) continue;
            remoteSlots.put(i, now.copy());
            if (synchronizer != null) synchronizer.sendSlotChange(this, i, now.copy());
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            int now = dataSlots.get(i).get();
            if (i < remoteDataSlots.size() && remoteDataSlots.get(i) == now) continue;
            if (i < remoteDataSlots.size()) remoteDataSlots.set(i, now);
            else remoteDataSlots.add(now);
            if (synchronizer != null) synchronizer.sendDataChange(this, i, now);
        }
    }

    /** A data value the server sent to this client menu. */
    public void setData(int id, int value) {
        dataSlots.get(id).set(value);
    }

    /** A slot the server sent to this client menu. */
    public void setItem(int slot, int stateId, ItemStack stack) {
        getSlot(slot).set(stack);
        this.stateId = stateId;
    }

    /** The menu was closed by the player. */
    public void removed(net.minecraft.world.entity.player.Player player) {
    }

    /** Whether the player may keep the menu open. */
    public boolean stillValid(net.minecraft.world.entity.player.Player player) {
        // Always true in this stub; in Minecraft this method is abstract, so each menu decides.
        return true;
    }

    /** A menu button was pressed; true when the menu did something with it. */
    /** Whether a double-click gathering {@code carried} may take from the slot. */
    public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) {
        return true;
    }

    public boolean clickMenuButton(net.minecraft.world.entity.player.Player player, int id) {
        return false;
    }

    /** Shift-click on a slot: what was moved, or empty when nothing moved. */
    public ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int index) {
        // Always empty in this stub; in Minecraft this method is abstract and each menu defines
        // its own shift-click.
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
                        slot.set(here);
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

    /**
     * A click on a slot, or outside the menu when {@code slotId} is -999. The stand-in handles
     * left and right pickup and shift-click; other inputs do nothing.
     */
    public void clicked(int slotId, int button, ContainerInput input, net.minecraft.world.entity.player.Player player) {
        if (slotId == -999 && input == ContainerInput.PICKUP && !carried.isEmpty()) {
            // A click outside the window throws the carried stack (the right button one of it); the server's player throws it.
            ItemStack thrown = button == 0 ? carried : carried.split(1);
            if (button == 0) carried = ItemStack.EMPTY;
            if (!player.level().isClientSide()) player.drop(thrown, true);
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        if (input == ContainerInput.QUICK_MOVE) {
            // Calls quickMoveStack once; Minecraft repeats it while it keeps moving the same item,
            // so here part of a stack may stay behind.
            quickMoveStack(player, slotId);
            return;
        }
        if (input != ContainerInput.PICKUP) return;
        ItemStack here = slot.getItem();
        // The items may take the click over first: the carried one put on the slot's, then the slot's under it.
        ClickAction action = button == 0 ? ClickAction.PRIMARY : ClickAction.SECONDARY;
        net.minecraft.world.entity.SlotAccess cursor = new net.minecraft.world.entity.SlotAccess() {
            @Override public boolean set(ItemStack stack) { carried = stack; return true; }
        };
        if (carried.getItem().overrideStackedOnOther(carried, slot, action, player)
                || here.getItem().overrideOtherStackedOnMe(here, carried, slot, action, player, cursor)) {
            slot.setChanged();
            return;
        }
        if (carried.isEmpty()) {
            if (here.isEmpty() || !slot.mayPickup(player)) return;
            int take = button == 0 ? here.getCount() : (here.getCount() + 1) / 2;
            carried = slot.remove(take);
            slot.onTake(player, carried);
        } else if (slot.mayPlace(carried)) {
            if (here.isEmpty()) {
                int put = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried));
                slot.setByPlayer(carried.split(put));
            } else if (ItemStack.isSameItemSameComponents(here, carried)) {
                int put = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(here) - here.getCount());
                if (put > 0) {
                    here.grow(put);
                    carried.shrink(put);
                    slot.setByPlayer(here);
                }
            } else if (slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
                ItemStack old = here;
                slot.setByPlayer(carried, old);
                carried = old;
            }
        }
        slot.setChanged();
    }

    /** Sends the client every slot and data value afresh. */
    public void sendAllDataToRemote() {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            items.add(slots.get(i).getItem().copy());
            remoteSlots.put(i, items.get(i).copy());
        }
        remoteDataSlots.clear();
        for (DataSlot slot : dataSlots) remoteDataSlots.add(slot.get());
        if (synchronizer != null) {
            synchronizer.sendInitialData(this, items, carried.copy(), remoteDataSlots.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    private int stateId;
    private final java.util.Map<Integer, ItemStack> remoteSlots = new java.util.HashMap<>();

    /** Counts a change to the menu's contents; the client echoes it back with its clicks. */
    public int incrementStateId() {
        stateId = (stateId + 1) & 32767;
        return stateId;
    }


    /** The client takes in the whole menu at once: every slot's stack, the carried stack and the state id. */
    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size() && i < slots.size(); i++) {
            slots.get(i).set(items.get(i));
        }
        this.carried = carried;
        this.stateId = stateId;
    }

    /** Records what the client is known to hold in a slot, so it is not sent again. */
    public void setRemoteSlot(int slot, ItemStack stack) {
        remoteSlots.put(slot, stack.copy());
    }
}
