/*
 * Reads a caster's surroundings once into a flat record: the environment reading at eye level,
 * rain above the feet, and a scan of the cube within REACH of the feet for the hottest heat
 * source, the coldest sink and the nearest water. heatOf and coldOf turn block states into
 * temperatures, returning infinities for blocks that are neither, so the scan's comparisons need
 * no special cases. The record also crosses the network through STREAM_CODEC.
 */
package com.melnevex.magic.cast;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.Physics;
import com.melnevex.core.environment.Reading;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.practice.PracticeBlock;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The place a spell is cast in, read once: the air or water about the
 * caster, the nearest heat source, cold sink and water, and the weather.
 * The effects quote their work on it.
 *
 * @param salt       whether the water about is sea water
 * @param heatC      the hottest source within reach, or the air when none is hotter
 * @param heatDist   blocks to that source, -1 when there is none
 * @param coldC      the coldest sink within reach, or the air when none is colder
 * @param coldDist   blocks to that sink, -1 when there is none
 * @param waterDist  blocks to the nearest water, 0 in rain, -1 when there is none
 * @param waterBelow metres from the caster's feet down to that water's surface
 */
public record Place(boolean underwater, double depthM, double pressureAtm, double temperatureC, double altitudeM,
        double o2Atm, double boilingC, double airDensity, boolean rain, boolean salt,
        double heatC, int heatDist, double coldC, int coldDist, int waterDist, int waterBelow) {

    /** How far the reading looks for sources, blocks. */
    public static final int REACH = 8;

    /** Still air at sea level, 15 °C, with nothing about: what a preview assumes with no place read. */
    public static final Place STANDARD = new Place(false, 0, 1.0, 15, 0, Physics.O2_FRACTION, 100,
            1.225, false, false, 15, -1, 15, -1, -1, 0);

    /**
     * Writer and reader go field by field in declaration order and must match exactly, so adding
     * or reordering a field means changing both lambdas.
     */
    public static final StreamCodec<ByteBuf, Place> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBoolean(p.underwater);
                buf.writeDouble(p.depthM);
                buf.writeDouble(p.pressureAtm);
                buf.writeDouble(p.temperatureC);
                buf.writeDouble(p.altitudeM);
                buf.writeDouble(p.o2Atm);
                buf.writeDouble(p.boilingC);
                buf.writeDouble(p.airDensity);
                buf.writeBoolean(p.rain);
                buf.writeBoolean(p.salt);
                buf.writeDouble(p.heatC);
                buf.writeInt(p.heatDist);
                buf.writeDouble(p.coldC);
                buf.writeInt(p.coldDist);
                buf.writeInt(p.waterDist);
                buf.writeInt(p.waterBelow);
            },
            buf -> new Place(buf.readBoolean(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readBoolean(),
                    buf.readBoolean(), buf.readDouble(), buf.readInt(), buf.readDouble(), buf.readInt(), buf.readInt(), buf.readInt()));

    /**
     * True only when the scan found a block hotter than the air.
     */
    public boolean hasHeat() {
        return heatDist >= 0;
    }

    public boolean hasColdSink() {
        return coldDist >= 0;
    }

    public boolean hasWater() {
        return waterDist >= 0;
    }

    /** Read the place about {@code entity}. */
    public static Place of(Level level, Entity entity) {
        // The environment is read at the eye block, but rain and the scan are centred on the feet.
        BlockPos eye = BlockPos.containing(entity.getEyePosition());
        BlockPos feet = entity.blockPosition();
        Reading r = Environment.read(level, eye);
        double pressure = r.pressureAtm();
        double air = r.temperatureC();
        boolean rain = level.isRainingAt(feet.above());

        // Starting at the air temperature means a block counts only when it is hotter (or colder)
        // than the air; otherwise the distance stays -1.
        double heatC = air, coldC = air;
        int heatDist = -1, coldDist = -1, nearest = -1;
        int waterBelow = 0;
        // A cube 17 blocks on a side, 4913 positions, with air blocks skipped.
        for (BlockPos pos : BlockPos.betweenClosed(feet.offset(-REACH, -REACH, -REACH), feet.offset(REACH, REACH, REACH))) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            // Chebyshev distance: a block 3 east and 5 down is at distance 5.
            int dist = Math.max(Math.abs(pos.getX() - feet.getX()),
                    Math.max(Math.abs(pos.getY() - feet.getY()), Math.abs(pos.getZ() - feet.getZ())));
            double hot = heatOf(state);
            // A hotter block replaces the current source; an equally hot one above air temperature
            // wins only when closer, so of two fires at distances 6 and 3 the one at 3 is kept.
            if (hot > heatC || hot > air && hot == heatC && dist < heatDist) {
                heatC = hot;
                heatDist = dist;
            }
            double cold = coldOf(state);
            if (cold < coldC || cold < air && cold == coldC && dist < coldDist) {
                coldC = cold;
                coldDist = dist;
            }
            // The first water block found sets the distance and a strictly closer one replaces it,
            // so ties keep whichever the scan reached first.
            if (state.getFluidState().is(FluidTags.WATER) && (nearest < 0 || dist < nearest)) {
                nearest = dist;
                // Negative where the water's surface stands above the feet.
                waterBelow = feet.getY() - (pos.getY() + 1);
            }
        }
        // Rain is water at hand, and comes from above.
        int waterDist = rain ? 0 : nearest;
        // Rain overrides any scanned water: distance 0 and no depth below.
        if (rain) waterBelow = 0;
        // Oxygen is converted from kPa to atmospheres, and the boiling point follows the pressure
        // read.
        return new Place(r.underwater(), r.depthM(), pressure, air, r.altitudeM(),
                r.oxygenKpa() / Physics.ATM_KPA, Physics.boilingPointC(pressure), r.airDensityKgM3(), rain, r.salt(),
                heatC, heatDist, coldC, coldDist, waterDist, waterBelow);
    }

    /** How hot a block burns, °C; NaN-free, very cold for a block that is no source. */
    private static double heatOf(BlockState state) {
        // Checks run in order and the first match decides, so each state gets exactly one
        // temperature.
        if (state.getFluidState().is(FluidTags.LAVA)) return Physics.LAVA_C;
        if (state.is(BlockTags.FIRE)) return 800;
        if (state.is(BlockTags.CAMPFIRES) && state.getValue(CampfireBlock.LIT)) return 700;
        if (state.getBlock() instanceof AbstractFurnaceBlock && state.getValue(AbstractFurnaceBlock.LIT)) return 800;
        if (state.getBlock() instanceof PracticeBlock practice && practice.school() == School.FIRE
                && state.getValue(PracticeBlock.LIT)) return 900;
        if (state.is(Blocks.MAGMA_BLOCK)) return 600;
        // Negative infinity never exceeds heatC, which starts at the air temperature, so blocks
        // that are not sources never record a distance.
        return Double.NEGATIVE_INFINITY;
    }

    /** How cold a block holds, °C; very hot for a block that is no sink. */
    private static double coldOf(BlockState state) {
        if (state.is(Blocks.BLUE_ICE)) return -20;
        if (state.is(Blocks.PACKED_ICE)) return -10;
        if (state.is(Blocks.ICE) || state.is(Blocks.FROSTED_ICE)) return -1;
        if (state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.POWDER_SNOW)) return -5;
        // Positive infinity is never below coldC, so blocks that are not sinks never record a
        // distance.
        return Double.POSITIVE_INFINITY;
    }
}
