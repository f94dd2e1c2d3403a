package com.melnevex.tech.computer;

import com.melnevex.tech.computer.parts.PartItem;
import com.melnevex.tech.electronics.MicrocontrollerItem;
import com.melnevex.tech.research.ResearchLabBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The menu of a computer terminal: a row of drive bays, a strip of part sockets, and the player's own inventory and hotbar.
 * <p>
 * The bays take storage media and {@link MicrocontrollerItem microcontrollers}; the sockets take parts by kind — CPU, RAM, RAM, NIC — and, after those, a research sample and a booster. Computer parts can only be seated or removed while the switch is off.
 * <p>
 * All slots are only active while the drawer is open. Buttons are {@link #TOGGLE_POWER}, {@link #PREVIOUS_SOURCE} and {@link #NEXT_SOURCE}.
 */
public final class TerminalMenu extends AbstractContainerMenu {
    /**
     * Button id that toggles the host's master power.
     */
    public static final int TOGGLE_POWER = 0;

    /**
     * Button id for the previous source.
     */
    public static final int PREVIOUS_SOURCE = 1;
    /**
     * Button id for the next source.
     */
    public static final int NEXT_SOURCE = 2;

    /**
     * Drawer dimensions.
     */
    public static final int DRAWER_W = 176;
    public static final int DRAWER_H = 152;
    /**
     * The drive bays — one row.
     */
    public static final int BAY_Y = 18;
    public static final int[] BAY_X = {40, 118};

    /**
     * The part row (CPU · RAM · RAM · NIC · research sample · booster).
     */
    public static final int PART_Y = 40;
    /**
     * The x positions of the part sockets.
     */
    public static final int[] PART_X = {40, 60, 80, 104, 132, 152};
    /**
     * Sockets holding computer parts (CPU, RAM, RAM, NIC) before the research sockets.
     */
    public static final int COMPUTER_SOCKETS = 4;

    /// The player's 3×9 inventory and hotbar.
    public static final int INVENTORY_Y = 70;

    private final ComputerHost host;
    private final ContainerData data;
    private final int bays;
    private final int parts;
    private final String source;
    /**
     * Whether the drawer is open; the slots are only active while it is.
     */
    private boolean drawerOpen = true;
    /**
     * Client-only per-terminal state owned by the screen factory.
     */
    private Object clientModel;

    /**
     * Client side: the bay and socket counts and the source are read from the opening packet. The drawer starts closed.
     */
    public TerminalMenu(MenuType<?> type, int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Reads run in argument order, matching writeOpening: readBays consumes the position and
        // bay count, then the socket count, then the source line. Reordering the arguments
        // desynchronises the packet.
        this(type, id, inv, readBays(buf), new SimpleContainer(buf.readVarInt()), new SimpleContainerData(3), null, buf.readUtf(96));
        // The client menu starts with every slot inactive until the screen opens the drawer; the
        // server menu keeps the default of open.
        this.drawerOpen = false;
    }

    private static Container readBays(RegistryFriendlyByteBuf buf) {
        // The position is consumed only to advance the buffer to the bay count that follows it.
        buf.readBlockPos(); // the position is not needed on the client
        return new SimpleContainer(buf.readVarInt());
    }

    /**
     * The opening packet (server→client): the position, the bay and socket counts the client containers mirror, then the source line.
     */
    public static void writeOpening(RegistryFriendlyByteBuf buf, BlockPos cage, ComputerHost host, String source) {
        buf.writeBlockPos(cage);
        buf.writeVarInt(host.driveBays().getContainerSize());
        buf.writeVarInt(host.partSlots().getContainerSize());
        // The 96-character cap must match the readUtf limit on the client, or a longer line fails
        // to decode there.
        buf.writeUtf(source, 96);
    }

    /**
     * Server side: the bays, sockets and data come from the host.
     */
    public TerminalMenu(MenuType<?> type, int id, Inventory inv, ComputerHost host, String source) {
        this(type, id, inv, host.driveBays(), host.partSlots(), host.screenData(), host, source);
    }

    /**
     * Server side without part sockets.
     */
    public TerminalMenu(MenuType<?> type, int id, Inventory inv, Container bays, ContainerData data, ComputerHost host, String source) {
        // An empty container gives a socket count of zero, so no part slots are added and
        // quick-move treats every non-bay item as unplaceable.
        this(type, id, inv, bays, new SimpleContainer(0), data, host, source);
    }

    public TerminalMenu(MenuType<?> type, int id, Inventory inv, Container bays, Container parts, ContainerData data, ComputerHost host, String source) {
        super(type, id);
        this.host = host;
        this.data = data;
        this.bays = bays.getContainerSize();
        this.parts = parts.getContainerSize();
        this.source = source;

        // Exactly three values are required: switch on, supplied and online, read by index in
        // switchOn, supplied and online.
        checkContainerDataCount(data, 3);

        // Drive bays: storage media and microcontrollers, one apiece.
        for (int i = 0; i < this.bays; i++) {
            // BAY_X has two entries, so a host with more than two bays would index past it and
            // throw here.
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
        // The part row (bays+0..bays+5): four computer parts, then the research sample and the booster.
        final int COMPUTER = 4;
        // Sockets beyond the six known x positions are left without a slot, so slot indices stay
        // bays + socket only while parts is at most six.
        for (int i = 0; i < this.parts && i < PART_X.length; i++) {
            final int slot = i;
            addSlot(new Slot(parts, i, PART_X[i], PART_Y) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Sockets 0 to 3 accept nothing while the switch is on; the research sample
                    // and booster sockets ignore the switch.
                    return (slot >= COMPUTER || !switchOn()) && fits(slot, stack);
                }

                @Override
                public boolean mayPickup(Player player) {
                    // Computer parts leave only with the switch off.
                    return slot >= COMPUTER || !switchOn();
                }

                @Override
                public int getMaxStackSize() {
                    // Index 5, the booster socket, is the only part socket that stacks; every
                    // other bay and socket holds one item.
                    return slot == COMPUTER + 1 ? 64 : 1; // the booster socket stacks
                }

                @Override
                public boolean isActive() {
                    return drawerOpen;
                }
            });
        }

        // The player's inventory and hotbar.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Container index 9 onward is the main inventory; indices 0 to 8 are the hotbar,
                // added below and drawn 4 pixels lower.
                addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, INVENTORY_Y + row * 18) {
                    @Override
                    public boolean isActive() {
                        return drawerOpen;
                    }
                });
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inv, col, 8 + col * 18, INVENTORY_Y + 3 * 18 + 4) {
                @Override
                public boolean isActive() {
                    return drawerOpen;
                }
            });
        }

        // Registered last so the three switch and status values follow the slots in sync order.
        addDataSlots(data);
    }

    /**
     * This menu's host, or null on the client.
     */
    public ComputerHost host() {
        return host;
    }

    /**
     * Whether this menu's host is {@code target} or forwards to it.
     */
    public boolean owns(ComputerHost target) {
        // A forwarding host counts as owning its target, so a menu opened through one host is
        // matched when the target changes.
        return host != null && (host == target || host.target() == target);
    }

    public int bayCount() {
        return bays;
    }

    public int socketCount() {
        return parts;
    }

    /**
     * What fits which socket: CPU, RAM, RAM, NIC in the first four, a research sample in the next, a booster after it.
     */
    public static boolean fits(int slot, ItemStack stack) {
        if (slot == COMPUTER_SOCKETS) {
            return ResearchLabBlockEntity.isSample(stack);
        }
        if (slot == COMPUTER_SOCKETS + 1) {
            return ResearchLabBlockEntity.boost(stack) > 0;
        }
        // Any slot other than 0 to 2 and the two research sockets is checked as a NIC, so slot 3
        // takes a NIC.
        return PartItem.is(stack, slot == 0 ? PartItem.Kind.CPU : slot == 1 || slot == 2 ? PartItem.Kind.RAM : PartItem.Kind.NIC);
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

    /// Whether the drawer is open.
    public boolean drawerOpen() {
        return drawerOpen;
    }

    public void setDrawerOpen(boolean open) {
        this.drawerOpen = open;
    }

    /**
     * Client-side state holder: created once on first use and shared by everything rendering this menu.
     */
    @SuppressWarnings("unchecked")
    public <T> T clientModel(Supplier<T> create) {
        if (clientModel == null) {
            // Created once; a later call with a different supplier still gets the first object,
            // and the unchecked cast fails at the caller if the types differ.
            clientModel = create.get();
        }
        return (T) clientModel;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only a valid menu with a host answers buttons.
        if (!stillValid(player) || host == null) {
            return false;
        }
        if (id == TOGGLE_POWER) {
            // Power toggling is handled here and sent at once; every other id, including the
            // source buttons, goes to the host.
            host.toggleMasterPower();
            broadcastChanges();
            return true;
        }
        return host.button(player, id);
    }

    @Override
    public boolean stillValid(Player player) {
        // Client menus have no host and so are never valid, which also keeps clickMenuButton from
        // acting on the client.
        return host != null && host.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Slot order is bays, then part sockets, then the 36 player slots, so indices below fixed
        // belong to the host.
        final int fixed = bays + parts;

        if (index < fixed) {
            // Out of the bays and sockets into the player's inventory; computer parts stay while the switch is on.
            if (index >= bays && index < bays + COMPUTER_SOCKETS && switchOn()) {
                return ItemStack.EMPTY;
            }
            // Reverse fill puts the item into the hotbar first.
            if (!moveItemStackTo(stack, fixed, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (StorageMediaItem.isMedia(stack) || MicrocontrollerItem.is(stack)) {
            // Disks and microcontrollers shift-click into the bays.
            if (!moveItemStackTo(stack, 0, bays, false)) {
                return ItemStack.EMPTY;
            }
        } else {
            // Parts shift-click into the first empty socket that takes them.
            boolean moved = false;
            // Each socket is tried separately so mayPlace gates the switch and the part kind; a
            // plain range move would skip those checks.
            for (int p = 0; p < parts && !moved; p++) {
                Slot target = slots.get(bays + p);
                if (!target.hasItem() && target.mayPlace(stack)) {
                    moved = moveItemStackTo(stack, bays + p, bays + p + 1, false);
                }
            }
            if (!moved) {
                return ItemStack.EMPTY;
            }
        }

        if (stack.isEmpty()) {
            // Setting empty through setByPlayer lets the container react to the item's removal.
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return original;
    }
}
