package com.melnevex.portals.space.free.worlds;

import com.melnevex.core.space.celestial.BodyDefinition;
import com.melnevex.core.space.celestial.SurfaceLayout;
import com.melnevex.core.space.system.Body;
import com.melnevex.core.space.system.HomeSpec;
import com.melnevex.core.space.system.LandingProfile;
import com.melnevex.core.space.system.StarSystem;
import com.melnevex.core.space.system.SurfacePalette;
import com.melnevex.core.time.Orbit;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.TectonicSettings;
import com.melnevex.portals.space.PlanetFrame;

import java.util.Locale;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Turns system landings into {@link PlanetSettings}, frames and dimension identities. Everything is
 * derived from the system data alone.
 */
public final class BodyPlanets {

    public static final String NAMESPACE = "melnevex_portals";

    private BodyPlanets() {}

    /** True when the home declares a surface layout. */
    public static boolean tallHome(HomeSpec home) {
        return home.layout() != null;
    }

    /**
     * Settings for a landing: those of {@link #settings(StarSystem, Body, boolean)}, switched to an
     * airless tall surface without ocean, rivers or structures when the body's definition is airless.
     */
    public static PlanetSettings settings(StarSystem system, Body body, boolean tallHome,
            @Nullable BodyDefinition declared) {
        PlanetSettings legacy = settings(system, body, tallHome);
        // Only a declared airless body gets switched. A null or non-airless definition keeps the
        // legacy settings unchanged.
        if (declared == null || !declared.profile().airless()) {
            return legacy;
        }
        // Generation 3 is forced here even when the legacy rules chose 2, and an airless body
        // falls back to the TALL layout when it declares none.
        return legacy
                .withGeneration(3)
                .withLayout(declared.layout() == null ? SurfaceLayout.TALL : declared.layout())
                .withProfile(declared.profile())
                .withEnvironment(declared.environment())
                .withOcean(0)
                .withRivers(false)
                .withStructures(false)
                .withTraversableCentre(true);
    }

    /**
     * The plate count at full activity on a chart of {@link #PRESET_AREA}; scaled by the terrain's
     * activity and the square root of the area ratio.
     */
    static final int PRESET_PLATES = TectonicSettings.DEFAULT.total();

    /** The chart area (512x512 blocks) plates are budgeted against. */
    static final double PRESET_AREA = 262144.0;

    /** Minimum surface pressure for rivers. */
    static final double RIVER_AIR_ATM = 0.3;

    /** Minimum chunksX for the tall generator; chunksZ needs at least half of it. */
    static final int TALL_MIN_ROUND = 256;
    /** Minimum chunksX for large biomes. */
    static final int LARGE_BIOMES_ROUND = 512;

    /**
     * Settings derived from a body's landing profile. The tall generator is used only for a tall home
     * with a terran, partly ocean and large enough landing; anything else uses generation 2.
     */
    public static PlanetSettings settings(StarSystem system, Body body, boolean tallHome) {
        LandingProfile landing = body.landing();
        if (landing == null) {
            throw new IllegalArgumentException(body.id() + " cannot be landed on");
        }
        int round = landing.chunksX();
        int flat = landing.chunksZ();
        // valueOf matches by name, so each landing terrain and climate constant needs a
        // PlanetSettings counterpart with the same name, or this throws.
        PlanetSettings.Terrain terrain = PlanetSettings.Terrain.valueOf(landing.terrain().name());
        PlanetSettings.Climate climate = PlanetSettings.Climate.valueOf(landing.climate().name());
        // Ocean is capped at 95%, so some land always remains.
        int ocean = Math.clamp(landing.oceanPercent(), 0, 95);

        // Only a tall home with a terran, partly ocean landing of sufficient size goes tall.
        boolean tall = tallHome
                && landing.palette() == SurfacePalette.TERRAN
                && ocean > 0
                && round >= TALL_MIN_ROUND
                && flat >= TALL_MIN_ROUND / 2;
        int generation = tall ? 3 : 2;
        // The terrain offset is applied before clamping, so FLAT never drops below 1 continent and
        // MOUNTAINS never goes above 12.
        int continents = Math.clamp(PlanetSettings.continentsFor(round, flat)
                + switch (terrain) {
                    case FLAT -> -1;
                    case MOUNTAINS -> 1;
                    case PLAINS, HILLS, ISLANDS -> 0;
                }, 1, 12);
        // Rivers need surface water and enough atmosphere.
        boolean rivers = terrain.rivers && ocean > 0 && body.pressureAtm() >= RIVER_AIR_ATM;
        PlanetSettings.BiomeSize biomeSize =
                round >= LARGE_BIOMES_ROUND ? PlanetSettings.BiomeSize.LARGE : PlanetSettings.BiomeSize.NORMAL;
        // Only the tall generator draws plates.
        TectonicSettings tectonics = tall ? plates(round, flat, terrain, ocean) : TectonicSettings.DISABLED;
        int structureRingChunks = tall ? 2 : 0;
        return new PlanetSettings(landing.seed(), round, flat, terrain, climate, ocean,
                true, false, generation, continents, rivers, biomeSize, tectonics, structureRingChunks,
                orbit(system, body));
    }

    /**
     * How many plates a world this size draws, and how many of them are continental and oceanic. The
     * count scales with the terrain's activity and the area, clamped between 2 and
     * {@link TectonicSettings#maxFor}; the split follows the ocean fraction.
     */
    static TectonicSettings plates(int round, int flat, PlanetSettings.Terrain terrain, int ocean) {
        double activity = switch (terrain) {
            case FLAT -> 0.25;
            case PLAINS -> 0.5;
            case HILLS, ISLANDS -> 0.75;
            case MOUNTAINS -> 1.0;
        };
        double area = (double) round * flat;
        // Plates grow with the square root of the area. A 1024x1024 chart at MOUNTAINS gives
        // PRESET_PLATES × 1 × 2.
        int total = (int) Math.round(PRESET_PLATES * activity * Math.sqrt(area / PRESET_AREA));
        // The clamp is applied after rounding, so tiny or FLAT charts still get at least 2 plates.
        total = Math.clamp(total, 2, TectonicSettings.maxFor(round, flat));
        double landFraction = 1.0 - ocean / 100.0;
        // Continental and oceanic plates together use 0.8·land + 0.55·ocean of the total, so they
        // never add up to more than total. For example, total 10 with ocean 30 gives 6 continental
        // and 2 oceanic.
        int continental = (int) Math.round(total * landFraction * 0.8);
        int oceanic = (int) Math.round(total * (1.0 - landFraction) * 0.55);
        return new TectonicSettings(total, continental, oceanic);
    }

    /**
     * The orbit of a landing: the year is the period of the body's ancestor orbiting the primary, in
     * days, and the axial tilt is folded back for retrograde rotation.
     */
    static Orbit orbit(StarSystem system, Body body) {
        // Walk up, at most 8 steps, until the parent is the primary.
        Body step = body;
        String primary = system.primary().id();
        int guard = 0;
        // The guard caps the walk at 8 parent steps, so a cyclic or very deep parent chain ends at
        // whichever body was reached last.
        while (guard++ < 8 && !step.parentId().equals(primary)) {
            Body parent = system.body(step.parentId()).orElse(null);
            if (parent == null) {
                // An unknown parent id stops the walk, and the year then uses that body's own
                // period.
                break;
            }
            step = parent;
        }
        // 24000 ticks make one day, so a period of 2,400,000 ticks is 100 days.
        double yearDays = system.periodTicks(step.id()) / 24000.0;
        // Clamped to 8..1024 days.
        int cycleDays = (int) Math.clamp(Math.round(yearDays), 8L, 1024L);
        double obliquity = Math.toDegrees(body.axialTilt());
        if (obliquity > 90.0) {
            obliquity = 180.0 - obliquity;   // fold retrograde tilt
        }
        // After the fold, tilt stays within 0..90, and the clamp then caps it at 45. For example,
        // 177° becomes 3°.
        float tilt = (float) Math.clamp(obliquity, 0.0, 45.0);
        return new Orbit(true, tilt, cycleDays);
    }

    /** A dimension identity from the system index and the body id; the same inputs give the same id. */
    public static Identifier dimensionId(int systemIndex, String bodyId) {
        // Different body ids can map to the same path, for example "A b" and "a_b", which then
        // collide within one system.
        return Identifier.fromNamespaceAndPath(NAMESPACE, "s" + systemIndex + "_" + path(bodyId));
    }

    /** Identifier paths allow [a-z0-9/._-]; a body id like {@code Sol/mars} maps to {@code sol_mars}. */
    static String path(String bodyId) {
        StringBuilder out = new StringBuilder(bodyId.length());
        // Locale.ROOT keeps lowercasing independent of the default locale. '/' is allowed in paths
        // but is still replaced here, so the result stays a single path segment.
        for (char c : bodyId.toLowerCase(Locale.ROOT).toCharArray()) {
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '-' || c == '.';
            out.append(ok ? c : '_');
        }
        // An empty body id yields "_", so the path segment is never empty.
        return out.isEmpty() ? "_" : out.toString();
    }

    /** The {@code worldTop} of a landing world. */
    public static int worldTop(PlanetSettings settings) {
        // Tall worlds end above their layout's top; others keep the 320 ceiling.
        return settings.isTall() ? settings.layout().maxY() + 1 : 320;
    }

    /**
     * The landing world's frame: sea level 63, centre at the layout's bottom for tall worlds or -64
     * otherwise, traversable only for a tall world with a traversable centre.
     */
    public static PlanetFrame frame(PlanetSettings s) {
        return new PlanetFrame(s.blocksX(), s.blocksZ(), 63, worldTop(s),
                s.isTall() ? s.layout().minY() : -64, s.isTall() && s.traversableCentre());
    }

    /** The home body's frame. */
    public static PlanetFrame frame(HomeSpec home) {
        // Unlike the landing frame, this one uses the four-argument constructor, leaving the
        // centre, traversal and geometry to that constructor.
        return new PlanetFrame(home.blocksX(), home.blocksZ(), home.seaLevel(), home.worldTop());
    }
}
