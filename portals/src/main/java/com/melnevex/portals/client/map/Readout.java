/*
 * Turns the pointer's block position on a planet map into a list of readout lines and draws them
 * as a panel. `lines` wraps the block position onto a map pixel and reads height, water, biome,
 * pressure, temperature, weather, sun times and province for that pixel. It then appends one line
 * chosen by the active layer through `extra`. The tectonics layer skips all of this and returns
 * `TectonicView`'s lines instead. `width` and `height` size the panel, and `draw` calls both, so
 * callers can place the panel and then draw it with the same measurements.
 */
package com.melnevex.portals.client.map;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.environment.Units;
import com.melnevex.core.environment.WeatherInstruments;
import com.melnevex.core.time.DayClock;
import com.melnevex.core.time.Planet;
import com.melnevex.portals.dim.planet.PlanetBiome;
import com.melnevex.portals.dim.planet.PlanetMap;
import com.melnevex.portals.dim.planet.TallColumn;
import com.melnevex.portals.map.MapClimate;
import com.melnevex.portals.map.MapTime;
import com.melnevex.portals.map.MapWeather;
import com.melnevex.portals.map.WorldMapPayloads;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

/**
 * The cursor readout: a few lines of text describing the map cell under the pointer,
 * ending with a fact specific to the active layer.
 *
 * The line order: the place and biome first, then height, air temperature and
 * pressure, then the weather, then the time of day with the next sunrise or sunset,
 * then the province, and last the layer's own line.
 */
public final class Readout {
    /** One line; {@code accent} (0 = neutral) marks which layer it belongs to. */
    public record Line(Component text, int accent) { }

    private Readout() { }

    /**
     * Every readout key shares the `melnevex_portals.world_map.readout.` prefix, so callers pass
     * only the suffix.
     */
    private static Component tr(final String key, final Object... args) {
        return Component.translatable("melnevex_portals.world_map.readout." + key, args);
    }

    /**
     * `cbx` and `cbz` are block coordinates and may lie outside the map; `tick` drives the clock,
     * and the two steps are passed on only for the relief line.
     */
    public static List<Line> lines(final PlanetMap map, final double cbx, final double cbz,
                                    final MapLayer layer, final int accent,
                                    final @Nullable MapWeather weather, final @Nullable Planet icon,
                                    final long tick, final double contourStep, final double isobathStep) {
        // floorMod wraps the block onto [0, blocksX), then the result is scaled to a pixel; e.g.
        // blocksX 4096, width 512, cbx -1.5 gives floor -2, wrapped 4094, then 4094*512/4096 =
        // 511.75, so pixel 511.
        final int px = (int) Math.floor(Math.floorMod(
            (long) Math.floor(cbx), (long) map.blocksX) * (double) map.width / map.blocksX);
        final int py = (int) Math.floor(Math.floorMod(
            (long) Math.floor(cbz), (long) map.blocksZ) * (double) map.height / map.blocksZ);
        // Tectonics returns early, so none of the lines below appear on that layer.
        if (layer == MapLayer.TECTONICS) {
            return TectonicView.lines(map, px, py);
        }
        final List<Line> out = new ArrayList<>();
        final int terrainY = map.heightAt(px, py);
        final boolean sea = map.waterAt(px, py);
        final PlanetBiome biome = map.biomeAt(px, py);

        // The continent's label if it has one, otherwise plain sea or island.
        final int conti = map.continentAt(px, py);
        // Takes the first label whose continent matches; with no match the place falls back to sea
        // or island.
        final String name = map.labels.stream().filter(l -> l.continent() == conti)
            .map(PlanetMap.Label::name).findFirst().orElse(null);
        final Component place = name != null ? Component.literal(name) : tr(sea ? "sea" : "island");
        out.add(new Line(tr("place", place, Component.translatable(biome.translationKey())), 0));

        // Pressure at this altitude (in atmospheres), scaled by the local weather and
        // shown in hPa next to height and temperature.
        final int alt = sea ? 0 : terrainY - 63;
        final boolean vacuum = map.environment().vacuum();
        // FAIR stands in whenever there is no weather data or no air, so `now` is never null
        // further down.
        final MapWeather.Now now = (vacuum || weather == null)
            ? MapWeather.Now.FAIR : weather.at(cbx, cbz);
        // With no surface set, the one-argument pressure overload is used.
        final double baseAtm = map.surface() == null
            ? map.environment().pressureAtm(alt)
            : map.environment().pressureAtm(alt, map.surface());
        // Atmospheres become hPa at 1013.25 each; e.g. 0.9 atm with a factor of 1.02 gives 930.16,
        // shown as 930.
        final double hpa = baseAtm * 1013.25 * now.pressureFactor();
        // At sea the depth below level 63 is shown as a positive number, e.g. terrain 40 reads 23
        // m; on land the altitude above 63 is shown instead.
        final Component restLine = sea ? tr("depth", Units.metres(63 - terrainY))
            : Component.literal(Units.altitude(terrainY - 63));
        // In vacuum the environment's temperature stands in for the air.
        final double airC = vacuum ? map.environment().temperatureK() - 273.15
            : map.surfaceC(px, py);
        // A NaN surface temperature shows the "unknown" text rather than a number.
        final Component temp = Double.isNaN(airC) ? tr("unknown") : Component.literal(whole(airC) + " °C");
        out.add(new Line(tr("height_air_pressure", restLine, temp, Math.round(hpa)), 0));

        // No weather line is shown in vacuum.
        if (!vacuum) {
            out.add(new Line(weatherLine(weather, now, Overlays.snows(map, px, py)), 0));
        }

        // Time of day and the next sunrise or sunset; a negative tick means the sun
        // does not cross the horizon (midnight sun or polar night).
        final int tod = icon != null ? MapTime.timeOfDay(icon, tick, cbx) : DayClock.timeOfDay(tick);
        final int sky = icon != null ? MapTime.skyTick(icon, tick, cbx, cbz) : tod;
        final boolean up = MapTime.sunUp(sky);
        // Without a planet, the fixed sunrise and sunset ticks are used, so `ev` is never negative
        // there.
        final int ev = icon == null ? (up ? MapTime.SUNSET : MapTime.SUNRISE)
            : (up ? MapTime.sunsetTick(icon, tick, cbz) : MapTime.sunriseTick(icon, tick, cbz));
        if (ev < 0) {
            out.add(new Line(tr(up ? "time.midnight_sun" : "time.polar_night",
                DayClock.hhmm(tod)), 0));
        } else {
            // Ticks until the event are divided by 20, Minecraft's ticks per second, before
            // formatting as minutes and seconds.
            out.add(new Line(tr(up ? "time.sunset" : "time.sunrise", DayClock.hhmm(tod),
                DayClock.mmss(MapTime.ticksUntil(tod, ev) / 20)), 0));
        }

        // The province under the cell, if any.
        final TallColumn.Province sector = map.provinceAt(px, py);
        // The province key is its enum name in lower case.
        if (sector != null) out.add(new Line(tr("province." + id(sector)), 0));

        // The isobath step is used at sea and the contour step on land, both passed as the one
        // step value.
        final Component extra = extra(map, px, py, layer, accent, weather, now, sky, sea,
            sector, sea ? isobathStep : contourStep);
        // The layer line is tinted with the layer's own accent colour.
        if (extra != null) out.add(new Line(extra, layer.accent()));
        return out;
    }

    private static @Nullable Component extra(final PlanetMap map, final int px, final int py,
                                              final MapLayer layer, final int accent,
                                              final @Nullable MapWeather weather,
                                              final MapWeather.Now now, final int sky,
                                              final boolean sea,
                                              final TallColumn.@Nullable Province sector,
                                              final double contourStep) {
        // In vacuum, the weather, climate and temperature layers add no line at all.
        if (map.environment().vacuum()
                && (layer == MapLayer.WEATHER || layer == MapLayer.CLIMATE || layer == MapLayer.TEMPERATURE)) {
            return null;
        }
        return switch (layer) {
            case WEATHER -> {
                // The barometer and storm line only appears for live weather.
                if (weather == null || !weather.live()) yield null;
                final WeatherInstruments.Tendency tend =
                    WeatherInstruments.Tendency.of(WeatherInstruments.hpaChange(now.tendency()));
                final Component glance = tr("barometer",
                    Component.translatable("melnevex_portals.world_map.trend." + tend.id()));
                final WorldMapPayloads.Storm s = now.storm();
                if (s == null) yield glance;
                // The bearing comes from the storm's velocity; a NaN bearing reads as a stationary
                // storm.
                final double toward = WeatherInstruments.bearing(s.vx(), s.vz());
                final Component dir = Double.isNaN(toward) ? tr("storm.still")
                    : tr("storm.heading", WeatherInstruments.compass(toward));
                yield tr("storm",
                    Component.translatable("melnevex_portals.world_map.storm."
                        + MapWeather.KINDS.get(s.kind())), dir);
            }
            case TIME -> tr("phase." + MapTime.phase(sky).name().toLowerCase(Locale.ROOT));
            case TEMPERATURE -> {
                if (map.climate == null) yield null;
                // Ice bits: 1 glacier, 2 sea ice, 4 permafrost.
                final int ground = map.iceAt(px, py);
                // Sea cells show sea ice or the air temperature; land shows glacier before
                // permafrost, or nothing.
                yield sea
                    ? ((ground & 2) != 0
                        ? tr("sea_ice") : tr("air_over_sea", whole(map.airC(px, py))))
                    : ((ground & 1) != 0 ? tr("glacier")
                        : (ground & 4) != 0 ? tr("permafrost") : null);
            }
            // A NaN step means no contours are drawn, so no line is added; otherwise the step is
            // rounded to whole metres.
            case RELIEF -> Double.isNaN(contourStep) ? null : tr(sea ? "isobaths" : "contours",
                Math.round(contourStep));
            case CLIMATE -> {
                if (map.climate == null) yield null;
                final MapClimate.Zone zone = MapClimate.zone(map, px, py);
                final Component zoneName = Component.translatable("melnevex_portals.world_map.zone." + zone.id());
                // On land the rainfall band is added; at sea the zone alone is shown.
                yield sea ? zoneName
                    : tr("climate", zoneName,
                        Component.translatable("melnevex_portals.world_map.rain."
                            + MapClimate.rain(map.wetness(px, py)).id()));
            }
            case GEOLOGY -> {
                if (sector != null) {
                    // The ores favoured by the province are listed with their translated names,
                    // separated by commas.
                    final List<String> ores = PlanetMap.favouredOres(sector);
                    final List<Component> names = ores.stream()
                        .<Component>map(o -> Component.translatable("melnevex_portals.world_map.ore." + o)).toList();
                    yield tr("ores", joined(names));
                }
                // Without a province: ground 20 or more above sea level reads as tin
                // hills, the rest as lowland.
                yield map.climate != null && !sea
                    ? (map.heightAt(px, py) - 63 >= 20 ? tr("ores.tin_hills")
                        : tr("ores.lowland")) : null;
            }
            // Any other layer adds no extra line.
            default -> null;
        };
    }

    /**
     * Checks run in order: no data yet, status 2, not local, and only then the sky and wind.
     */
    private static Component weatherLine(final @Nullable MapWeather weather,
                                          final MapWeather.Now now, final boolean snowfall) {
        if (weather == null) return tr("weather.waiting");
        if (weather.status() == 2) {
            return tr("weather.no_module");
        }
        if (!weather.live()) return tr("weather.not_local");
        final String sky;
        // Thunder takes precedence over precipitation, and precipitation over cloud; e.g. snowfall
        // with wind 0.8 and precipitation 0.6 is a blizzard, while precipitation 0.4 is plain
        // snow.
        if (now.thundering()) sky = "thunderstorm";
        else if (now.wet()) {
            sky = snowfall
                ? (now.wind() >= 0.7f && now.precipitation() >= 0.5f ? "blizzard" : "snow")
                : (now.precipitation() > 0.6f ? "heavy" : "rain");
        } else if (now.cloud() >= 0.7f) sky = "overcast";
        else if (now.cloud() >= 0.3f) sky = "cloudy";
        else sky = "clear";
        final Component what = tr("sky." + sky);
        final WeatherInstruments.Wind wd = WeatherInstruments.Wind.of(
            now.wind(), now.windX(), now.windZ(), true);
        // Calm weather drops the wind direction and speed.
        if (wd.calm()) return tr("weather.calm", what);
        return tr("weather.wind", what, WeatherInstruments.compass(wd.from()), Math.round(wd.speed()));
    }

    /**
     * Rounds to the nearest whole number, with halves rounded up, so -0.5 becomes 0.
     */
    private static String whole(final double c) {
        return Long.toString(Math.round(c));
    }

    private static String id(final TallColumn.Province p) {
        return p.name().toLowerCase(Locale.ROOT);
    }

    /**
     * A comma and space go between the parts; an empty list gives an empty component.
     */
    private static Component joined(final List<Component> parts) {
        final MutableComponent out = Component.empty();
        for (int k = 0; k < parts.size(); k++) {
            if (k > 0) out.append(", ");
            out.append(parts.get(k));
        }
        return out;
    }

    static final int MAX_W = 196;

    /** The panel's size for these lines, so the caller can place it. */
    public static int width(final Font font, final List<Line> lines) {
        int w = 0;
        for (Line l : lines) w = Math.max(w, font.width(l.text()));
        // 14 pixels of padding are added to the widest text and the result is capped; e.g. text
        // 150 wide gives 164, and text 190 wide gives 196.
        return Math.min(MAX_W, w + 14);
    }

    public static int height(final List<Line> lines) {
        // Each line takes 10 pixels, plus 7 for the margins; five lines give 57.
        return lines.size() * 10 + 7;
    }

    /** Draws the lines on a plate; the first line is highlighted and underlined, and
     *  each layer line is tinted and marked with a bar in its layer's accent colour. */
    public static void draw(final GuiGraphicsExtractor g, final Font font,
                             final List<Line> lines, final int ox, final int oy) {
        final int w = width(font, lines);
        final int h = height(lines);
        Ui.plate(g, ox, oy, w, h, -14475493, true);
        // Text starts 4 pixels below the plate's top and each line moves down 10 pixels, matching
        // `height`.
        int y = oy + 4;
        for (int k = 0; k < lines.size(); k++) {
            final Line line = lines.get(k);
            // The first line gets the highlight colour, layer lines a 45% blend toward their
            // accent, and the other lines a muted colour.
            final int col = k == 0 ? -923952
                : line.accent() != 0 ? Ui.mix(-923952, line.accent(), 0.45f) : -3293275;
            // A 2-pixel bar at the left edge marks the lines that belong to a layer.
            if (line.accent() != 0) g.fill(ox + 3, y - 1, ox + 5, y + 8, line.accent());
            // Text is fitted to the panel width minus 12 pixels of margin.
            Ui.ticker(g, font, line.text().getString(), ox + 8, y, w - 12, col);
            // The underline sits just below the first line and is only drawn when more lines
            // follow it.
            if (k == 0 && lines.size() > 1) {
                g.fill(ox + 8, y + 9, ox + w - 5, y + 10, -12962772);
            }
            y += 10;
        }
    }
}
