/*
 * Container menu for the matter printer, with 18 store slots in a 6 by 3 grid, then the player's
 * 36 inventory slots, then nine synced ints read through the index constants. The server builds it
 * with the real store and data; the client constructor reads the block position from the buffer
 * and builds a placeholder store whose contents arrive through slot syncing. quickMoveStack moves
 * shift-clicked stacks between the store and the inventory, and stillValid checks range only on
 * the server.
 */
package com.melnevex.tech.reality;

import com.melnevex.tech.machine.base.MachineSlots;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class MatterPrinterMenu extends AbstractContainerMenu {
    public static final int WIDTH = 236;
    public static final int HEIGHT = 236;
    /**
     * Pixel offsets inside the screen; each store slot sits one pixel inside its 18-pixel cell.
     */
    public static final int STORE_X = 12;
    public static final int STORE_Y = 44;
    public static final int INVENTORY_X = 37;
    public static final int INVENTORY_Y = 154;
    /**
     * Indices into data; DATA_COUNT must stay one past the highest index (SHOWING is 8, so 9)
     * because the client sizes its SimpleContainerData with it.
     */
    public static final int STATUS = 0;
    public static final int STORED_J = 1;
    public static final int CAPACITY_J = 2;
    public static final int SUPPLIED = 3;
    public static final int PLACED = 4;
    public static final int BROKEN = 5;
    public static final int SCANNED_TENS = 6;
    public static final int TOKENS_TENTHS = 7;
    public static final int SHOWING = 8;
    public static final int DATA_COUNT = 9;
    private final ContainerData data;
    private final ContainerLevelAccess access;
    private final BlockPos pos;

    public MatterPrinterMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, null, new SimpleContainerData(DATA_COUNT), buf.readBlockPos());
    }

    public MatterPrinterMenu(int id, Inventory inv, MachineSlots store, ContainerData data, BlockPos pos) {
        super(RealityContent.PRINTER_MENU.get(), id);
        this.data = data;
        this.pos = pos;
        // A null store marks the client; NULL access makes evaluate return its default true, so
        // the client never closes the menu by itself.
        this.access = store == null ? ContainerLevelAccess.NULL : ContainerLevelAccess.create(inv.player.level(), pos);
        if (store == null) {
            // Client side: placeholder buffer slots mirroring the server's store
            MachineSlots.Role[] roles = new MachineSlots.Role[18];
            java.util.Arrays.fill(roles, MachineSlots.Role.BUFFER);
            store = new MachineSlots(() -> {}, roles);
        }
        // Slot i sits at column i % 6 and row i / 6, so i = 7 lands at x = 12 + 1 + 18 = 31 and y
        // = 44 + 1 + 18 = 63; menu indices 0 to 17 are the store and 18 to 53 the player
        // inventory.
        for (int i = 0; i < 18; i++) {
            // store is reassigned above, so it is not effectively final; this copy lets the setter
            // lambda write back through store1.set.
            final MachineSlots store1 = store;
            this.addSlot(new net.neoforged.neoforge.transfer.item.ResourceHandlerSlot(store,
                    (index, resource, amount) -> store1.set(index, resource, amount),
                    i, STORE_X + 1 + (i % 6) * 18, STORE_Y + 1 + (i / 6) * 18));
        }
        addStandardInventorySlots(inv, INVENTORY_X, INVENTORY_Y);
        addDataSlots(data);
    }

    public int get(int index) {
        return data.get(index);
    }
    public BlockPos pos() {
        return pos;
    }

    public MatterPrinterBlockEntity.Status status() {
        MatterPrinterBlockEntity.Status[] v = MatterPrinterBlockEntity.Status.values();
        // Clamping keeps a bad synced value from throwing: -1 maps to the first status and 99 to
        // the last.
        return v[Math.clamp(get(STATUS), 0, v.length - 1)];
    }

    @Override
    public boolean stillValid(Player player) {
        // Valid while a printer block entity is still at the position and the player is within 8
        // blocks (64 = 8 squared) of its centre.
        return access.evaluate((level, p) -> level.getBlockEntity(p) instanceof MatterPrinterBlockEntity
                && player.distanceToSqr(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5) <= 64.0, true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        int store = 18;
        if (index < store) {
            // A stack from the store goes into inventory slots 18 to 53, filled from the last slot
            // backwards; a stack from the inventory goes into store slots 0 to 17, filled from the
            // front.
            if (!moveItemStackTo(stack, store, store + 36, true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 0, store, false)) return ItemStack.EMPTY;
        // Returns a copy taken before the move, and EMPTY when nothing could move, which ends the
        // shift-click.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return copy;
    }
}
