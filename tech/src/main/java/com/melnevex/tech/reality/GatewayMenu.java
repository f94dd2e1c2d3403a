/*
 * Exposes a gateway block's state to a screen through nine synced integers, with no item slots. On
 * the client, position and world name come from the network buffer and the integers start empty
 * until server updates fill them. The server passes live data and a level, which enables the
 * validity check.
 */
package com.melnevex.tech.reality;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class GatewayMenu extends AbstractContainerMenu {
    /**
     * Indices into the synced data; raising the count requires raising DATA_COUNT.
     */
    public static final int STATUS = 0, STORED_J = 1, CAPACITY_J = 2, SUPPLIED = 3,
            FRAME = 4, OPEN = 5, DECIWATTS = 6, AIMED = 7, SETUP = 8, DATA_COUNT = 9;

    private final ContainerData data;
    private final ContainerLevelAccess access;
    private final String world;

    public GatewayMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The position is read before the world string, so the server must write them in that
        // order.
        this(id, new SimpleContainerData(DATA_COUNT), buf.readBlockPos(), buf.readUtf(), null);
    }

    public GatewayMenu(int id, ContainerData data, BlockPos pos, String world, Level level) {
        super(RealityContent.GATEWAY_MENU.get(), id);
        this.data = data;
        this.world = world;
        this.access = level == null ? ContainerLevelAccess.NULL : ContainerLevelAccess.create(level, pos);
        addDataSlots(data);
    }

    public int get(int index) {
        return data.get(index);
    }

    public String world() {
        return world;
    }

    public GatewayBlockEntity.Status status() {
        GatewayBlockEntity.Status[] values = GatewayBlockEntity.Status.values();
        // Out-of-range values clamp, so a negative status maps to the first constant.
        return values[Math.clamp(get(STATUS), 0, values.length - 1)];
    }

    @Override
    public boolean stillValid(Player player) {
        // Without a level the default true applies; otherwise the block entity must remain and the
        // player be within 8 blocks of its centre.
        return access.evaluate((level, pos) ->
                level.getBlockEntity(pos) instanceof GatewayBlockEntity
                        && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64,
                true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }
}
