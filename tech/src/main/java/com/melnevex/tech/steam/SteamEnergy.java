package com.melnevex.tech.steam;

import com.melnevex.tech.electricity.CoalGeneratorBlockEntity;

import net.minecraft.world.item.ItemStack;

/**
 * Shared constants and pure rules for steam production and conversion.
 */
public final class SteamEnergy {

    private SteamEnergy() {
    }

    /** Steam made per boiler tick, in mB. */
    public static final int BOILER_STEAM_PER_TICK = 30;
    public static final int BOILER_MAX_HEAT = 1000;
    public static final int BOILER_HEAT_UP = 12;
    public static final int BOILER_COOL_DOWN = 12;
    public static final int BOILER_BURN_PER_TICK = 1;
    public static final long COAL_HEAT_MJ = 120_000_000L;
    public static final int COAL_BURN_TICKS = 1_600;
    public static final long FIREBOX_MW = 1_500_000L;

    public static final int STEAM_MJ_PER_MB = 1_500;
    /** Steam in mB that one mB of water becomes. */
    public static final int STEAM_MB_PER_WATER_MB = 1_672;

    public static final int BOILER_HEAT_HELD_TICKS = 20;
    public static final int PUMP_MB_PER_TICK = 40;
    public static final int PIPE_MB_PER_TICK = 100;
    public static final int TURBINE_MJ_PER_MB = 400;
    public static final int TURBINE_STEAM_PER_TICK = 30;

    /** Burn time of a boiler fuel, the same as the coal generator's. */
    public static int boilerFuelTicks(ItemStack stack) {
        return CoalGeneratorBlockEntity.fuelTicks(stack);
    }

    /**
     * The outcome of one boiler tick.
     *
     * @param waterDrawn mB taken from the tank
     * @param steamMade  steam handed out this tick
     * @param drum       steam banked in the drum afterwards
     */
    public record Boil(int waterDrawn, int steamMade, int drum) {
    }

    /**
     * One tick of a boiler with a steam drum.
     *
     * <p>Steam already in the drum is used first; water is drawn only to
     * cover the shortfall, rounded up to whole mB and limited to what the
     * tank holds. Steam is made <em>up to</em> the request and never more;
     * any surplus stays in the drum.
     */
    public static Boil boil(int want, int water, int drum) {
        // Negative inputs are clamped to 0, so a negative request draws nothing and makes nothing.
        want = Math.max(0, want);
        water = Math.max(0, water);
        drum = Math.max(0, drum);
        int shortBy = want - drum;
        // Water is rounded up: wanting 30 mB with an empty drum draws ceil(30 / 1672) = 1 mB of
        // water.
        int draw = shortBy <= 0 ? 0 : (int) Math.min(water, Math.ceilDiv((long) shortBy, STEAM_MB_PER_WATER_MB));
        // Computed as long so a large draw times 1672 cannot overflow int.
        long have = drum + draw * (long) STEAM_MB_PER_WATER_MB;
        int made = (int) Math.min(want, have);
        // Whatever is left over goes back into the drum; in the example above the drum ends with
        // 1672 - 30 = 1642 mB.
        return new Boil(draw, made, (int) (have - made));
    }
}
