/*
 * Checks BackroomsLayout's geometry: floors start at y 16 and rise by PITCH per level, and the
 * elevator lookups agree with one another for a sample of tiles.
 */
package com.melnevex.adventure.dim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** Where the Backrooms' floors and elevator shafts lie. */
class BackroomsLayoutTest {

    @Test
    void floorsAreOnePitchApart() {
        assertEquals(16, BackroomsLayout.floorY(0));
        // Level 3 sits three pitches above level 0, so floor height grows linearly with the level.
        assertEquals(16 + 3 * BackroomsLayout.PITCH, BackroomsLayout.floorY(3));
    }

    @Test
    void aShaftCornerMapsBackToTheShaftsFirstCellAndOnlyShaftTilesHaveCells() {
        int found = 0;
        // Sweeps nine tiles along x at z tile 0 across four levels, which is 36 combinations and
        // the upper bound used by the final assertion.
        for (int tile = -4; tile <= 4; tile++) {
            for (int level = 0; level < 4; level++) {
                BlockPos corner = BackroomsLayout.elevatorCorner(tile, 0, level);
                assertEquals(BackroomsLayout.floorY(level), corner.getY());
                // Looking up the corner block itself must give the shaft's first cell, at local
                // 0,0, when the tile has a shaft, and null when it does not.
                var cell = BackroomsLayout.elevatorCell(corner.getX(), corner.getZ(), level);
                if (BackroomsLayout.hasElevator(tile, 0, level)) {
                    found++;
                    assertNotNull(cell);
                    assertEquals(0, cell.localX());
                    assertEquals(0, cell.localZ());
                    // Just outside the 5 by 5 footprint there is no shaft.
                    assertNull(BackroomsLayout.elevatorCell(corner.getX() + BackroomsLayout.ELEVATOR_SIZE, corner.getZ(), level));
                } else {
                    assertNull(cell);
                }
            }
        }
        // The count must fall strictly between 0 and 36, so the sample may contain neither all
        // shafts nor none.
        assertTrue(found > 0 && found < 36, "about half the tiles have a shaft: " + found);
    }
}
