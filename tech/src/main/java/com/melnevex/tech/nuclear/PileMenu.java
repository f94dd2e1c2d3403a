package com.melnevex.tech.nuclear;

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

/**
 * Synced-data menu for the pile controller GUI. It has no item slots; the
 * {@link ContainerData} is the substance.
 *
 * <p>Log-scaled watts go over the wire as {@code round(log10(W) * 1000)} in a
 * signed 16-bit slot; {@code LOG_ZERO} means 0 (or below the 1 mW floor).</p>
 *
 * <p>Steam rate rides one slot as a signed discriminated value: non-negative
 * is mB/s, and a negative int {@code n} decodes to {@code -100 * n}
 * mB/s for rates above 32767 mB/s.</p>
 */
public final class PileMenu extends AbstractContainerMenu {
    // -- slot indices --------------------------------------------------------
    public static final int STATE = 0;       // ordinal into ReactorModel.State
    public static final int PROBLEM = 1;     // ordinal into PileStructure.Problem
    public static final int K_PCM = 2;       // (k - 1) in 1e-5 steps
    public static final int HEAT_LOG = 3;
    public static final int FISSION_LOG = 4;
    public static final int CORE_DC = 5;
    public static final int RODS = 6;
    public static final int ROD_TARGET = 7;
    public static final int BURNUP = 8;
    public static final int TRIP = 9;
    public static final int ALARM = 10;
    public static final int OUT_LOG = 11;
    public static final int LOSS_LOG = 12;
    public static final int SIZE_X = 13;
    public static final int SIZE_Y = 14;
    public static final int SIZE_Z = 15;
    public static final int CHANNELS = 16;
    public static final int FUELLED = 17;
    public static final int SPENT = 18;
    public static final int BOILERS = 19;
    public static final int B_FUEL = 20;
    public static final int B_LEAK = 21;
    public static final int B_BURNUP = 22;
    public static final int B_SPENT = 23;
    public static final int B_RODS = 24;
    public static final int B_TEMP = 25;
    public static final int RATED_LOG = 26;
    public static final int PROTECTION = 27;
    public static final int DOUBLING_DS = 28;
    public static final int STORED_J = 29;
    public static final int CAPACITY_J = 30;
    public static final int SUPPLIED = 31;
    public static final int STEAM_MBS = 32; // mB/s, or -100 * n above 32767 mB/s (see class docs)
    public static final int SETUP = 33;
    public static final int RESETTABLE = 34;
    public static final int SHUTDOWN_PCM = 35;
    public static final int DECAY_LOG = 36;
    public static final int MISSING = 37;
    public static final int DATA_COUNT = 38;

    public static final int STEPS = 5;

    /** log10 encoding of zero, clear of real values down to the 1 mW floor. */
    public static final int LOG_ZERO = -4000;

    private final ContainerData data;
    private final ContainerLevelAccess access;

    /** Client side: built from the opener's block pos. */
    public PileMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The client gets fresh local storage that is filled from the server's data slots; with a
        // null level, access becomes NULL.
        this(id, new SimpleContainerData(DATA_COUNT), buf.readBlockPos(), null);
    }

    /** Server side: backed by the controller's data. */
    public PileMenu(int id, ContainerData data, BlockPos pos, Level level) {
        super(NuclearContent.PILE_MENU.get(), id);
        this.data = data;
        this.access = level == null ? ContainerLevelAccess.NULL : ContainerLevelAccess.create(level, pos);
        addDataSlots(data);
    }

    /** Any synced slot. */
    public int get(int index) {
        return data.get(index);
    }

    /** Encode watts for the wire. */
    public static int log(double watts) {
        // Written as a negated greater-than so that NaN, zero, negatives and anything at or below
        // the 1 mW floor all map to LOG_ZERO.
        if (!(watts > 1e-3)) return LOG_ZERO;
        // Real values are clamped above LOG_ZERO so they can never read as zero, and at
        // Short.MAX_VALUE so they fit the 16-bit slot; 1 kW encodes as 3000 and 1 MW as 6000.
        return Math.clamp(Math.round(Math.log10(watts) * 1000), LOG_ZERO + 1, Short.MAX_VALUE);
    }

    /** Inverse of {@link #log}; {@code LOG_ZERO} decodes to 0. */
    public static double unlog(int log) {
        // Anything at or below LOG_ZERO decodes to exactly 0 rather than 1e-4 W; 3000 decodes back
        // to 1000 W.
        return log <= LOG_ZERO ? 0 : Math.pow(10, log / 1000.0);
    }

    /** Encode a steam rate. mB/s up to {@link Short#MAX_VALUE}; beyond, 100s. */
    public static int steamRate(double mbPerS) {
        // NaN, zero and negative rates all encode as 0.
        if (!(mbPerS > 0.0)) return 0;
        long mb = Math.round(mbPerS);
        // Up to 32767 mB/s the slot carries the plain rounded rate.
        if (mb <= Short.MAX_VALUE) return (int) mb;
        // Above that the rate is stored negated in hundreds and capped at 32767, so 50000 mB/s
        // becomes -500 and the ceiling is about 3.28 million mB/s.
        return -(int) Math.min(Short.MAX_VALUE, Math.round(mbPerS / 100.0));
    }

    /** Decode a {@link #STEAM_MBS} slot. */
    public double steamMbPerS() {
        int v = get(STEAM_MBS);
        // Reverses steamRate: -500 becomes 50000 mB/s, and non-negative values pass through
        // unchanged.
        return v >= 0 ? v : -100.0 * v;
    }

    /** Multiplication factor, decoded from {@link #K_PCM}. */
    public double k() {
        // K_PCM 250 gives k = 1.0025 and -300 gives k = 0.997.
        return 1.0 + get(K_PCM) / 100_000.0;
    }

    /** The log slot {@code field} as plain watts. */
    public double watts(int field) {
        return unlog(get(field));
    }

    public ReactorModel.State state() {
        // The ordinal is clamped so an out-of-range synced value picks the nearest constant
        // instead of throwing.
        return ReactorModel.State.values()[Math.clamp(get(STATE), 0, ReactorModel.State.values().length - 1)];
    }

    public ReactorModel.Trip trip(int field) {
        // Clamped like state(); field names which slot holds the Trip ordinal.
        return ReactorModel.Trip.values()[Math.clamp(get(field), 0, ReactorModel.Trip.values().length - 1)];
    }

    public PileStructure.Problem problem() {
        return PileStructure.Problem.values()[Math.clamp(get(PROBLEM), 0, PileStructure.Problem.values().length - 1)];
    }

    @Override
    public boolean stillValid(Player player) {
        // The GUI closes once the controller block entity is gone or the player is more than 8
        // blocks (64 squared) from the block centre; with NULL access, as on the client, this is
        // always true.
        return access.evaluate((level, pos) -> level.getBlockEntity(pos) instanceof PileControllerBlockEntity
                && player.distanceToSqr(
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // There are no item slots, so shift-clicking never moves anything.
        return ItemStack.EMPTY;
    }
}
