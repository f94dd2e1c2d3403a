package com.melnevex.portals.dim.planet;

import com.melnevex.core.space.celestial.SurfaceProfile;
import com.melnevex.portals.dim.planet.flora.Groves;
import com.melnevex.portals.dim.planet.flora.TallForest;
import com.melnevex.portals.dim.planet.flora.VanillaTrees;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.carver.WorldCarver;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FossilFeature;
import net.minecraft.world.level.levelgen.feature.GeodeFeature;
import net.minecraft.world.level.levelgen.feature.OreFeature;
import net.minecraft.world.level.levelgen.feature.ScatteredOreFeature;
import net.minecraft.world.level.levelgen.placement.HeightRangePlacement;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.neoforged.neoforge.common.util.MemoizedFunction;

import org.jspecify.annotations.Nullable;

/**
 * Adapts each biome's generation settings to a tall planet: vanilla trees in the vegetation step
 * are stripped and the tall forest is added, and every height-ranged feature gets an extra band
 * placement. Airless worlds get no features at all.
 */
final class TallDecoration implements Function<Holder<Biome>, BiomeGenerationSettings> {

    /** Vertical range of the extra band placement. */
    static final int LOW = -64;
    /**
     * LOW and HIGH match the vanilla overworld build limits. LOW is lowered further, per feature,
     * by reachBelow.
     */
    static final int HIGH = 319;

    /** The tall forest, added to vegetation steps that had trees or groves. */
    static final Holder<PlacedFeature> FOREST = Holder.direct(
            new PlacedFeature(Holder.direct(TallForest.INSTANCE), List.of()));

    /**
     * Generation steps are matched by list position, so the feature step at this ordinal is
     * treated as vegetation.
     */
    private static final int VEGETATION = GenerationStep.Decoration.VEGETAL_DECORATION.ordinal();

    private final SurfaceProfile profile;
    /**
     * These caches are keyed by PlacedFeature value. clear() empties them together with the memo,
     * so none of them can keep stale holders.
     */
    private final Map<PlacedFeature, Holder<PlacedFeature>> wrapped = new ConcurrentHashMap<>();
    private final Map<PlacedFeature, Optional<Holder<PlacedFeature>>> stripped = new ConcurrentHashMap<>();
    private final MemoizedFunction<Holder<Biome>, BiomeGenerationSettings> memo =
            MemoizedFunction.of(this::adjust);

    TallDecoration() {
        this(SurfaceProfile.LEGACY_TERRAN);
    }

    TallDecoration(SurfaceProfile profile) {
        this.profile = Objects.requireNonNull(profile);
    }

    @Override
    public BiomeGenerationSettings apply(Holder<Biome> biome) {
        return memo.apply(biome);
    }

    void clear() {
        memo.clear();
        wrapped.clear();
        stripped.clear();
    }

    BiomeGenerationSettings adjust(Holder<Biome> biome) {
        BiomeGenerationSettings original = biome.value().getGenerationSettings();
        // Airless worlds get no features and no carvers at all.
        if (profile.airless()) {
            return BiomeGenerationSettings.EMPTY;
        }
        List<HolderSet<PlacedFeature>> steps = new ArrayList<>(original.features().size());
        Identifier id = biome.unwrapKey().map(ResourceKey::identifier).orElse(null);
        boolean any = false;
        for (int index = 0; index < original.features().size(); index++) {
            HolderSet<PlacedFeature> step = original.features().get(index);
            List<Holder<PlacedFeature>> out = new ArrayList<>(step.size() + 1);
            boolean changed = false;
            boolean trees = false;
            for (Holder<PlacedFeature> feature : step) {
                Holder<PlacedFeature> f = feature;
                // Hard Hoof features are never stripped, and wrap also leaves them untouched.
                if (index == VEGETATION && !isMelneVex(feature)) {
                    f = strip(feature);
                    // strip returns the same holder when there are no trees to remove. Any other
                    // result, including null, marks this step as having had trees.
                    trees |= f != feature;
                    // nothing left after stripping the trees: drop the feature
                    if (f == null) continue;
                }
                Holder<PlacedFeature> w = wrap(f);
                // Comparing against the input feature means a stripped feature also counts as a
                // change, even when wrap adds nothing.
                changed |= w != feature;
                out.add(w);
            }
            // The forest is added where trees were stripped, or where the biome has a grove, even
            // if that biome had no vanilla trees.
            if (index == VEGETATION && (trees || id != null && Groves.of(id) != null)) {
                out.add(FOREST);
                changed = true;
            }
            // Unchanged steps keep their original HolderSet, so untouched biomes keep their
            // original settings objects.
            steps.add(changed ? HolderSet.direct(out) : step);
            any |= changed;
        }
        if (!any) {
            return original;
        }
        HolderSet<WorldCarver> carvers = original.getCarvers();
        return new BiomeGenerationSettings(carvers, steps);
    }

    /** Adds a tall-world band after each height range placement of a feature not owned by Hard Hoof. */
    Holder<PlacedFeature> wrap(Holder<PlacedFeature> holder) {
        if (isMelneVex(holder)) {
            return holder;
        }
        PlacedFeature feature = holder.value();
        if (feature.placement().stream().noneMatch(HeightRangePlacement.class::isInstance)) {
            return holder;
        }
        // The band is inserted directly after each height range, so it filters the heights that
        // range has already chosen.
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

    /** How far below its origin a feature can place blocks; raises the band's lower bound by that much. */
    static int reachBelow(Feature feature) {
        return switch (feature) {
            // Ore reach is derived from the vein size. For example, size 16 gives 2 + ceil(3 / 2)
            // = 4.
            case OreFeature ore -> 2 + Mth.ceil((ore.size() / 16.0F * 2.0F + 1.0F) / 2.0F);
            case ScatteredOreFeature ignored -> 7;
            case GeodeFeature geode ->
                    geode.outerWallDistance().maxInclusive() + geode.pointOffset().maxInclusive() + 4;
            case FossilFeature ignored -> 25;
            default -> 0;
        };
    }

    /** The feature with its vanilla trees stripped, or {@code null} when nothing remains; cached
     * per placed feature. */
    @Nullable Holder<PlacedFeature> strip(Holder<PlacedFeature> holder) {
        // Optional lets the cache also store a null result, which computeIfAbsent cannot store on
        // its own.
        Holder<PlacedFeature> result = stripped.computeIfAbsent(holder.value(), f -> Optional.ofNullable(VanillaTrees.strip(holder))).orElse(null);
        // Nothing stripped caches the first holder seen; an equal feature under another holder gets its own back.
        return result != null && result.value().equals(holder.value()) ? holder : result;
    }

    /** Whether the feature is registered under a {@code melnevex} namespace. */
    static boolean isMelneVex(Holder<PlacedFeature> holder) {
        // This uses startsWith rather than an exact match, so any namespace beginning with
        // melnevex counts. Unregistered, direct holders never count.
        return holder.unwrapKey().map(k -> k.identifier().getNamespace().startsWith("melnevex")).orElse(false);
    }
}
