/*
 * Carries the lift head's live readings to the client screen as synced integer data slots, with no
 * item slots of its own. The server builds it around the head's data and level access. The client
 * builds it from the opening buffer with blank data that syncing then fills. Accessors turn raw
 * slot values into enums, a car kind or setup flags, and clamp or test values that fall out of
 * range.
 */
package com.melnevex.tech.travel.lift;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/**
 * Server-authoritative lift screen. All live values travel through ContainerData slots.
 */
public final class LiftMenu extends AbstractContainerMenu
{

    /**
     * Indices into the data; the eight landing slots from LANDING_0 end at 32, so DATA_COUNT is
     * 33.
     */
    public static final int STATUS = 0, HANDS = 1, DRIVE = 2, CAR = 3, CAR_Y10 = 4;
    public static final int TOP10 = 5, BOTTOM10 = 6, SPEED_CM = 7, IMBALANCE = 8;
    public static final int CAR_KG = 9, COUNTER_KG = 10, UP_CM = 11, DOWN_CM = 12;
    public static final int DECIWATTS = 13, STORED = 14, CAPACITY = 15, SUPPLY_DW = 16;
    public static final int SETUP = 17, BLOCK_ROW = 18, BLOCKER = 19, RIDERS = 20;
    public static final int TARGET10 = 21, ROPE_END = 22, LANDINGS = 23;
    public static final int RAISED_J = 24;
    /** First of eight consecutive landing slots. */
    public static final int LANDING_0 = 25;
    public static final int DATA_COUNT = 33;

    private final ContainerData data;
    private final ContainerLevelAccess access;
    private final boolean pulley;

    public LiftMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf)
    {
        // Client side: every slot reads 0 until the server syncs it, and the NULL access makes
        // stillValid fall back to true.
        this(id, new SimpleContainerData(DATA_COUNT), ContainerLevelAccess.NULL, readPulley(buf));
    }

    private static boolean readPulley(RegistryFriendlyByteBuf buf)
    {
        // The position is read and dropped so that the boolean after it lines up with write, which
        // puts the position first.
        buf.readBlockPos();
        return buf.readBoolean();
    }

    public LiftMenu(int id, ContainerData data, ContainerLevelAccess access, boolean pulley)
    {
        super(LiftContent.LIFT_MENU.get(), id);
        // Fails if the supplied data holds fewer than 33 slots, so every index constant can be
        // read.
        checkContainerDataCount(data, DATA_COUNT);
        this.data = data;
        this.access = access;
        this.pulley = pulley;
        addDataSlots(data);
    }

    /** Opening data for the client; read back by {@link #readPulley}. */
    public static void write(RegistryFriendlyByteBuf buf, LiftHeadBlockEntity head)
    {
        buf.writeBlockPos(head.getBlockPos());
        // The flag sent is the head's hands() value, which the client keeps as pulley.
        buf.writeBoolean(head.hands());
    }

    public boolean pulley()
    {
        return pulley;
    }

    public int get(int slot)
    {
        return data.get(slot);
    }

    public LiftHeadBlockEntity.Status status()
    {
        var values = LiftHeadBlockEntity.Status.values();
        // Clamping maps an out-of-range value onto the first or last constant instead of throwing;
        // unsynced data reads as 0, the first status.
        return values[Math.clamp(data.get(STATUS), 0, values.length - 1)];
    }

    public LiftHeadBlockEntity.DriveKind drive()
    {
        var values = LiftHeadBlockEntity.DriveKind.values();
        return values[Math.clamp(data.get(DRIVE), 0, values.length - 1)];
    }

    public LiftKind car()
    {
        // The slot stores the kind offset by one, so 0 means no car: a value of 3 gives
        // LiftKind.of(2).
        return data.get(CAR) <= 0 ? null : LiftKind.of(data.get(CAR) - 1);
    }

    public boolean setup(int step)
    {
        // SETUP is a bit mask with one bit per step: step 2 tests the bit worth 4.
        return (data.get(SETUP) & (1 << step)) != 0;
    }

    @Override
    public boolean stillValid(Player player)
    {
        // On the server the menu stays open only while the head block entity remains and the
        // player is within 8 blocks (64 is 8 squared).
        return access.evaluate((level, pos) -> level.getBlockEntity(pos) instanceof LiftHeadBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64, true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index)
    {
        // With no item slots, shift-clicking never moves anything.
        return ItemStack.EMPTY;
    }
}
