/*
 * A container menu for a computer rack's terminal screen, used on both the server and the client.
 * It lays out drive-bay slots, part sockets and the player's inventory, all hidden while the
 * drawer flag is false, and reads three synced flags from the host's data. The server constructor
 * wraps the host's live containers. The client factory builds empty containers sized from the
 * counts that writeOpening sent. Clicks on power and source buttons, and shift-click moves, go
 * through the host, and rack sockets 0 to 3 lock while the power switch is on.
 */
package com.melnevex.tech.computer;

import com.melnevex.tech.computer.parts.PartItem;
import com.melnevex.tech.electronics.MicrocontrollerItem;
import com.melnevex.tech.research.ResearchLabBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** The server half of the Terminal screen. The client rebuilds the layout from
 *  the slot counts, which are sent at open time. */
public final class TerminalMenu extends AbstractContainerMenu {
    /**
     * Button ids for clickMenuButton; only TOGGLE_POWER is handled here, and every other id, these
     * source ids included, is passed to host.button.
     */
    public static final int TOGGLE_POWER = 0;
    public static final int PREVIOUS_SOURCE = 1;
    public static final int NEXT_SOURCE = 2;

    public static final int DRAWER_W = 176;
    public static final int DRAWER_H = 152;
    public static final int BAY_Y = 18;
    /**
     * One x position per bay; the bay loop indexes this array directly, so the slot layout has
     * room for at most two bays.
     */
    public static final int[] BAY_X = {40, 118};
    public static final int PART_Y = 40;
    /**
     * Socket x positions: indices 0 to 3 are the rack sockets (CPU, RAM, RAM, NIC), 4 is the
     * sample socket and 5 the booster socket, so at most six socket slots are built.
     */
    public static final int[] PART_X = {40, 60, 80, 104, 132, 152};
    /**
     * Sockets with an index below this count lock while the power switch is on; the mayPlace,
     * mayPickup and quickMoveStack checks all use it.
     */
    public static final int COMPUTER_SOCKETS = 4;
    /** The player's inventory sits right below the rack sockets
     *  (main storage, then the hotbar). */
    public static final int INVENTORY_Y = 70;

    private final ComputerHost host;
    private final ContainerData data;
    private final int bays;
    private final int parts;
    private final String source;
    /**
     * Server menus keep the drawer open; the client factory turns it off, so the screen starts
     * with the drawer hidden until setDrawerOpen is called.
     */
    private boolean drawerOpen = true;
    /** Client-side scratch: lets the screen keep one model instance for this
     *  menu. Set and read on the client thread only. */
    private Object clientModel;

    /** Client factory. */
    public TerminalMenu(MenuType<?> type, int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so readBays takes the position and the bay count
        // first, then the socket count and the source string are read, matching writeOpening. The
        // host is null here, so on the client stillValid and clickMenuButton return false.
        this(type, id, inventory, readBays(buffer),
                new net.minecraft.world.SimpleContainer(buffer.readVarInt()),
                new net.minecraft.world.inventory.SimpleContainerData(3), null, buffer.readUtf(96));
        drawerOpen = false;
    }

    private static Container readBays(RegistryFriendlyByteBuf buffer) {
        buffer.readBlockPos(); // rack position (unused client-side)
        return new net.minecraft.world.SimpleContainer(buffer.readVarInt());
    }

    /** Writes the server-side open-screen payload; pairs with the client factory above. */
    public static void writeOpening(RegistryFriendlyByteBuf buffer, BlockPos pos, ComputerHost host, String source) {
        // The write order (position, bay count, socket count, source of at most 96 characters)
        // must match the client factory's reads.
        buffer.writeBlockPos(pos);
        buffer.writeVarInt(host.driveBays().getContainerSize());
        buffer.writeVarInt(host.partSlots().getContainerSize());
        buffer.writeUtf(source, 96);
    }

    /** Server factory. */
    public TerminalMenu(MenuType<?> type, int id, Inventory inventory, ComputerHost host, String source) {
        this(type, id, inventory, host.driveBays(), host.partSlots(), host.screenData(), host, source);
    }

    public TerminalMenu(
            MenuType<?> type,
            int id,
            Inventory inventory,
            Container bays,
            ContainerData data,
            ComputerHost host,
            String source) {
        // With a zero-size socket container no socket slots exist and parts is 0, so the player
        // inventory starts right after the bays.
        this(type, id, inventory, bays, new net.minecraft.world.SimpleContainer(0), data, host, source);
    }

    public TerminalMenu(
            MenuType<?> type,
            int id,
            Inventory inventory,
            Container bays,
            Container sockets,
            ContainerData data,
            ComputerHost host,
            String source) {
        super(type, id);
        this.host = host;
        this.data = data;
        this.bays = bays.getContainerSize();
        this.parts = sockets.getContainerSize();
        this.source = source;
        // The data must hold at least three values: index 0 is the power switch, 1 is supplied and
        // 2 is online.
        checkContainerDataCount(data, 3);

        // Slots are added in a fixed order (bays, sockets, 27 main inventory slots, 9 hotbar
        // slots), and quickMoveStack relies on those index ranges.
        for (int i = 0; i < this.bays; i++) {
            addSlot(new Slot(bays, i, BAY_X[i], BAY_Y) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return StorageMediaItem.isMedia(stack) || MicrocontrollerItem.is(stack);
                }

                @Override
                public int getMaxStackSize() {
                    return 1;
                }

                @Override
                public boolean isActive() {
                    return drawerOpen;
                }
            });
        }
        for (int i = 0; i < parts && i < PART_X.length; i++) {
            final int slotIndex = i;
            addSlot(new Slot(sockets, i, PART_X[i], PART_Y) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Rack sockets may not be swapped while the power switch is on;
                    // the lab sockets are not affected.
                    return (slotIndex >= COMPUTER_SOCKETS || !switchOn()) && fits(slotIndex, stack);
                }

                @Override
                public boolean mayPickup(Player player) {
                    return slotIndex >= COMPUTER_SOCKETS || !switchOn();
                }

                // Only socket 5, the booster, holds a stack of up to 64.
                @Override
                public int getMaxStackSize() {
                    // The booster socket can stack; every other socket holds
                    // one item.
                    return slotIndex == 5 ? 64 : 1;
                }

                @Override
                public boolean isActive() {
                    return drawerOpen;
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Main inventory indices run from 9 to 35; for example row 1, column 2 maps to
                // index 20 at x 44, y 88.
                addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, INVENTORY_Y + row * 18) {
                    @Override
                    public boolean isActive() {
                        return drawerOpen;
                    }
                });
            }
        }
        for (int column = 0; column < 9; column++) {
            // The hotbar uses inventory indices 0 to 8, placed 58 pixels below the main grid's
            // top: three 18-pixel rows plus a 4-pixel gap.
            addSlot(new Slot(inventory, column, 8 + column * 18, INVENTORY_Y + 58) {
                @Override
                public boolean isActive() {
                    return drawerOpen;
                }
            });
        }
        // Registers the three values for syncing, so switchOn, supplied and online also give live
        // values on the client.
        addDataSlots(data);
    }

    public ComputerHost host() {
        return host;
    }

    /** Whether this menu controls the given host, directly or through its
     *  target. */
    public boolean owns(ComputerHost other) {
        ComputerHost mine = host;
        // True when other is this host or the host's target; always false when the host is null,
        // as on the client.
        return mine != null && (mine == other || mine.target() == other);
    }

    public int bayCount() {
        return bays;
    }

    public int socketCount() {
        return parts;
    }

    /** The kind a socket accepts: the four rack sockets take a {@code PartItem}
     *  of their kind, socket 4 takes a sample, socket 5 takes a booster
     *  consumable. */
    public static boolean fits(int socket, ItemStack stack) {
        // Example: socket 1 or 2 needs RAM, socket 0 needs a CPU, and socket 3, like any index not
        // matched above, needs a NIC.
        if (socket == 4) {
            return ResearchLabBlockEntity.isSample(stack);
        }
        if (socket == 5) {
            return ResearchLabBlockEntity.boost(stack) > 0;
        }
        PartItem.Kind expected =
                switch (socket) {
                    case 0 -> PartItem.Kind.CPU;
                    case 1, 2 -> PartItem.Kind.RAM;
                    default -> PartItem.Kind.NIC;
                };
        return PartItem.is(stack, expected);
    }

    public String source() {
        return source;
    }

    public boolean switchOn() {
        return data.get(0) != 0;
    }

    public boolean supplied() {
        return data.get(1) != 0;
    }

    public boolean online() {
        return data.get(2) != 0;
    }

    public boolean drawerOpen() {
        return drawerOpen;
    }

    /** Shows or hides the drawer's slots. */
    public void setDrawerOpen(boolean open) {
        this.drawerOpen = open;
    }

    /** Lazily builds and caches one client-side object for this menu's lifetime.
     *  On the client thread only. */
    public <T> T clientModel(java.util.function.Supplier<T> create) {
        if (clientModel == null) clientModel = create.get();
        // The cast is unchecked, so every caller must ask for the same type, or the returned
        // object fails with a ClassCastException where it is used.
        return (T) clientModel;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (!stillValid(player) || host == null) {
            return false;
        }
        if (id == TOGGLE_POWER) {
            host.toggleMasterPower();
            // Sends the changed switch value to the client at once, so slot locking updates
            // without waiting for the next tick.
            broadcastChanges();
            return true;
        }
        return host.button(player, id);
    }

    @Override
    public boolean stillValid(Player player) {
        return host != null && host.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        Slot slot = slots.get(slotIndex);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // Player inventory slots begin after the bay and socket slots.
        int inventoryStart = bays + parts;
        if (slotIndex < inventoryStart) {
            // A rack socket can't be emptied while the switch is on, so nothing moves.
            if (slotIndex >= bays && slotIndex < bays + COMPUTER_SOCKETS && switchOn()) {
                return ItemStack.EMPTY;
            }
            // The reverse flag fills from the end of the range, so the hotbar is tried before the
            // main inventory.
            if (!moveItemStackTo(stack, inventoryStart, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (StorageMediaItem.isMedia(stack) || MicrocontrollerItem.is(stack)) {
            if (!moveItemStackTo(stack, 0, bays, false)) {
                return ItemStack.EMPTY;
            }
        } else {
            // Other items try each socket in turn, only empty ones whose mayPlace accepts them;
            // for example a RAM part goes to socket 1, or to socket 2 if socket 1 is full.
            boolean placed = false;
            for (int s = 0; s < parts && !placed; s++) {
                Slot target = slots.get(bays + s);
                if (!target.hasItem() && target.mayPlace(stack)) {
                    placed = moveItemStackTo(stack, bays + s, bays + s + 1, false);
                }
            }
            if (!placed) {
                return ItemStack.EMPTY;
            }
        }
        // An emptied source slot is cleared; otherwise it is marked changed. Returning the copy
        // makes the caller repeat the move for any remainder.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }
}
