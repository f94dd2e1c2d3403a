/*
 * Mirrors a balance head block's state into a screen through 31 synced integer data slots and has
 * no item slots. On the server the block entity passes in its live ContainerData; on the client
 * the buffer constructor reads the tier and fills an empty SimpleContainerData from sync packets.
 * Helpers decode the raw slots into energies, a status enum and setup flags, and stillValid keeps
 * the screen tied to a matching head nearby.
 */
package com.melnevex.tech.travel.waterlift;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/** GUI↔server sync for the head block screen. No item slots; the screen
 *  reads the synced values by constant. */
public final class BalanceMenu extends AbstractContainerMenu {
    /**
     * Slot indices shared by both sides. DATA_COUNT must stay one above the highest index, or the
     * size check rejects the data.
     */
    public static final int STATUS = 0, TIER = 1, HAS_A = 2, HAS_B = 3;
    public static final int OFFSET10 = 4, RUN10 = 5, SPEED_CM = 6, FALLING_A = 7;
    public static final int WATER_A = 8, WATER_B = 9, SIDE_A = 10, SIDE_B = 11;
    public static final int HEAD_MB = 12, HEAD_CAP = 13, NEED = 14, NATURAL = 15;
    public static final int LOW_Y = 16, LOW_KIND = 17, SOURCES = 18;
    public static final int TRIP_WATER_HJ = 19, TRIP_RAISED_HJ = 20;
    public static final int TRIP_FRICTION_HJ = 21, TRIP_BRAKE_HJ = 22;
    public static final int TOTAL_WATER_KJ = 23, TOTAL_RAISED_KJ = 24;
    public static final int TRIPS = 25, SETUP = 26, NEED_Y = 27;
    public static final int LEN_A10 = 28, LEN_B10 = 29, ENERGY_GAME_J = 30;
    public static final int DATA_COUNT = 31;

    private final ContainerData data;
    private final ContainerLevelAccess access;
    private final int tier;

    public BalanceMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Client side: the tier is the one varint the server writes into the open packet, and the
        // NULL access makes stillValid fall back to true.
        this(id, new SimpleContainerData(DATA_COUNT),
                ContainerLevelAccess.NULL, buf.readVarInt());
    }

    public BalanceMenu(int id, ContainerData data, ContainerLevelAccess access,
                       int tier) {
        super(BalanceContent.MENU.get(), id);
        // Rejects data with fewer slots than DATA_COUNT before addDataSlots registers them for
        // sync.
        checkContainerDataCount(data, DATA_COUNT);
        this.data = data;
        this.access = access;
        this.tier = tier;
        addDataSlots(data);
    }

    public int get(int which) { return data.get(which); }
    /** Synced trip energies are in hectojoules unless the game-joule flag is set. */
    public double tripJ(int which) {
        // When the flag is 0, a synced 37 reads as 3700 J; when the flag is set, it reads as 37 J.
        return get(which) * (get(ENERGY_GAME_J) == 0 ? 100.0 : 1.0);
    }
    /** Synced totals are in kilojoules unless the game-joule flag is set. */
    public double totalJ(int which) {
        // When the flag is 0, a synced 37 reads as 37000 J.
        return get(which) * (get(ENERGY_GAME_J) == 0 ? 1000.0 : 1.0);
    }
    public int tier() { return tier; }
    public BalanceHeadBlockEntity.Status status() {
        var values = BalanceHeadBlockEntity.Status.values();
        // Clamping keeps an out-of-range synced value from throwing, so it maps to the first or
        // last status instead.
        return values[Math.clamp(data.get(STATUS), 0, values.length - 1)];
    }
    /**
     * Tests one bit of the packed SETUP slot; for example, bit 2 checks the mask 4.
     */
    public boolean setup(int bit) { return (data.get(SETUP) & (1 << bit)) != 0; }

    @Override
    public boolean stillValid(Player player) {
        return access.evaluate((level, pos) -> {
            // The screen stays open only while the block is still a head of the same tier and the
            // player's squared distance to its centre is at most 64, which is 8 blocks.
            return level.getBlockEntity(pos) instanceof BalanceHeadBlockEntity head
                    && head.tier().tier().number() == tier
                    && player.distanceToSqr(
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
        }, true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // With no slots there is nothing to shift-move, so every index returns an empty stack.
        return ItemStack.EMPTY;
    }
}
