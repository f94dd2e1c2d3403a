/*
 * Builds the lines of the /system command as translatable components. Each report opens with a
 * header for either the home or a previewed system, followed by star lines (with companion
 * orbits), each planet followed by its moons, and then belts. verdict picks the reason a body can
 * or cannot be landed on, and landing turns that reason into the closing part of each planet and
 * moon line. Only the three-argument home can add a world line per landable body from the caller's
 * lookup; the other entry points pass a lookup that always returns null. Every number is formatted
 * with Locale.ROOT, so the output does not depend on the server's locale.
 */
package com.melnevex.portals.space.system;

import com.melnevex.core.space.OrbitElements;
import com.melnevex.core.space.system.Body;
import com.melnevex.core.space.system.BodyKind;
import com.melnevex.core.space.system.LandingProfile;
import com.melnevex.core.space.system.Star;
import com.melnevex.core.space.system.StarSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The lines the {@code /system} command writes, as translatable components.
 *
 * <p>Every star, planet, moon and belt gets a line, and every planet and moon says whether it
 * can be landed on.
 */
public final class SystemReport {
    /**
     * Every key is this prefix plus a suffix, for example "land.too_cold" through Verdict.key or
     * "star" through tr.
     */
    static final String KEY = "command.melnevex_portals.space.system.";

    private SystemReport() {}

    /** Why a body is or is not reachable; the words behind the verdict. */
    public enum Verdict {
        HOME, YES, NO_GROUND, TOO_COLD, TOO_HOT, THICK_AIR, TOO_SMALL, TOO_LARGE, NO;

        String key() {
            return KEY + "land." + name().toLowerCase(Locale.ROOT);
        }
    }

    /** The ranges our terrain comfortably inhabits. Outside them the portal is not offered. */
    static final double COLDEST_K = 233.15, HOTTEST_K = 318.15, THICKEST_ATM = 10;

    /** The smallest and largest surface tile, in horizontal blocks. */
    static final int SMALLEST_TILE_BLOCKS = 64 * 16;
    static final int LARGEST_TILE_BLOCKS = 1024 * 16;

    /**
     * The checks run in order, so the first match decides. The home always reads HOME, and a body
     * marked landable reads YES whatever its temperature or size. NO is left for a solid,
     * temperate, thin-aired body of allowed size that is still not landable.
     */
    public static Verdict verdict(StarSystem system, Body body) {
        if (body.id().equals(system.homeId())) return Verdict.HOME;
        if (body.landable()) return Verdict.YES;
        if (!body.kind().solid()) return Verdict.NO_GROUND;
        double t = body.meanSurfaceK();
        if (t < COLDEST_K) return Verdict.TOO_COLD;
        if (t > HOTTEST_K) return Verdict.TOO_HOT;
        if (body.pressureAtm() > THICKEST_ATM) return Verdict.THICK_AIR;
        // The circumference, rounded to whole 32-block steps.
        long tile = Math.round(2 * Math.PI * body.radiusBlocks() / 32.0) * 32L;
        if (tile < SMALLEST_TILE_BLOCKS) return Verdict.TOO_SMALL;
        if (tile > LARGEST_TILE_BLOCKS) return Verdict.TOO_LARGE;
        return Verdict.NO;
    }

    public static List<Component> home(SystemWorldData.Stored home, boolean unreadable) {
        return home(home, unreadable, id -> null);
    }

    public static List<Component> home(
            SystemWorldData.Stored home, boolean unreadable, Function<String, @Nullable Component> worlds) {
        StarSystem s = home.system();
        List<Component> out = new ArrayList<>();
        // Two preset sources get their own wording; any other source string is shown as it is.
        Component anchor = switch (home.anchor().source()) {
            case "preset:tall" -> tr("anchor.preset_tall");
            case "preset:planet" -> tr("anchor.preset_planet");
            default -> Component.literal(home.anchor().source());
        };
        out.add(tr("home", s.name(), s.catalogue(), anchor,
            s.generatorVersion(), grouped(s.blocksPerAu())));
        // The unreadable note sits between the header and the body lines.
        if (unreadable) out.add(tr("unreadable"));
        body(s, out, worlds);
        return out;
    }

    /** The lines for any given system, without the worlds its bodies have become. */
    public static List<Component> preview(StarSystem s) {
        List<Component> out = new ArrayList<>();
        out.add(tr("preview", s.index(), s.name(), s.catalogue(),
            s.generatorVersion(), grouped(s.blocksPerAu())));
        body(s, out, id -> null);
        return out;
    }

    /**
     * Stars come first, then each planet with its moons straight after it, and then belts, which
     * are found by scanning every body.
     */
    private static void body(StarSystem s, List<Component> out, Function<String, @Nullable Component> worlds) {
        for (Star star : s.stars()) {
            out.add(tr("star", star.name(), star.designation(), star.classification(),
                tr("colour." + star.spectralClass().name().toLowerCase(Locale.ROOT)),
                String.format(Locale.ROOT, "%06X", star.colourRgb()), fixed(star.massSuns(), 2),
                sig(star.luminositySuns()), grouped(star.temperatureK())));
            OrbitElements o = star.orbit();
            // Only stars with an orbit are listed as companions. Their distance is the semi-major
            // axis over blocksPerAu, and their period is in days of 24,000 ticks.
            if (o != null) {
                out.add(tr("companion", s.primary().name(),
                    fixed(o.semiMajorAxis() / s.blocksPerAu(), 1),
                    fixed(s.periodTicks(star.id()) / 24_000.0, 1)));
            }
        }
        for (Body planet : s.planets()) {
            out.add(line(s, planet, false));
            world(planet, out, worlds);
            for (Body moon : s.children(planet.id())) {
                out.add(line(s, moon, true));
                world(moon, out, worlds);
            }
        }
        for (Body b : s.bodies()) {
            // A belt without a ring gets no line.
            if (b.kind() == BodyKind.BELT && b.ring() != null) {
                out.add(tr("belt", b.designation(), b.name(),
                    au(b.ring().innerBlocks() / s.blocksPerAu()),
                    au(b.ring().outerBlocks() / s.blocksPerAu())));
            }
        }
    }

    private static void world(Body b, List<Component> out, Function<String, @Nullable Component> worlds) {
        // A world line is added only for landable bodies, and only when the lookup returns one.
        if (!b.landable()) return;
        Component line = worlds.apply(b.id());
        if (line != null) out.add(line);
    }

    private static Component line(StarSystem s, Body b, boolean moon) {
        double days = s.periodTicks(b.id()) / 24_000.0;
        // Moons give their distance in whole blocks from the planet; planets give theirs in AU.
        String distance = moon ? grouped(b.orbit().semiMajorAxis())
            : au(b.orbit().semiMajorAxis() / s.blocksPerAu());
        // The surface temperature is converted from kelvin to whole degrees Celsius.
        return tr(moon ? "moon" : "planet",
            b.designation(), b.name(), tr("kind." + b.kind().name().toLowerCase(Locale.ROOT)),
            distance, fixed(days, 1),
            grouped(b.radiusBlocks()),
            fixed(b.physical().gravity(), 2),
            String.format(Locale.ROOT, "%.0f", b.meanSurfaceK() - 273.15),
            landing(s, b));
    }

    private static Component landing(StarSystem s, Body b) {
        Verdict v = verdict(s, b);
        LandingProfile l = b.landing();
        // Only a YES verdict with a landing profile passes the chunk dimensions as arguments.
        return (v == Verdict.YES && l != null)
            ? Component.translatable(v.key(), l.chunksX(), l.chunksZ())
            : Component.translatable(v.key());
    }

    private static String au(double au) {
        // Below 0.1 AU three decimals are kept so close orbits don't show as 0.00: 0.0456 gives
        // "0.046", while 1.5 gives "1.50".
        return fixed(au, au < 0.1 ? 3 : 2);
    }

    private static String fixed(double value, int places) {
        return String.format(Locale.ROOT, "%." + places + "f", value);
    }

    private static String sig(double value) {
        // Values of 100 or more become a grouped whole number (12345.6 gives "12,346"); smaller
        // values keep three significant digits (0.04567 gives "0.0457").
        return String.format(Locale.ROOT, value >= 100 ? "%,.0f" : "%.3g", value);
    }

    private static String grouped(double value) {
        // The value is rounded to the nearest long, then grouped with commas, so 1234567.4 gives
        // "1,234,567".
        return String.format(Locale.ROOT, "%,d", Math.round(value));
    }

    static Component tr(String key, Object... args) {
        return Component.translatable(KEY + key, args);
    }
}
