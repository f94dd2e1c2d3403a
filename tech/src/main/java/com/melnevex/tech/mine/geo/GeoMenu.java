package com.melnevex.tech.mine.geo;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.mine.MineContent;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jspecify.annotations.Nullable;

/**
 * The Geothermal exchanger's menu: no item slots, only the synced readings
 * its screen shows. Temperatures are sent as tenths of a degree, with
 * {@link #NO_READING} where there is none.
 */
public final class GeoMenu extends AbstractContainerMenu {

    public static final int STATUS = 0;
    public static final int PROBES = 1;
    public static final int EXTRA = 2;
    /** Rock temperature at the top of the string, °C×10; {@link #NO_READING} when unknown. */
    public static final int ROCK_TOP_DC = 3;
    public static final int ROCK_BOTTOM_DC = 4;
    /** Sink temperature, °C×10; {@link #NO_READING} when unknown. */
    public static final int SINK_DC = 5;
    /** Hot-side temperature, °C×10. */
    public static final int HOT_DC = 6;
    /** Rock contact, in tenths of a percent. */
    public static final int CONTACT = 7;
    /** Share of the rock's heat this string keeps, in tenths of a percent. */
    public static final int SHARE = 8;
    public static final int HEAT_W = 9;
    public static final int HEAT_DRAWN_W = 10;
    /** Cycle efficiency, in hundredths of a percent. */
    public static final int EFFICIENCY = 11;
    /** Steam rate in tenths of an mB per second. */
    public static final int RATE_DMB = 12;
    public static final int MADE = 13;
    public static final int WATER = 14;
    public static final int STEAM = 15;
    /** Reservoir drawdown in hundredths of a kelvin. */
    public static final int DRAWDOWN_CK = 16;
    /** Step bits, for the blueprint's checklist. */
    public static final int SETUP = 17;
    public static final int REBUILD_LEFT = 18;

    public static final int DATA_COUNT = 19;
    /** Setup checklist length. */
    public static final int STEPS = 3;

    /** Marks a temperature slot that has no reading. */
    public static final int NO_READING = Short.MIN_VALUE;

    private final GeoTier tier;
    private final ContainerData data;
    private final ContainerLevelAccess access;

    /**
     * This is the client-side constructor. The position is read and thrown away so the buffer
     * stays in step, and the client works from a fresh data array with no level access.
     */
    public GeoMenu(int containerId, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(containerId, readTier(buf), new SimpleContainerData(DATA_COUNT), BlockPos.ZERO, null);
    }

    private static Tier readTier(RegistryFriendlyByteBuf buf) {
        buf.readBlockPos();
        return Tier.clamp(buf.readVarInt());
    }

    public GeoMenu(int containerId, Tier tier, ContainerData data, BlockPos pos, @Nullable Level level) {
        super(MineContent.EXCHANGER_MENU.get(), containerId);
        this.tier = GeoTier.of(tier);
        this.data = data;
        this.access = level == null ? ContainerLevelAccess.NULL
            : ContainerLevelAccess.create(level, pos);
        // This throws if the data has fewer than DATA_COUNT slots, so the index constants must
        // stay below DATA_COUNT.
        checkContainerDataCount(data, DATA_COUNT);
        addDataSlots(data);
    }

    /** The machine's own tier — the rated probe count. */
    public GeoTier tier() { return tier; }

    public int get(int index) { return data.get(index); }

    public GeothermalExchangerBlockEntity.Status status() {
        GeothermalExchangerBlockEntity.Status[] all = GeothermalExchangerBlockEntity.Status.values();
        // The index is clamped so a stale or out-of-range ordinal can never throw here.
        return all[Math.clamp(get(STATUS), 0, all.length - 1)];
    }

    /** A slot's temperature as °C. NaN when unknown. */
    public double celsius(int slot) {
        int v = get(slot);
        return v == NO_READING ? Double.NaN : v / 10.0;
    }

    /** Steam rate, in mB per second. */
    public double rateMbS() { return get(RATE_DMB) / 10.0; }

    @Override
    public boolean stillValid(Player player) {
        // On the client the access is NULL, so this always returns true there. On the server the
        // menu stays open only while it is bound to this block entity's own data and the player is
        // within 8 blocks.
        return access.evaluate((level, pos) -> {
            BlockEntity be = level.getBlockEntity(pos);
            return be instanceof GeothermalExchangerBlockEntity ge
                && ge.data == data
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
        }, true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY; // no item slots, nothing to shift
    }
}
