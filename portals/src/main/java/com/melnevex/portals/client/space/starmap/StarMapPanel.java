package com.melnevex.portals.client.space.starmap;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.space.system.AirKind;
import com.melnevex.core.space.system.BlackHoleProfile;
import com.melnevex.core.space.system.Body;
import com.melnevex.core.space.system.BodyKind;
import com.melnevex.core.space.system.Ring;
import com.melnevex.core.space.system.Star;
import com.melnevex.core.space.system.StarSystem;
import com.melnevex.portals.client.space.ClientBodies;
import com.melnevex.portals.space.free.SystemState;
import com.melnevex.portals.space.free.fly.FlightFrame;
import com.melnevex.portals.space.system.SystemReport;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The panel beside the map for the selected object: a header (disc, name, designation and kind),
 * then the readout rows, laid out to the width of its column. Rows that do not fit are dropped by
 * weight.
 */
final class StarMapPanel {

    /** Height of one readout row, in pixels. */
    private static final int ROW = 10;

    private final StarMapScreen screen;

    StarMapPanel(StarMapScreen screen) {
        this.screen = screen;
    }

    private static Component tr(String key, Object... args) {
        return StarMapScreen.tr(key, args);
    }

    private static Component text(StarMapText.Text t) {
        return StarMapScreen.text(t);
    }

    /** A display name, without the type suffixed onto it: the kind sits on the line beneath. */
    String name(String id) {
        StarSystem s = screen.system();
        if (s == null) {
            return id;
        }
        // Bodies are looked up before stars, so an id shared by both shows the body's name; an
        // unknown id shows as itself.
        if (s.body(id).isPresent()) {
            return s.body(id).get().name();
        }
        return s.star(id).map(Star::name).orElse(id);
    }

    /** A black hole is labelled as one on the map. */
    Component mapLabel(String id) {
        StarSystem s = screen.system();
        Body body = s == null ? null : s.body(id).orElse(null);
        if (body != null && body.kind() == BodyKind.BLACK_HOLE) {
            return tr("label.black_hole", Component.literal(name(id)));
        }
        return Component.literal(name(id));
    }

    /** What kind of thing this is: a body's kind (as a moon when it is one), or star/companion. */
    Component kind(String id) {
        StarSystem s = screen.system();
        if (s == null) {
            return Component.empty();
        }
        Body b = s.body(id).orElse(null);
        if (b != null) {
            if (b.kind() == BodyKind.BLACK_HOLE) {
                return tr("kind.black_hole");
            }
            String word = b.kind().name().toLowerCase(Locale.ROOT);
            // Keys follow the lower-cased enum name, for example a moon of kind ROCKY reads
            // "moon.rocky"; the language file must carry both prefixes for every kind.
            return tr((BodyFacts.moon(s, b) ? "moon." : "kind.") + word);
        }
        // No body → it is a star; the primary is the star, anything else is a companion.
        return tr(id.equals(s.primary().id()) ? "star" : "companion");
    }

    /** Classification under the name: the designation, then the kind. */
    Component sub(String id) {
        StarSystem s = screen.system();
        if (s == null) {
            return Component.empty();
        }
        String designation = s.body(id).map(Body::designation)
                .orElseGet(() -> s.star(id).map(Star::designation).orElse(""));
        return tr("hover.sub", designation, kind(id));
    }

    /** The object's colour, used by the header disc and the tooltip. */
    int accent(String id) {
        StarSystem s = screen.system();
        if (s == null) {
            // Without a system the star default colour is used, matching the fallback for an
            // unknown star below.
            return 0xFFFFB319;
        }
        Body b = s.body(id).orElse(null);
        if (b != null) {
            if (b.kind() == BodyKind.BLACK_HOLE) {
                return 0xFFFF6B2C;
            }
            // A belt has no disc of its own; tint it with its ring colour.
            Ring ring = b.ring();
            // Colours are stored as RGB; ORing in 0xFF000000 makes them fully opaque ARGB for
            // drawing.
            return 0xFF000000 | (b.kind() == BodyKind.BELT && ring != null ? ring.colourRgb() : b.colourRgb());
        }
        return 0xFF000000 | s.star(id).map(Star::colourRgb).orElse(0xFFB319);
    }

    /** The tooltip: name, kind, status and reach — and not the readouts, which the panel carries. */
    List<Component> hoverLines(String id) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(name(id)));
        lines.add(sub(id));
        // Distance only; no travel time in the tooltip.
        Reach reach = reach(id, false);
        StarSystem s = screen.system();
        if (reach.here()) {
            lines.add(tr("hover.here"));
        } else if (s != null && !Double.isNaN(reach.metres())) {
            lines.add(tr("hover.away", text(StarMapText.distance(reach.metres(), s.blocksPerAu()))));
        }

        Body b = s == null ? null : s.body(id).orElse(null);
        // Belts get no landing line; black holes get the verdict plus a danger line.
        if (b != null && b.kind() != BodyKind.BELT) {
            SystemReport.Verdict v = SystemReport.verdict(s, b);
            boolean yes = v == SystemReport.Verdict.HOME || v == SystemReport.Verdict.YES;
            lines.add(tr(yes ? "hover.landable" : "hover.no_landing"));
            if (b.kind() == BodyKind.BLACK_HOLE) {
                lines.add(tr("hover.black_hole_danger"));
            }
        }
        if (id.equals(Course.target())) {
            lines.add(tr("hover.course"));
        }
        return lines;
    }

    /**
     * How far away an object is and, when estimated, how long the trip takes.
     *
     * <p>Either value is NaN when it is not known; {@code seconds} is also NaN when no travel time
     * was asked for or none applies (a belt, a star).
     */
    record Reach(double metres, double seconds, boolean here) {
        /**
         * Shared value for every case where reach cannot be worked out; here is false so callers
         * fall through to the NaN checks.
         */
        static final Reach UNKNOWN = new Reach(Double.NaN, Double.NaN, false);
    }

    /**
     * The reach to {@code id} from the ship, with a travel estimate when {@code travel} is set.
     *
     * <p>A ship in flight is measured from its own position. A ship on a body is measured surface
     * to surface, and its travel estimate starts at that body's departure radius along the line
     * to the target.
     */
    Reach reach(String id, boolean travel) {
        StarSystem s = screen.system();
        MapScene scene = screen.scene();
        SystemState state = screen.state();
        StarMapScreen.Here here = screen.here();
        // Any of the three missing means nothing can be measured.
        if (s == null || scene == null || state == null) {
            return Reach.UNKNOWN;
        }
        int idx = scene.indexOf(id);
        boolean primary = id.equals(s.primary().id());
        // The primary is not looked up in the scene; it sits at the origin with its own radius.
        if (!primary && idx < 0) {
            return Reach.UNKNOWN;
        }
        Body body = primary ? null : scene.body(idx);
        Vec3d at = primary ? Vec3d.ZERO : scene.position(idx);
        double bodyR = primary ? s.primary().radiusBlocks() : scene.radius(idx);
        Vec3d ship = here.point();
        int aboard = here.body() != null ? scene.indexOf(here.body()) : -1;
        // Reach needs either a ship position in flight or a body the ship is on; with neither it
        // is unknown.
        if (ship == null && aboard < 0) {
            return Reach.UNKNOWN;
        }
        if (body != null && body.kind() == BodyKind.BELT) {
            Ring ring = body.ring();
            if (ring == null) {
                return Reach.UNKNOWN;
            }
            Vec3d from = ship != null ? ship : scene.position(aboard);
            // Belts are measured in the plane, from the origin, against the ring's radii. Inside
            // the ring the gap is to the inner edge, inside the band it is 0, and beyond it the
            // gap is to the outer edge.
            double dist = Math.hypot(from.x(), from.y());
            double metres = dist < ring.innerBlocks()
                    ? ring.innerBlocks() - dist : Math.max(0, dist - ring.outerBlocks());
            return new Reach(metres, Double.NaN, false);
        }

        // Travel estimates are only made for bodies, never for the primary star.
        boolean burn = travel && body != null;
        double stop = stop(id, body, bodyR);

        if (ship != null) {
            double seconds = burn
                    ? TravelEstimate.secondsAlong(state, ship, at, bodyR, stop, screen.scale())
                    : Double.NaN;
            // Measured to the surface, clamped at 0 so a ship inside the radius reads as arrived.
            return new Reach(Math.max(0, ship.distance(at) - bodyR), seconds, false);
        }

        // The body the ship is on.
        if (id.equals(here.body())) {
            // The ship's own body reads as here, with zero distance and zero time.
            return new Reach(0, 0, true);
        }

        // Surface to surface, and the estimate launched from the departure radius.
        Vec3d from = scene.position(aboard);
        double myR = scene.radius(aboard);
        double gap = from.distance(at);
        ClientBodies.Surface surface = ClientBodies.surface(scene.id(aboard));
        double depart = surface != null
                ? FlightFrame.departRadius(surface.frame()) : myR * 4.0;
        double seconds = Double.NaN;
        // A zero gap would divide by zero when placing the launch point, so no estimate is made.
        if (burn && gap > 0) {
            // The launch point lies on the line towards the target, depart blocks from the aboard
            // body's centre. For example, with a gap of 1000 and depart 40, it lies 4% of the way
            // along.
            Vec3d launch = from.addScaled(at.subtract(from), depart / gap);
            seconds = TravelEstimate.secondsAlong(state, launch, at, bodyR, stop, screen.scale());
        }
        // Centre distance minus both radii, clamped at 0 where the surfaces overlap.
        return new Reach(Math.max(0, gap - myR - bodyR), seconds, false);
    }

    /** Where the trip ends: a black hole's warning sphere, a landable surface's arrival radius, or a keep-out distance. */
    private static double stop(String id, @Nullable Body body, double bodyR) {
        // A black hole's warning sphere takes precedence even over landing data.
        if (body != null && body.blackHole() != null) {
            return body.blackHole().warningMetres();
        }
        ClientBodies.Surface surface = body != null && body.landable() ? ClientBodies.surface(id) : null;
        return surface != null ? TravelEstimate.arriveRadius(surface.frame())
                : TravelEstimate.keepOut(bodyR);
    }

    /** A readout row: label, value, value colour, optional tip, and the weight that decides what is cut to fit. */
    record Row(Component label, Component value, int colour,
               @Nullable Component tip, int weight) {}

    /** A standard row in the default value colour, without a tip. */
    private static Row row(String name, Component value, int weight) {
        return new Row(tr("row." + name), value, 0xFFF1E6D0, null, weight);
    }

    /** A row with its own colour and tip. */
    private static Row row(String name, Component value, int colour,
            @Nullable Component tip, int weight) {
        return new Row(tr("row." + name), value, colour, tip, weight);
    }

    /** The readout rows for an object, followed by its distance and travel time. */
    List<Row> rows(String id) {
        StarSystem s = screen.system();
        if (s == null) {
            return List.of();
        }
        List<Row> rows = new ArrayList<>();
        Body b = s.body(id).orElse(null);
        Star st = b == null ? s.star(id).orElse(null) : null;

        if (b != null && b.kind() == BodyKind.BELT) {
            rows.add(row("orbits", Component.literal(s.primary().name()), 3));
            Ring ring = b.ring();
            if (ring != null) {
                rows.add(row("extent", text(StarMapText.auRange(
                        ring.innerBlocks() / s.blocksPerAu(), ring.outerBlocks() / s.blocksPerAu())), 9));
            }
        } else if (b != null && b.kind() == BodyKind.BLACK_HOLE) {
            blackHoleRows(s, b, rows);
        } else if (b != null) {
            bodyRows(s, b, rows);
        } else if (st != null) {
            if (st.companion()) {
                rows.add(row("orbits", Component.literal(s.primary().name()), 3));
            }
            String cls = st.spectralClass().name().toLowerCase(Locale.ROOT);
            rows.add(row("class", tr("value.class", st.classification(), tr("colour." + cls)), 9));
            rows.add(row("temperature", text(StarMapText.kelvin(st.temperatureK())), 8));
            rows.add(row("light", text(StarMapText.suns(st.luminositySuns())), 8));
            rows.add(row("mass", text(StarMapText.suns(st.massSuns())), 8));
            rows.add(row("radius", text(StarMapText.radius(st.radiusBlocks())), 4));
            if (!st.companion()) {
                rows.add(row("planets", Component.literal(Integer.toString(BodyFacts.planets(s))), 6));
            }
        }

        // The distance and travel rows carry weight 10, above every readout except danger, horizon
        // and landing, so they are among the last rows cut.
        Reach reach = reach(id, true);
        if (reach.here()) {
            rows.add(row("distance", tr("value.here"), 0xFFFFB319, null, 10));
        } else if (!Double.isNaN(reach.metres())) {
            rows.add(row("distance", text(StarMapText.distance(reach.metres(), s.blocksPerAu())),
                    0xFFF1E6D0, tr("tip.distance"), 10));
        }
        // No travel row where there is no estimate, or for the body the ship is on.
        if (!reach.here() && !Double.isNaN(reach.seconds())) {
            rows.add(row("travel", text(StarMapText.about(reach.seconds())),
                    0xFFF1E6D0, tr("tip.travel"), 10));
        }
        return rows;
    }

    /** A black hole's rows: the danger, its horizon and warning radii, what it orbits and its year. */
    private static void blackHoleRows(StarSystem s, Body b, List<Row> rows) {
        rows.add(row("danger", tr("value.black_hole_danger"),
                0xFFFF6B2C, tr("tip.black_hole_danger"), 12));
        BlackHoleProfile p = b.blackHole();
        if (p != null) {
            rows.add(row("horizon", text(StarMapText.radius(p.horizonMetres())),
                    0xFFFF6B2C, tr("tip.black_hole_danger"), 11));
            rows.add(row("warning", text(StarMapText.radius(p.warningMetres())), 9));
        }
        String host = s.body(b.parentId()).map(Body::name)
                .or(() -> s.star(b.parentId()).map(Star::name)).orElse(b.parentId());
        rows.add(row("orbits", Component.literal(host), 3));
        rows.add(row("year", text(StarMapText.days(BodyFacts.orbitTicks(s, b))), 5));
    }

    /**
     * A planet's or moon's rows: parent, landing verdict, size, gravity, temperature, air, day and
     * year, and for a planet its moon count. A parent that is not a body shows the primary's name.
     */
    private void bodyRows(StarSystem s, Body b, List<Row> rows) {
        boolean moon = BodyFacts.moon(s, b);
        // A parent id that is not a body is taken to be a star, and the primary's name is shown
        // even when the parent is a companion.
        String parent = s.body(b.parentId()).map(Body::name).orElse(s.primary().name());
        rows.add(row("orbits", Component.literal(parent), 3));

        // The verdict outweighs the readouts that follow, so it is among the last rows cut to fit.
        rows.add(landing(s, b));
        rows.add(row("radius", text(StarMapText.radius(b.radiusBlocks())), 6));
        rows.add(row("gravity", text(StarMapText.gravity(b.physical().gravity())), 7));
        rows.add(row("temperature", text(StarMapText.celsius(b.surface().meanSurfaceC())), 0xFFF1E6D0,
                b.kind().solid() ? null : tr("tip.cloud_tops"),
                8));
        rows.add(row("air", air(b), 7));

        double day = BodyFacts.solarDayTicks(s, b);
        rows.add(row("day", text(StarMapText.day(day)), 0xFFF1E6D0,
                Double.isFinite(day) ? null : tr("tip.locked"), 5));
        rows.add(row(moon ? "orbit" : "year", text(StarMapText.days(BodyFacts.orbitTicks(s, b))), 5));

        if (!moon) {
            rows.add(row("moons", Component.literal(Integer.toString(BodyFacts.moons(s, b.id()))), 4));
        }
    }

    /** The air kind, with its pressure when there is any. */
    private static Component air(Body b) {
        AirKind kind = b.air();
        Component gas = tr("air." + kind.name().toLowerCase(Locale.ROOT));
        // Pressure is only shown when there is air and it is positive.
        if (kind != AirKind.NONE && b.pressureAtm() > 0.0) {
            return tr("value.air", gas, text(StarMapText.atmospheres(b.pressureAtm())));
        }
        return gas;
    }

    /** The landing verdict row: coloured by outcome, with a tip explaining it. */
    private static Row landing(StarSystem s, Body b) {
        SystemReport.Verdict v = SystemReport.verdict(s, b);
        return switch (v) {
            case HOME -> row("landing", tr("landing.home"),
                    0xFF9BE34A, tr("tip.home"), 11);
            case YES -> row("landing", tr("landing.yes"),
                    0xFF9BE34A, tr("tip.landable"), 11);
            default -> row("landing",
                    tr("landing." + v.name().toLowerCase(Locale.ROOT)),
                    0xFFFF6B2C, tr("tip.no_landing"), 11);
        };
    }

    /**
     * Drops the lightest rows until at most {@code room} remain; the survivors keep their order.
     */
    static List<Row> fit(List<Row> rows, int room) {
        List<Row> kept = new ArrayList<>(rows);
        // A negative room clamps to 0, which drops every row.
        while (kept.size() > Math.max(0, room)) {
            // Among rows of equal weight the earliest is dropped first, since replacement needs a
            // strictly lighter weight.
            Row weakest = kept.getFirst();
            for (Row r : kept) {
                if (r.weight() < weakest.weight()) {
                    weakest = r;
                }
            }
            // remove(Object) uses record equality, so it drops the first equal row; that is the
            // weakest found, or an identical earlier copy.
            kept.remove(weakest);
        }
        return kept;
    }

    /**
     * Draws the panel: background, header, and the rows that fit above the buttons. Values too wide
     * for their cell scroll as a ticker; hovering a row with a tip shows it.
     */
    void draw(GuiGraphicsExtractor g, int mx, int my) {
        StarSystem s = screen.system();
        if (s == null) {
            return;
        }
        Font font = screen.font();
        int panelX0 = screen.mapW();
        int panelY0 = 22;
        int panelX1 = screen.width - 8;
        int x = panelX0 + 10;
        g.fill(panelX0, panelY0, screen.width, screen.height, 0xFF231B1B);
        g.fill(panelX0, panelY0, panelX0 + 1, screen.height, 0xFF0E0C0A);
        String sel = screen.selected();
        int accent = accent(sel);
        int y = panelY0 + 7;
        g.fill(panelX0 + 4, y - 1, panelX0 + 7, y + 18, accent);
        Ui.disk(g, panelX1 - 4.5f, y + 4, 5.5f, 0xFF0E0C0A);
        Ui.disk(g, panelX1 - 4.5f, y + 4, 4.5f, accent);
        Ui.ticker(g, font, name(sel), x, y, panelX1 - x - 14, 0xFFF1E6D0);
        Ui.ticker(g, font, sub(sel).getString(), x, y + 11, panelX1 - x, 0xFFCDBFA5);
        Ui.rule(g, panelX0 + 4, y + 23, panelX1 - panelX0 - 4 + 4, 0xFF3A342C);
        int rowY = y + 28;
        int rowY1 = screen.buttonsTop() - 4;
        // Row room is the whole number of 10-pixel rows between the header rule and the buttons.
        List<Row> rows = fit(rows(sel), (rowY1 - rowY) / ROW);
        int rowX = x;
        for (Row rr : rows) {
            int labelW = font.width(rr.label());
            g.text(font, rr.label(), rowX, rowY, 0xFFCDBFA5, false);
            int valueSpace = panelX1 - rowX - labelW - 6;
            int valueW = font.width(rr.value());
            if (valueW <= valueSpace) {
                // Values that fit are right-aligned against the panel edge.
                g.text(font, rr.value(), panelX1 - valueW, rowY, rr.colour(), false);
            } else {
                Ui.ticker(g, font, rr.value().getString(), panelX1 - valueSpace, rowY, valueSpace, rr.colour());
            }
            if (rr.tip() != null && mx >= rowX && mx < panelX1
                    && my >= rowY - 1 && my < rowY + ROW - 1) {
                screen.tip(List.of(rr.label(), rr.tip()), accent);
            }
            rowY += ROW;
        }
    }
}
