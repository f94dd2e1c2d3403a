package com.melnevex.tech.travel.lift;

import com.melnevex.tech.machine.base.MachineData;

import java.util.function.Predicate;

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
 * The menu behind the counterweight and the skip car: a grid of slots for the
 * goods and a slab of numbers for the panels to show.
 */
public final class LiftStoreMenu extends AbstractContainerMenu {
    public static final int WIDTH = 212;
    public static final int HEIGHT = 206;
    public static final int INVENTORY_X = 26;
    public static final int INVENTORY_Y = 124;

    /**
     * The data slab, in the order the panels read it.
     */
    public static final int OWN_KG = 0;
    public static final int LINKED = 1;
    public static final int IMBALANCE = 2;
    public static final int CAR_KG = 3;
    public static final int COUNTER_KG = 4;
    public static final int UP_CM = 5;
    public static final int DOWN_CM = 6;
    public static final int HANDS = 7;
    public static final int DRIVE = 8;
    public static final int CAR = 9;

    public static final int DATA_COUNT = 10;

    public enum Kind {
        /** Nine slots, three wide. */
        COUNTERWEIGHT(9, 3, 14, 44),
        /** The skip's cargo, in rows of nine. */
        SKIP(LiftKind.SKIP.slots, 9, 26, 42);

        public final int slots;
        public final int columns;
        public final int x;
        public final int y;

        Kind(int slots, int columns, int x, int y) {
            this.slots = slots;
            this.columns = columns;
            this.x = x;
            this.y = y;
        }
    }

    private final Kind kind;
    private final Container container;
    private final ContainerData data;
    private final Predicate<Player> valid;

    /** Client side: the server sends the kind, which sizes the slots. */
    public LiftStoreMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        // The kind must be read before anything else in the buffer, since it fixes how many cargo
        // slots exist; the client gets its own blank container and data slab, and the server keeps
        // both filled.
        this(id, inventory, buffer.readEnum(Kind.class), null, new SimpleContainerData(DATA_COUNT), player -> true);
    }

    private LiftStoreMenu(int id, Inventory inventory, Kind kind, Container container, ContainerData data,
                          Predicate<Player> valid) {
        super(LiftContent.STORE_MENU.get(), id);
        this.kind = kind;
        this.container = container != null ? container : new SimpleContainer(kind.slots);
        this.data = data;
        this.valid = valid;
        // This fails fast when the data slab has fewer than DATA_COUNT entries, so the panels can
        // never read past its end.
        checkContainerDataCount(data, DATA_COUNT);
        // Cargo slots come first, at indices 0 to kind.slots - 1, and quickMoveStack depends on
        // that order. For example, with three columns, slot 4 sits at column 1, row 1, so it is 18
        // pixels right of and 18 pixels below the first slot.
        for (int i = 0; i < kind.slots; i++) {
            addSlot(new Slot(this.container, i,
                    kind.x + i % kind.columns * 18, kind.y + i / kind.columns * 18));
        }
        addStandardInventorySlots(inventory, INVENTORY_X, INVENTORY_Y);
        addDataSlots(data);
    }

    public static LiftStoreMenu counterweight(int id, Inventory inventory, CounterweightBlockEntity box) {
        BlockPos pos = box.getBlockPos();
        return new LiftStoreMenu(id, inventory, Kind.COUNTERWEIGHT, box.items(), box.data,
                player -> !box.isRemoved() && player.distanceToSqr(
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0);
    }

    /**
     * A menu over the given container and data that is always valid.
     */
    public static LiftStoreMenu sample(int id, Inventory inventory, Kind kind, Container container,
                                       ContainerData data) {
        return new LiftStoreMenu(id, inventory, kind, container, data, player -> true);
    }

    /**
     * The skip car's: its cargo, its own mass, and the numbers of the head it
     * hangs from, or zeros while it has none.
     */
    public static LiftStoreMenu skip(int id, Inventory inventory, LiftCar car) {
        // Entries are added in slab order: OWN_KG, LINKED, then IMBALANCE through DRIVE, then CAR.
        // Moving a line shifts every panel reading after it.
        MachineData data = new MachineData()
                .clamped(() -> Math.round(LiftMass.of(car.cargo())))
                .flag(() -> head(car) != null)
                // IMBALANCE, CAR_KG, COUNTER_KG, UP_CM, DOWN_CM, HANDS, DRIVE from the head's data
                .add(() -> fromHead(car, 8))
                .add(() -> fromHead(car, 9))
                .add(() -> fromHead(car, 10))
                .add(() -> fromHead(car, 11))
                .add(() -> fromHead(car, 12))
                .add(() -> fromHead(car, 1))
                .add(() -> fromHead(car, 2))
                .add(() -> LiftKind.SKIP.ordinal() + 1);
        return new LiftStoreMenu(id, inventory, Kind.SKIP, car.cargo(), data,
                player -> car.isAlive() && player.distanceToSqr(car) <= 64.0);
    }

    /** The head that owns a car, if it has one. */
    private static com.melnevex.tech.travel.lift.LiftHeadBlockEntity head(LiftCar car) {
        // Any other block entity, or none, at the car's head position counts as no head, so a
        // missing head reads as zeros rather than failing.
        return car.level().getBlockEntity(car.head())
                instanceof com.melnevex.tech.travel.lift.LiftHeadBlockEntity head ? head : null;
    }

    /** A head number, or zero while there is no head to ask. */
    private static int fromHead(LiftCar car, int index) {
        com.melnevex.tech.travel.lift.LiftHeadBlockEntity head = head(car);
        return head == null ? 0 : head.data.get(index);
    }

    public Kind kind() {
        return kind;
    }

    public int get(int index) {
        return data.get(index);
    }

    @Override
    public boolean stillValid(Player player) {
        return valid.test(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // An out-of-range index moves nothing.
        if (index < 0 || index >= this.slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        int mine = kind.slots;
        // A stack in a cargo slot goes to the player's inventory, filling from the end. A stack
        // from the inventory goes into the cargo slots, filling from the start.
        if (index < mine ? !moveItemStackTo(stack, mine, this.slots.size(), true)
                : !moveItemStackTo(stack, 0, mine, false)) {
            // An empty result tells the caller that nothing moved, which ends the shift-click
            // loop.
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }
}
