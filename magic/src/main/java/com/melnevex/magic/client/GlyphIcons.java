/*
 * Draws glyph icons from one 256-pixel sheet of 16-pixel cells. The map from icon id to cell
 * number is read from a JSON resource each time the client reloads resources. The reload listener
 * builds a fresh map and swaps it into a volatile field. The two draw methods then look up the
 * cell and either draw that cell or fall back to a small disk. A glyph with no id, or an id the
 * map lacks, always gets the disk.
 */
package com.melnevex.magic.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.magic.glyph.Glyph;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * The glyph icons: one sheet of 16-pixel cells, and the map from glyph id
 * to cell read from {@code melnevex_magic:glyph_icons.json} on each
 * resource reload. An icon the map does not name is drawn as a plain dot.
 */
public final class GlyphIcons {

    /** The tuft's own icon. */
    public static final Identifier TUFT = Identifier.fromNamespaceAndPath("melnevex_magic", "tuft");

    private static final Identifier SHEET = Identifier.fromNamespaceAndPath("melnevex_magic", "textures/gui/glyphs.png");
    private static final Identifier MAP = Identifier.fromNamespaceAndPath("melnevex_magic", "glyph_icons.json");
    /**
     * The sheet is 256 by 256 with 16-pixel cells, so it holds 16 by 16 cells.
     */
    private static final int SHEET_SIZE = 256;
    private static final int CELL = 16;

    /**
     * This map is only ever replaced whole, never changed in place, so a draw running during a
     * reload sees one complete map. It is empty until the first reload, so every icon starts as a
     * disk.
     */
    private static volatile Map<Identifier, Integer> cells = Map.of();

    /** Reads the icon map afresh with the client's resources. */
    public static ResourceManagerReloadListener reloadListener() {
        return GlyphIcons::load;
    }

    /**
     * Builds into a local map and publishes it only at the end. If the JSON resource is absent,
     * the published map is empty.
     */
    private static void load(ResourceManager resources) {
        Map<Identifier, Integer> read = new HashMap<>();
        resources.getResource(MAP).ifPresent(resource -> {
            try (Reader reader = resource.openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                    Identifier id = Identifier.tryParse(e.getKey());
                    // Keys that do not parse as identifiers are skipped one by one, and so are
                    // values that are not primitives. The number kept is the cell handed to
                    // Ui.cellScaled.
                    if (id != null && e.getValue().isJsonPrimitive()) read.put(id, e.getValue().getAsInt());
                }
            } catch (Exception ignored) {
                // A broken map leaves every icon a dot rather than failing the reload.
            }
        });
        cells = Map.copyOf(read);
    }

    /** A glyph's icon, {@code size} pixels tall, centred on (cx, cy). */
    public static void draw(GuiGraphicsExtractor g, Glyph glyph, float cx, float cy, float size, int tint) {
        Identifier id = glyph.id();
        if (id == null) {
            // The fallback disk is drawn at 0.3 of the icon size, the same as for an unmapped id
            // below.
            Ui.disk(g, cx, cy, size * 0.3f, tint);
            return;
        }
        draw(g, id, cx, cy, size, tint);
    }

    /** The icon of this id, {@code size} pixels tall, centred on (cx, cy). */
    public static void draw(GuiGraphicsExtractor g, Identifier icon, float cx, float cy, float size, int tint) {
        Integer cell = cells.get(icon);
        if (cell == null) {
            Ui.disk(g, cx, cy, size * 0.3f, tint);
            return;
        }
        // The sheet's size and the cell size are passed along with the cell, so Ui.cellScaled can
        // find it on the sheet and scale it to the requested size.
        Ui.cellScaled(g, SHEET, SHEET_SIZE, SHEET_SIZE, CELL, CELL, cell, cx, cy, size, tint);
    }

    private GlyphIcons() {
    }
}
