package com.melnevex.portals.dim.planet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FossilFeature;
import net.minecraft.world.level.levelgen.feature.GeodeFeature;
import net.minecraft.world.level.levelgen.feature.OreFeature;
import net.minecraft.world.level.levelgen.feature.ScatteredOreFeature;
import net.minecraft.world.level.levelgen.placement.HeightRangePlacement;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.neoforged.neoforge.common.util.MemoizedFunction;

/**
 * Biome generation settings for tall worlds: every height-range-placed
 * feature from outside the mod gets a {@link PlanetFeatures.Band} right after
 * its height range, limiting it to {@code [LOW + reach below, HIGH]}. Wrapped
 * features are shared, so one placed feature is wrapped once.
 */
final class TallDecoration implements Function<Holder<Biome>, BiomeGenerationSettings> {

    /** Band limits. */
    static final int LOW = -64;
    static final int HIGH = 319;

    /**
     * Keyed by the placed feature so every biome sharing it gets the same wrapped holder.
     */
    private final Map<PlacedFeature, Holder<PlacedFeature>> wrapped = new ConcurrentHashMap<>();
    private final MemoizedFunction<Holder<Biome>, BiomeGenerationSettings> memo =
            MemoizedFunction.of(this::adjust);

    @Override
    public BiomeGenerationSettings apply(Holder<Biome> biome) {
        return memo.apply(biome);
    }

    /** Drops the cached settings and wrapped features. */
    void clear() {
        memo.clear();
        wrapped.clear();
    }

    BiomeGenerationSettings adjust(Holder<Biome> biome) {
        BiomeGenerationSettings original = biome.value().getGenerationSettings();
        List<HolderSet<PlacedFeature>> steps = new ArrayList<>(original.features().size());
        boolean any = false;
        for (HolderSet<PlacedFeature> step : original.features()) {
            List<Holder<PlacedFeature>> out = new ArrayList<>(step.size());
            boolean changed = false;
            for (Holder<PlacedFeature> feature : step) {
                Holder<PlacedFeature> w = wrap(feature);
                changed |= w != feature;
                out.add(w);
            }
            // Unchanged steps keep their original holder set.
            steps.add(changed ? HolderSet.direct(out) : step);
            any |= changed;
        }
        if (!any) {
            // Returns the biome's own settings when nothing was wrapped, so no copy is made.
            return original;
        }
        return new BiomeGenerationSettings(original.getCarvers(), steps);
    }

    Holder<PlacedFeature> wrap(Holder<PlacedFeature> holder) {
        if (isMelneVex(holder)) {
            return holder; // the mod's own features are left alone
        }
        PlacedFeature feature = holder.value();
        // Only features with a height range are banded; the band is inserted right after each such
        // modifier.
        if (feature.placement().stream().noneMatch(m -> m instanceof HeightRangePlacement)) {
            return holder; // no height range to band
        }
        return wrapped.computeIfAbsent(feature, f -> {
            PlanetFeatures.Band band = new PlanetFeatures.Band(
                    LOW + reachBelow(f.feature().value()), HIGH);
            List<PlacementModifier> placement = new ArrayList<>(f.placement().size() + 1);
            for (PlacementModifier m : f.placement()) {
                placement.add(m);
                if (m instanceof HeightRangePlacement) {
                    placement.add(band);
                }
            }
            return Holder.direct(new PlacedFeature(f.feature(), List.copyOf(placement)));
        });
    }

    /**
     * Matches any namespace beginning with "melnevex"; direct holders without a key are treated as
     * foreign.
     */
    static boolean isMelneVex(Holder<PlacedFeature> holder) {
        return holder.unwrapKey()
                .map(k -> k.identifier().getNamespace().startsWith("melnevex"))
                .orElse(false);
    }

    /** How far below its origin a feature can place blocks; zero for unknown features. */
    static int reachBelow(Feature feature) {
        return switch (feature) {
            // Ore of size 16 gives 2 + ceil(3 / 2) = 4 blocks.
            case OreFeature ore -> 2 + Mth.ceil((ore.size() / 16.0F * 2.0F + 1.0F) / 2.0F);
            case ScatteredOreFeature ignored -> 7;
            case GeodeFeature geode -> geode.outerWallDistance().maxInclusive()
                    + geode.pointOffset().maxInclusive() + 4;
            case FossilFeature ignored -> 25;
            default -> 0;
        };
    }
}
