/*
 * Checks the Classic-planet deposit predicates at their edges, each given a column and a y. It
 * also checks that TallDecoration hands back a biome's own generation settings when that biome's
 * only vegetation is a tree-free feature.
 */
package com.melnevex.portals.dim.planet;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.feature.FossilFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

import org.junit.jupiter.api.Test;

/** Where the core metals of a Classic planet have their home: the relief, depth and cave rules. */
class PlanetDepositsTest {
    /**
     * Plains column of the given height, with the other values fixed and the last flag false, so
     * only height varies among the land columns below.
     */
    private static PlanetModel.Column land(int height) {
        return new PlanetModel.Column(height, PlanetBiome.PLAINS, 0.5, 0.0, false);
    }

    @Test
    void hillsHoldTinAndUraniumOnlyUnderSeaLevel() {
        // Tin holds at y 83 in a height-83 column, but fails at y 91 above a height-90 surface and
        // at y 60 under height 82.
        assertTrue(PlanetDeposits.classicTin(land(83), 83));
        assertFalse(PlanetDeposits.classicTin(land(82), 60));
        assertFalse(PlanetDeposits.classicTin(land(90), 91));
        // In one height-90 column uranium flips between y 63 and 64, and chromium at y 62 needs
        // height 108 rather than 107, so each cut-off is pinned to a single block.
        assertTrue(PlanetDeposits.classicUranium(land(90), 63));
        assertFalse(PlanetDeposits.classicUranium(land(90), 64));
        assertTrue(PlanetDeposits.classicChromium(land(108), 62));
        assertFalse(PlanetDeposits.classicChromium(land(107), 62));
    }

    @Test
    void theDeepSeaAndDripstoneHoldTheirOwnMetals() {
        // Both columns set the last flag; at y 40 height 45 passes and 46 fails, and a land column
        // fails even at y 30.
        assertTrue(PlanetDeposits.classicDeepSea(new PlanetModel.Column(45, PlanetBiome.PLAINS, 0.5, 0.0, true), 40));
        assertFalse(PlanetDeposits.classicDeepSea(new PlanetModel.Column(46, PlanetBiome.PLAINS, 0.5, 0.0, true), 40));
        assertFalse(PlanetDeposits.classicDeepSea(land(40), 30));
        // Lead needs the dripstone cave biome from the longer constructor; the same height and y
        // in a plain land column fail.
        PlanetModel.Column karst = new PlanetModel.Column(70, PlanetBiome.PLAINS, 0.5, 0.0, true, -1,
                PlanetBiome.DRIPSTONE_CAVES, false);
        assertTrue(PlanetDeposits.classicLead(karst, 20));
        assertFalse(PlanetDeposits.classicLead(land(70), 20));
    }

    /** Two biomes whose vegetation is the same tree-free feature, each written in place: neither is given the forest. */
    @Test
    void aTreeFreeFeatureSharedByTwoBiomesBringsNoForest() {
        TallDecoration decoration = new TallDecoration();
        for (int i = 0; i < 2; i++) {
            // Each pass builds fresh settings, with an empty set for every step and one fossil
            // feature with no placement modifiers in the vegetal step, so assertSame demands that
            // apply return that very object.
            List<HolderSet<PlacedFeature>> steps = new ArrayList<>(Collections.nCopies(
                    GenerationStep.Decoration.values().length, HolderSet.<PlacedFeature>empty()));
            steps.set(GenerationStep.Decoration.VEGETAL_DECORATION.ordinal(), HolderSet.direct(List.of(
                    Holder.direct(new PlacedFeature(Holder.direct(new FossilFeature()), List.of())))));
            BiomeGenerationSettings settings = new BiomeGenerationSettings(HolderSet.empty(), steps);
            assertSame(settings, decoration.apply(Holder.direct(new Biome(true, 0.5F, 0.5F, settings))), "biome " + i);
        }
    }
}
