/*
 * Keeps the movable-window settings for the client in memory, mirrored from a NeoForge client
 * config. register binds the spec to the mod and re-reads it on load and reload events, and reload
 * parses each list line into snapshot maps while skipping malformed lines. Readers query those
 * snapshots without locking. setLayout and setPanel copy the map, swap in the copy, then save
 * writes both lists back and saves the file. Before the spec has loaded, save does nothing, so
 * such changes live only in memory until the next reload replaces them.
 */
package com.melnevex.core.client.ui.window;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Container-window placements, persisted to {@code melnevex_core-windows.toml}. Every layout or
 * panel change writes the lists back, so the file holds one {@code key=place;fx;fy;scale} line per
 * screen that differs from the default (remove a line to reset that screen), and one
 * {@code id=...} line per side panel that differs from its default placement. The master switch
 * turns the movable windows off.
 */
public final class ScreenWindowConfig {
    private ScreenWindowConfig() {}

    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    private static final ModConfigSpec.BooleanValue ENABLED = BUILDER
            .comment("Let container screens be moved, snapped, scaled and minimized."
                    + " False puts every screen back where vanilla draws it.")
            .translation("melnevex_core.window.config.enabled")
            .define("windows.enabled", true);

    /**
     * The supplier gives the starting text for a new list entry, and the validator accepts any
     * String, so the real checking happens in reload.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends String>> LAYOUTS = BUILDER
            .comment("Saved window layouts, one per screen type: key=PLACE;fx;fy;scale, optionally"
                    + " |PLACE;fx;fy;scale for the layout a snapped",
                    "window restores to. PLACE is CENTER, FREE, LEFT, RIGHT, TOP_LEFT, TOP_RIGHT,"
                            + " BOTTOM_LEFT, BOTTOM_RIGHT or MAXIMIZED;",
                    "fx and fy (0 to 1) place a FREE window in the room around it."
                            + " Remove a line to put that screen back.")
            .translation("melnevex_core.window.config.layouts")
            .defineListAllowEmpty("windows.layouts", List.of(),
                    () -> "minecraft:generic_9x3=FREE;0.000;0.500;1.000", o -> o instanceof String);

    private static final ModConfigSpec.ConfigValue<List<? extends String>> PANELS = BUILDER
            .comment("Side panels beside container windows (the deep pack and trash):"
                    + " id=hidden;SIDE;gap;dy. SIDE is AUTO, LEFT or RIGHT;",
                    "gap is the distance from the window's side, dy the offset from its top.")
            .translation("melnevex_core.window.config.panels")
            .defineListAllowEmpty("windows.panels", List.of(),
                    () -> "melnevex_adventure:pack=0;AUTO;3;0", o -> o instanceof String);

    static final ModConfigSpec SPEC = BUILDER.build();

    // Snapshot fields behind copy-on-write: readers never lock, changes swap in a new map.
    private static volatile Map<String, WindowLayout> layouts = Map.of();
    private static volatile Map<String, PanelPlacement> panels = Map.of();
    private static volatile boolean enabled = true;

    /** Registers the config and its load/reload listeners; called by {@link ScreenWindowsClient}. */
    public static void register(IEventBus bus, ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, SPEC, "melnevex_core-windows.toml");
        bus.addListener(ModConfigEvent.Loading.class, e -> {
            // Load and reload events arrive for every config the mod registers, so only this
            // spec's events trigger a re-read.
            if (e.getConfig().getSpec() == SPEC) reload();
        });
        bus.addListener(ModConfigEvent.Reloading.class, e -> {
            if (e.getConfig().getSpec() == SPEC) reload();
        });
    }

    private static void reload() {
        try {
            Map<String, WindowLayout> readLayouts = new LinkedHashMap<>();
            for (String line : LAYOUTS.get()) {
                var entry = WindowLayout.parseEntry(line);
                // Lines that parse to a default layout are skipped, so a CENTER line at scale 1.0
                // is ignored even if its fx or fy differ.
                if (entry != null && !entry.getValue().isDefault()) {
                    readLayouts.put(entry.getKey(), entry.getValue());
                }
            }
            Map<String, PanelPlacement> readPanels = new LinkedHashMap<>();
            for (String line : PANELS.get()) {
                // The last '=' splits key from value, so "melnevex_adventure:pack=0;AUTO;3;0"
                // gives key "melnevex_adventure:pack" and value "0;AUTO;3;0"; eq > 0 rejects a
                // line with no '=' or one that starts with it.
                int eq = line.lastIndexOf('=');
                PanelPlacement p = eq > 0 ? PanelPlacement.parse(line.substring(eq + 1)) : null;
                if (p != null) readPanels.put(line.substring(0, eq).trim(), p);
            }
            // All three fields are assigned only after both lists have parsed, so a throw partway
            // through leaves the old snapshots unchanged.
            enabled = ENABLED.get();
            layouts = Collections.unmodifiableMap(readLayouts);
            panels = Collections.unmodifiableMap(readPanels);
        } catch (IllegalStateException ignored) {
            // spec not loaded yet: keep the current values
        }
    }

    public static boolean enabled() { return enabled; }

    public static WindowLayout layout(String key) {
        return layouts.getOrDefault(key, WindowLayout.DEFAULT);
    }

    /** Stores a layout; the default stores nothing (an absent line means the default placement). */
    public static void setLayout(String key, WindowLayout layout) {
        // Default maps to null so it can be compared with an absent key: storing the default for
        // an unsaved screen matches get's null and returns without saving.
        WindowLayout want = layout.isDefault() ? null : layout;
        if (Objects.equals(layouts.get(key), want)) return;
        Map<String, WindowLayout> next = new LinkedHashMap<>(layouts);
        if (want == null) next.remove(key); else next.put(key, want);
        layouts = Collections.unmodifiableMap(next);
        save();
    }

    public static PanelPlacement panel(String id) {
        return panels.getOrDefault(id, PanelPlacement.DEFAULT);
    }

    /** Stores a panel placement; the default stores nothing. */
    public static void setPanel(String id, PanelPlacement placement) {
        // panel returns DEFAULT for an absent id, so setting the default on an unsaved panel
        // changes nothing and writes nothing.
        if (placement.equals(panel(id))) return;
        Map<String, PanelPlacement> next = new LinkedHashMap<>(panels);
        if (placement.equals(PanelPlacement.DEFAULT)) next.remove(id); else next.put(id, placement);
        panels = Collections.unmodifiableMap(next);
        save();
    }

    private static void save() {
        // Setting values on an unloaded spec would fail, so saving waits for the load.
        if (!SPEC.isLoaded()) return;
        List<String> lines = new ArrayList<>();
        // The LinkedHashMap keeps insertion order, so lines are written in the order their keys
        // were first stored.
        layouts.forEach((k, v) -> lines.add(WindowLayout.entry(k, v)));
        LAYOUTS.set(lines);
        List<String> panelLines = new ArrayList<>();
        panels.forEach((k, v) -> panelLines.add(k + "=" + v.format()));
        PANELS.set(panelLines);
        SPEC.save();
    }
}
