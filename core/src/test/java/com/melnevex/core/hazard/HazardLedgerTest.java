/*
 * Exercises the hazard ledger. Breaks recorded under an event id build a summary with a tick
 * range, a count and a bounding box. Region queries match only events with an actual break inside
 * the region. trim drops events whose latest break is older than the keep window, and the codec
 * round trip must keep position, previous state, tick and cause.
 */
package com.melnevex.core.hazard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.mojang.serialization.JsonOps;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.junit.jupiter.api.Test;

/** The hazard ledger: breaks grouped by event with their box, regions, the keep window and the save. */
class HazardLedgerTest {
    @Test
    void breaksGroupByEventAndARegionFindsOnlyTheEventsWithABreakInside() {
        HazardLedger ledger = new HazardLedger();
        // Event 1 gets two breaks and event 2 gets one, at different ticks and with different
        // causes.
        ledger.record(1, new BlockPos(0, 64, 0), Blocks.STONE.defaultBlockState(), 100, HazardCause.WIND);
        ledger.record(1, new BlockPos(10, 70, -4), Blocks.DIRT.defaultBlockState(), 90, HazardCause.WIND);
        ledger.record(2, new BlockPos(50, 60, 50), Blocks.SAND.defaultBlockState(), 200, HazardCause.WATER);
        HazardLedger.Summary first = ledger.event(1).orElseThrow();
        // The test expects both ends of the range to be 100 even though the second break is
        // stamped 90, so a break with an earlier stamp does not pull firstTick back.
        assertEquals(List.of(100L, 100L, 2L), List.of(first.firstTick(), first.lastTick(), (long) first.count()));
        // The box spans both breaks of event 1: x from 0 to 10, y from 64 to 70 and z from -4 to
        // 0.
        assertEquals(List.of(0, 64, -4, 10, 70, 0), List.of(first.box().minX(), first.box().minY(), first.box().minZ(),
                first.box().maxX(), first.box().maxY(), first.box().maxZ()));
        // Event 2 is listed before event 1.
        assertEquals(List.of(2L, 1L), ledger.events().stream().map(HazardLedger.Summary::eventId).toList());
        BoundingBox near = new BoundingBox(-1, 60, -1, 1, 66, 1);
        // Only the break at the origin lies inside the small box, so only that one is returned.
        assertEquals(List.of(new BlockPos(0, 64, 0)), ledger.breaks(1, near).stream().map(HazardLedger.Break::pos).toList());
        assertEquals(List.of(1L), ledger.eventsTouching(near).stream().map(HazardLedger.Summary::eventId).toList());
        // The box of event 1 overlaps this region, but no break lies in it.
        assertTrue(ledger.eventsTouching(new BoundingBox(5, 60, -3, 6, 66, -1)).isEmpty());
        // An unknown event id gives an empty list rather than failing.
        assertTrue(ledger.breaks(3).isEmpty());
    }

    @Test
    void eventsPastTheKeepWindowAreTrimmedByTheirLatestBreak() {
        HazardLedger ledger = new HazardLedger();
        ledger.record(1, BlockPos.ZERO, Blocks.STONE.defaultBlockState(), 0, HazardCause.QUAKE);
        ledger.record(2, BlockPos.ZERO, Blocks.STONE.defaultBlockState(), 1000, HazardCause.QUAKE);
        // At exactly KEEP_TICKS past tick 0 the event stays, and one tick later it is trimmed.
        // trim returns how many events were removed.
        assertEquals(0, ledger.trim(HazardLedger.KEEP_TICKS));
        assertEquals(1, ledger.trim(HazardLedger.KEEP_TICKS + 1));
        assertEquals(List.of(2L), ledger.events().stream().map(HazardLedger.Summary::eventId).toList());
    }

    @Test
    void theLedgerSavesAndLoadsWithItsBreaks() {
        HazardLedger ledger = new HazardLedger();
        ledger.record(7, new BlockPos(-3, 12, 9), Blocks.DIRT.defaultBlockState(), 40, HazardCause.WATER);
        // Saving to JSON and parsing it back must keep the block state, negative coordinates and
        // tick.
        var saved = HazardLedger.CODEC.encodeStart(JsonOps.INSTANCE, ledger).getOrThrow();
        HazardLedger loaded = HazardLedger.CODEC.parse(JsonOps.INSTANCE, saved).getOrThrow();
        HazardLedger.Break back = loaded.breaks(7).getFirst();
        assertEquals(new BlockPos(-3, 12, 9), back.pos());
        assertEquals(Blocks.DIRT, back.previous().getBlock());
        // The loaded event's first tick is rebuilt from its single break, so it matches the
        // break's tick of 40.
        assertEquals(List.of(40L, 40L), List.of(back.tick(), loaded.event(7).orElseThrow().firstTick()));
        assertEquals(HazardCause.WATER, back.cause());
    }
}
