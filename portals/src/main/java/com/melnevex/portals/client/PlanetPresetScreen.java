package com.melnevex.portals.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiButton;
import com.melnevex.core.space.celestial.SurfaceLayout;
import com.melnevex.core.time.Orbit;
import com.melnevex.portals.client.map.GuiPaint;
import com.melnevex.portals.client.map.MapView;
import com.melnevex.portals.client.map.Readout;
import com.melnevex.portals.client.map.TectonicView;
import com.melnevex.portals.dim.planet.PlanetBiome;
import com.melnevex.portals.dim.planet.PlanetBiomeSource;
import com.melnevex.portals.dim.planet.PlanetChunkGenerator;
import com.melnevex.portals.dim.planet.PlanetMap;
import com.melnevex.portals.dim.planet.PlanetModel;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.dim.planet.TectonicSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.IntStream;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.neoforged.neoforge.client.event.RegisterPresetEditorsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.jspecify.annotations.Nullable;

/**
 * Customise screen for the planet world presets. Left: the settings panel. Right: a preview of the map,
 * switchable between the land and tectonic views.
 */
public final class PlanetPresetScreen extends Screen {

    // Size options, in chunks per side.
    private static final List<Integer> SIZES = List.of(1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024);
    // Tall worlds only offer the larger sizes.
    private static final List<Integer> TALL_SIZES = SIZES.stream().filter(n -> n >= 128).toList();
    private static final List<Boolean> HEIGHTS = List.of(true, false);
    private static final List<Integer> SEAS = List.of(0, 10, 20, 30, 40, 45, 50, 55, 60, 65, 70, 80, 90, 95);
    private static final List<Integer> CONTINENTS = List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
    private static final List<Boolean> ON_OFF = List.of(true, false);
    /** Axial tilt options in degrees; 0 turns the seasons off. */
    private static final List<Float> TILTS = List.of(0f, 12f, Orbit.DEFAULT.tilt(), 35f);
    /** Year length options in days. */
    private static final List<Integer> YEARS = List.of(48, 96, 192);

    /** Settings used when the world does not have a planet generator yet. */
    static final PlanetSettings DEFAULT = new PlanetSettings(
            0L, 256, 256, PlanetSettings.Terrain.HILLS, PlanetSettings.Climate.PLANET, 55, true, true, 2, 5,
            true, PlanetSettings.BiomeSize.NORMAL);

    private static final int MAP_PIXELS = 256;
    private static final int ROW = 21;
    private static final int BUTTON_H = 18;
    private static final int PAD = 6;

    private final CreateWorldScreen parent;
    private long worldSeed;
    private PlanetSettings settings;
    private final boolean offersTall; // opened on a tall planet: offers the height row and the tectonic options
    private boolean relayout;
    /** True while the left column shows the tectonic-plate knobs instead of the generation ones. */
    private boolean tectonicSettings;
    /** What the map currently draws: 0 the land, 1 and 2 the tectonic views. */
    private int previewMode = 2;
    /** Pinned cell, or -1. Right-click a pinned cell again to release it. */
    private int selectedI = -1, selectedJ;
    private UiButton previewButton;
    private final List<PlanetChoice<?>> choices = new ArrayList<>();
    private final PlanetMapTexture texture = new PlanetMapTexture("customize");
    private @Nullable CompletableFuture<Preview> drawing;
    private @Nullable Preview shown;

    private int panelX, panelY, panelW, panelH;
    private int mapAreaX, mapAreaY, mapAreaW, mapAreaH;

    /** The create-world screen already handled, so the Planet preselection happens only once per screen. */
    private static WeakReference<CreateWorldScreen> defaulted = new WeakReference<>(null);

    static void register(RegisterPresetEditorsEvent event) {
        event.register(PlanetWorlds.WORLD_TYPE, PlanetPresetScreen::new);
        event.register(PlanetWorlds.TALL_WORLD_TYPE, PlanetPresetScreen::new);
        event.register(PlanetWorlds.COMPACT_WORLD_TYPE, PlanetPresetScreen::new);
        event.register(PlanetWorlds.DEEP_WORLD_TYPE, PlanetPresetScreen::new);
    }

    // Preselect our Planet entry when the create-world screen opens on the Normal type with no seed.
    static void preferPlanet(ScreenEvent.Opening event) {
        // The weak reference remembers which create-world screen was already handled without
        // keeping it alive. The same screen fires Opening again when this editor returns to it, so
        // without the check a player's later change back to Normal would be overridden.
        if (!(event.getNewScreen() instanceof CreateWorldScreen screen) || defaulted.get() == screen) {
            return;
        }
        defaulted = new WeakReference<>(screen);
        WorldCreationUiState state = screen.getUiState();
        Holder<WorldPreset> type = state.getWorldType().preset();
        // Only an untouched screen is changed: the seed box must be empty and the type still
        // Normal. A null preset counts as "something else".
        if (!state.getSeed().isEmpty() || type == null || !type.is(WorldPresets.NORMAL)) {
            return; // the player already chose something else
        }
        // If no Planet entry is in the normal list, nothing happens and Normal stays selected.
        state.getNormalPresetList().stream()
                .filter(entry -> entry.preset() != null && entry.preset().is(PlanetWorlds.WORLD_TYPE))
                .findFirst()
                .ifPresent(state::setWorldType);
    }

    private PlanetPresetScreen(CreateWorldScreen parent, WorldCreationContext context) {
        super(Component.translatable("melnevex_portals.planet.customize.title"));
        this.parent = parent;
        this.worldSeed = context.options().seed();
        ChunkGenerator overworld = context.selectedDimensions().overworld();
        // Start from the current planet settings, or the defaults for any other generator.
        this.settings = overworld instanceof PlanetChunkGenerator planet
                ? planet.settings().current() : DEFAULT;
        // offersTall is fixed for the screen's lifetime from the settings it opened with.
        // Switching the height row later does not remove the Tall-only controls.
        this.offersTall = settings.isTall();
        // Tall worlds open on the last tectonic view, others on the land view.
        this.previewMode = offersTall ? 2 : 0;
    }

    // -------------------------------------------------------------------------------------------
    // Layout
    // -------------------------------------------------------------------------------------------

    private static Component in(String key, Object... args) {
        return Component.translatable("melnevex_portals.planet.customize." + key, args);
    }

    @Override
    protected void init() {
        choices.clear();
        int columns = 2;
        int colW = width >= 560 ? 100 : 90;
        panelW = columns * colW + (columns - 1) * 4 + 12;
        // Two extra rows on Tall, for the height row and the layout/centre row. The tectonic
        // sub-page fits inside the same count.
        int rows = offersTall ? 11 : 9; // + Tall's height and layout rows
        panelH = PAD + rows * ROW + 12 + PAD;
        panelX = 10;
        // Centred vertically above the 30-pixel footer, but never above y=26, where the title
        // sits.
        panelY = Math.max(26, (height - 30 - panelH) / 2 + 6);

        int col1 = panelX + PAD;
        int col2 = col1 + colW + 4;
        // The first row starts 12 pixels lower to leave room for the eyebrow drawn in
        // extractBackground.
        int row = panelY + PAD + 12; // under the "Settings" eyebrow

        int colW2 = colW * 2 + 4;

        if (offersTall) {
            choice(col1, row, colW2, in("height"), HEIGHTS, PlanetSettings::isTall,
                    t -> in("height." + (t ? "tall" : "classic")),
                    t -> in("height." + (t ? "tall" : "classic") + ".tip"), t -> {
                        change(height(t));
                        relayout = true; // the Tall-only rows appear/disappear
                    });
            row += ROW;
        }

        if (tectonicSettings && offersTall) {
            // The plates' own knobs swap in for the land ones, like a sub-page of the menu.
            addRenderableWidget(new UiButton(col1, row, colW2, BUTTON_H,
                    in("back_settings"), UiButton.Style.SECONDARY, () -> 0xFFFFB319, () -> {
                        tectonicSettings = false;
                        relayout = true;
                    }));
            row += ROW;
            // The plate count is capped by the world size. A size change must therefore rebuild
            // this list, which change() does.
            int maximum = TectonicSettings.maxFor(settings.sizeX(), settings.sizeZ());
        choice(col1, row, colW2, in("plates"), counts(maximum), s -> s.tectonics().total(),
                n -> n == 0 ? CommonComponents.OPTION_OFF : Component.literal(n.toString()),
                n -> in("plates.tip", maximum),
                n -> change(settings.withTectonics(settings.tectonics().withTotal(n))));
            row += ROW;
            // The per-kind counts range up to the current total. Changing the total rebuilds them,
            // again through change().
            choice(col1, row, colW2, in("continental"), counts(settings.tectonics().total()),
                    s -> s.tectonics().continental(), n -> Component.literal(n.toString()),
                    n -> in("continental.tip"), n -> change(settings.withTectonics(settings.tectonics().withContinental(n))));
            row += ROW;
        choice(col1, row, colW2, in("oceanic"), counts(settings.tectonics().total()),
                    s -> s.tectonics().oceanic(), n -> Component.literal(n.toString()),
                    n -> in("oceanic.tip"), n -> change(settings.withTectonics(settings.tectonics().withOceanic(n))));
            row += ROW;
        choice(col1, row, colW2, in("mixed"), counts(settings.tectonics().total()),
                    s -> s.tectonics().mixed(), n -> Component.literal(n.toString()),
                    n -> in("mixed.tip"), n -> change(settings.withTectonics(settings.tectonics().withMixed(n))));
            row += ROW;
        } else {
            // Left: generation. Right column: the Tall-only tectonic entry point.
            choice(col1, row, offersTall ? colW : colW2, in("style"), Style.PICKS, Style::of,
                    s -> in("style." + s.id()), s -> in("style." + s.id() + ".tip"), s -> change(s.apply(settings)));
            if (offersTall) {
                addRenderableWidget(new UiButton(col2, row, colW, BUTTON_H,
                        in("tectonics"), UiButton.Style.SECONDARY, () -> 0xFFFFB319, () -> {
                            tectonicSettings = true;
                            relayout = true;
                        }));
            }
            row += ROW;

            // Tall worlds are limited to sizes of 128 chunks and up.
            List<Integer> sizes = settings.isTall() ? TALL_SIZES : SIZES;
            // withCurrent keeps an out-of-list size selectable. For example, 200 on a Classic
            // world gives 1…128, 200, 256….
            choice(col1, row, colW, in("size"), withCurrent(sizes, settings.sizeX()), PlanetSettings::sizeX, n -> in("size.value", n),
                    n -> in("size.tip", Ui.grouped(n * 16L)),
                    n -> change(Shape.of(settings).apply(settings.withSize(n, n))));
            // Shape derives from the current sizes, so a pair that is neither square nor 2:1 still
            // shows as SQUARE.
            choice(col2, row, colW, in("shape"), Arrays.asList(Shape.values()), Shape::of,
                    s -> in("shape." + s.id()), s -> in("shape." + s.id() + ".tip"),
                    s -> change(s.apply(settings)));
            row += ROW;

            choice(col1, row, colW, in("continents"), CONTINENTS, PlanetSettings::continents,
                    n -> Component.literal(Integer.toString(n)), n -> in("continents.tip"), n -> change(settings.withContinents(n)));
            choice(col2, row, colW, in("ocean"), withCurrent(SEAS, settings.ocean()), PlanetSettings::ocean,
                    n -> in("ocean.value", n), n -> in("ocean.tip"), n -> change(settings.withOcean(n)));
            row += ROW;

            choice(col1, row, colW2, in("terrain"), Arrays.asList(PlanetSettings.Terrain.values()), PlanetSettings::terrain,
                    t -> Component.translatable("melnevex_portals.planet.terrain." + t.id()),
                    t -> in("terrain." + t.id() + ".tip"), t -> change(settings.withTerrain(t)));
            row += ROW;

        choice(col1, row, colW2, in("climate"), Arrays.asList(PlanetSettings.Climate.values()), PlanetSettings::climate,
                    c -> Component.translatable("melnevex_portals.planet.climate." + c.id()),
                    c -> in("climate." + (c.bands() ? "planet" : "band") + ".tip",
                            Component.translatable("melnevex_portals.planet.climate." + c.id())),
                    c -> change(settings.withClimate(c)));
            row += ROW;

        choice(col1, row, colW, in("biomes"), Arrays.asList(PlanetSettings.BiomeSize.values()),
                    PlanetSettings::biomes, b -> in("biomes." + b.id()), b -> in("biomes.tip"),
                    b -> change(settings.withBiomes(b)));
            choice(col2, row, colW, in("rivers"), ON_OFF, PlanetSettings::rivers,
                    PlanetPresetScreen::onOff, b -> in("rivers.tip"), b -> change(settings.withRivers(b)));
            row += ROW;

        choice(col1, row, colW, in("caves"), ON_OFF, PlanetSettings::caves,
                    PlanetPresetScreen::onOff, b -> in("caves.tip"), b -> change(settings.withCaves(b)));
            choice(col2, row, colW, in("structures"), ON_OFF, PlanetSettings::structures,
                    PlanetPresetScreen::onOff, b -> in("structures.tip"), b -> change(settings.withStructures(b)));
            row += ROW;

        // The shown value is 0 whenever seasons are inactive, whatever tilt is stored. Picking 0
        // only turns seasons off and leaves the tilt as it was.
        choice(col1, row, colW, in("seasons"), withCurrentTilt(settings.orbit()),
                    s -> s.orbit().active() ? s.orbit().tilt() : 0f,
                    t -> t == 0f ? CommonComponents.OPTION_OFF
                            : in("seasons.value", String.format(Locale.ROOT, "%.0f", t)),
                    t -> in("seasons.tip"),
                    t -> change(settings.withOrbit(t == 0f ? settings.orbit().withSeasons(false)
                            : settings.orbit().withSeasons(true).withTilt(t))));
        choice(col2, row, colW, in("year"), withCurrent(YEARS, settings.orbit().yearDays()),
                    s -> s.orbit().yearDays(), n -> in("year.value", n), n -> in("year.tip"),
                    n -> change(settings.withOrbit(settings.orbit().withYearDays(n))));
            row += ROW;
        }

        // Both checks are needed: offersTall keeps the row count, and settings.isTall() hides the
        // layout rows after switching to Classic.
        if (offersTall && settings.isTall()) {
            // Tall-only rows: the surface layout and the traversable centre.
        choice(col1, row, colW, in("layout"), Arrays.asList(SurfaceLayout.values()), PlanetSettings::layout,
                    l -> in("layout." + l.id()), l -> in("layout.tip", l.minY(), l.maxY()),
                    l -> change(settings.withLayout(l)));
            choice(col2, row, colW, in("centre"), ON_OFF, PlanetSettings::traversableCentre,
                    PlanetPresetScreen::onOff,
                    b -> in("centre.tip", settings.layout().minY()),
                    b -> change(settings.withTraversableCentre(b)));
            row += ROW;
        }

        UiButton reroll = new UiButton(col1, row, colW2, BUTTON_H,
                in("new_map"), UiButton.Style.SECONDARY, () -> 0xFFFFB319, this::reroll);
        reroll.setTooltip(Tooltip.create(in("new_map.tip")));
        addRenderableWidget(reroll);

        int ftY = height - 26;
        addRenderableWidget(new UiButton(width - 10 - 90, ftY, 90, 20,
                CommonComponents.GUI_DONE, UiButton.Style.PRIMARY, () -> 0xFFFFB319, () -> {
                    // Settings are written to the parent only on Done. Cancel and Escape just
                    // return, discarding every change.
                    apply();
                    onClose();
                }));
        addRenderableWidget(new UiButton(width - 10 - 90 - 6 - 90, ftY, 90, 20,
                CommonComponents.GUI_CANCEL, UiButton.Style.SECONDARY, () -> 0xFFFFB319, this::onClose));

        mapAreaX = panelX + panelW + 14;
        mapAreaY = 50; // room for the view switch above
        mapAreaW = width - 12 - mapAreaX;
        // Leaves 32 pixels under the map for the size and hover lines, plus 24 more on Tall for
        // the legend line.
        mapAreaH = ftY - (offersTall ? 56 : 32) - mapAreaY; // under the stats (+ legend line on Tall)
        previewButton = addRenderableWidget(new UiButton(mapAreaX, 28, mapAreaW, BUTTON_H,
                previewLabel(), UiButton.Style.SECONDARY, () -> 0xFFFFB319, () -> {
                    // Cycles 0 → 1 → 2 → 0. The finished map is recoloured in place, with no new
                    // render.
                    previewMode = (previewMode + 1) % 3;
                    selectedI = -1; // an inspection holds one field's values; this is another picture
                    previewButton.setMessage(previewLabel());
                    if (shown != null) {
                        showTexture(shown.map());
                    }
                }));
        previewButton.setTooltip(Tooltip.create(TectonicView.tr("teeth")));
    }

    private <T> void choice(int x, int y, int w, Component name, List<T> options,
                            Function<PlanetSettings, T> value,
                            Function<T, Component> shown,
                            Function<T, Component> tip, Consumer<T> apply) {
        // Every choice is kept so change() can refresh all of them after any one edits the
        // settings.
        choices.add(addRenderableWidget(new PlanetChoice<>(
                x, y, w, BUTTON_H, name, options, () -> value.apply(settings), shown, tip, apply)));
    }

    private static Component onOff(boolean value) {
        return value ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF;
    }

    /** Presets with the tilt currently set folded in, so opening a world never shows a blank setting. */
    private static List<Float> withCurrentTilt(Orbit orbit) {
        float current = orbit.active() ? orbit.tilt() : 0f;
        // Exact float comparison. A stored tilt of 23.4 when the preset is 23.5 adds a fifth
        // entry.
        if (TILTS.contains(current)) {
            return TILTS;
        }
        List<Float> out = new ArrayList<>(TILTS);
        out.add(current);
        // A null comparator sorts in natural order, so the added tilt lands between its
        // neighbours.
        out.sort(null);
        return out;
    }

    /** Presets with the current value folded in, so a value outside the list shows instead of defaulting. */
    private static List<Integer> withCurrent(List<Integer> presets, int current) {
        if (presets.contains(current)) {
            return presets;
        }
        List<Integer> out = new ArrayList<>(presets);
        out.add(current);
        // The current value is inserted in order, so the control still steps through values in
        // ascending order.
        out.sort(Integer::compare);
        return out;
    }

    private static List<Integer> counts(int max) {
        // Always includes 0, so max 0 yields the single option [0].
        return IntStream.rangeClosed(0, max).boxed().toList();
    }

    private Component previewLabel() {
        return in("view." + previewMode);
    }

    /** Shows a finished map's chosen picture; the raw land reuses the map's own pixels. */
    private void showTexture(PlanetMap map) {
        // Mode 1 and mode 2 map to TectonicView views 0 and 1.
        texture.show(map, previewMode == 0 ? map.colors() : TectonicView.colors(map, previewMode - 1));
    }

    // -------------------------------------------------------------------------------------------
    // Choices
    // -------------------------------------------------------------------------------------------

    /** The one place a change lands, so a new change can never forget to request a rebuild. */
    private void change(PlanetSettings next) {
        // Only these inputs feed the option lists built in init(), through maxFor and counts.
        // Other changes just refresh the displayed values.
        if (!next.tectonics().equals(settings.tectonics()) || next.sizeX() != settings.sizeX()
                || next.sizeZ() != settings.sizeZ()) {
            relayout = true; // only these change the widget set (the others only change value()'s output)
        }
        // Any change drops the pin, even one, like the orbit, that does not redraw the map.
        selectedI = -1; // knobs and generation change the world under a pinned cell
        settings = next;
        choices.forEach(PlanetChoice::refresh);
    }

    private PlanetSettings height(boolean tall) {
        if (!tall) {
            return settings.withGeneration(2);
        }
        PlanetSettings next = settings.withGeneration(3);
        // Below the smallest tall size, jump to 512 while keeping the chosen shape.
        return next.sizeX() >= TALL_SIZES.getFirst()
                ? next
                : Shape.of(next).apply(next.withSize(512, 512));
    }

    /** Applies a style directly, without going through the widgets. */
    void demo(Style style) {
        // The choice widgets are not refreshed here.
        settings = style.apply(settings);
    }

    /** Picks a fresh random world seed and writes it into the parent screen's seed box. */
    private void reroll() {
        worldSeed = WorldOptions.randomSeed();
        // The seed is passed to the parent as text, so it also shows in the parent's seed box.
        parent.getUiState().setSeed(Long.toString(worldSeed));
    }

    private void apply() {
        // settings.current() is what gets stored, matching what the constructor reads back through
        // settings().current().
        PlanetSettings chosen = settings.current();
        parent.getUiState().updateDimensions((registries, dimensions) -> {
            Holder.Reference<DimensionType> type = registries.lookupOrThrow(Registries.DIMENSION_TYPE)
                    .getOrThrow(chosen.isTall() ? PlanetWorlds.typeFor(chosen) : BuiltinDimensionTypes.OVERWORLD);
            PlanetChunkGenerator generator = new PlanetChunkGenerator(
                    new PlanetBiomeSource(registries.lookupOrThrow(Registries.BIOME), chosen), chosen, true);
            // Only the overworld entry is replaced; the other dimensions are passed through.
            return new WorldDimensions(WorldDimensions.withOverworld(dimensions.dimensions(), type, generator));
        });
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(parent);
    }

    @Override
    public void removed() {
        // Frees the preview texture whenever the screen goes away, whether by Done, Cancel or
        // Escape.
        texture.close();
    }

    // -------------------------------------------------------------------------------------------
    // Drawing
    // -------------------------------------------------------------------------------------------

    private void keepMapCurrent() {
        // At most one render runs at a time. A finished result is shown even if the settings have
        // moved on since, and the check below then starts the next render.
        if (drawing != null && drawing.isDone()) {
            // getNow(null) yields null for a render that completed exceptionally, so a failed
            // render is dropped and retried on the next frame.
            Preview done = drawing.getNow(null);
            drawing = null;
            if (done != null) {
                showTexture(done.map());
                selectedI = -1; // inspection coordinates belong to one map, not the one now on screen
                shown = done;
            }
        }
        // the orbit does not change the map, so it is left out of the comparison
        boolean upToDate = shown != null && shown.settings().withOrbit(settings.orbit()).equals(settings)
                && shown.seed() == worldSeed;
        if (!upToDate && drawing == null) {
            // Preview keeps the raw settings for the up-to-date check, while the model is built
            // from current() with the terrain seed mixed in.
            PlanetSettings wanted = settings;
            PlanetSettings s = wanted.current();
            // Copied to locals so the background task does not read fields that the UI thread
            // keeps changing.
            long seed = worldSeed;
            drawing = CompletableFuture.supplyAsync(() -> {
                PlanetModel model = new PlanetModel(
                        s.withSeed(PlanetWorlds.terrainSeed(seed, s.seed())));
                return new Preview(PlanetMap.render(model, MAP_PIXELS), model.arrival(), wanted, seed);
            }, Util.backgroundExecutor());
        }
    }

    /** Map rect fit to the area keeping aspect; returns {x, y, w, h}. */
    private int[] mapRect(PlanetMap map) {
        // Fits while keeping the aspect ratio. For a 256×128 map in a 300×200 area, the scale is
        // min(1.17, 1.56) ≈ 1.17, giving 300×150 centred 25 pixels down.
        double scale = Math.min((double) mapAreaW / map.width, (double) mapAreaH / map.height);
        int w = (int) (map.width * scale);
        int h = (int) (map.height * scale);
        return new int[]{mapAreaX + (mapAreaW - w) / 2, mapAreaY + (mapAreaH - h) / 2, w, h};
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        super.extractBackground(g, mx, my, partialTick);
        Ui.panel(g, panelX, panelY, panelW, panelH);
        Ui.eyebrow(g, font, in("settings").getString().toUpperCase(Locale.ROOT),
                panelX + PAD + 1, panelY + PAD, 0xFFA0937D);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        if (relayout) {
            relayout = false;
            // Rebuilding inside a widget's own click handler would replace the widget set
            // mid-event, so it is deferred to the next frame.
            this.rebuildWidgets(); // widget changes land after the click that asked for them
        }
        keepMapCurrent();
        super.extractRenderState(g, mx, my, partialTick);

        g.centeredText(font, title, width / 2, 9, 0xFFF1E6D0);

        Preview preview = shown;
        if (preview != null && texture.ready()) {
            PlanetMap map = preview.map();
            int[] r = mapRect(map);
            int tx = r[0], ty = r[1], tw = r[2], th = r[3];

            // Drop shadow offset by 3 pixels, then a one-pixel dark frame, drawn before the map
            // goes on top.
            g.fill(tx + 3, ty + 3, tx + tw + 3 + 1, ty + th + 3 + 1, 0x99000000);
            g.fill(tx - 1, ty - 1, tx + tw + 1, ty + th + 1, 0xFF0E0C0A);
            g.blit(texture.id(), tx, ty, tx + tw, ty + th, 0f, 1f, 0f, 1f);
            // The old map stays up while a new one renders, and right-click pinning is refused in
            // that state.
            if (drawing != null) { // a newer map is being drawn: dim the old one until it lands
                g.fill(tx, ty, tx + tw, ty + th, 0x66000000);
            }

            // Continent names on the land view, or when the map has no tectonics to show.
            if (previewMode == 0 || map.tectonics == null) {
                for (PlanetMap.Label label : map.labels) {
                    int lx = tx + Math.round(label.x() * tw / map.width);
                    int ly = ty + Math.round(label.y() * th / map.height);
                    Component name = Component.literal(label.name());
                    Ui.textOutlined(g, font, name, lx - font.width(name) / 2, ly - 4, 0xFFF1E6D0, 0xFF000000);
                }
            }

            // Tectonic overlay, clipped to the map.
            if (previewMode != 0) {
                g.enableScissor(tx, ty, tx + tw, ty + th);
                TectonicView.paint(new GuiPaint(g, font), map,
                        new MapView(map.blocksX / 2.0, map.blocksZ / 2.0, (double) tw / map.blocksX, tx, ty, tw, th,
                                map.blocksX, map.blocksZ, map.width, map.height));
                g.disableScissor();
            }

            // Widened to long so that block coordinate × pixel width cannot overflow int on the
            // largest worlds.
            int sx = tx + (int) ((long) preview.arrival()[0] * tw / map.blocksX);
            int sy = ty + (int) ((long) preview.arrival()[2] * th / map.blocksZ);
            spawnMarker(g, sx, sy);

            // Below the map: the world size, then the hovered cell.
            int info = ty + th + 6;
            int room = mapAreaX + mapAreaW - tx;
            PlanetSettings s = preview.settings();
            Component size = in("blocks", Ui.grouped(s.blocksX()), Ui.grouped(s.blocksZ()),
                    Math.max(1, Math.round(s.blocksX() / 4.3f / 60)));
            Ui.ticker(g, font, size.getString(), tx, info, room, 0xFFCDBFA5);

            if (mx >= tx && mx < tx + tw && my >= ty && my < ty + th) {
                // Screen pixel to map cell, with the same integer scaling mouseClicked uses, so
                // hover and pin agree on the cell.
                int i = (mx - tx) * map.width / tw;
                int j = (my - ty) * map.height / th;
                Ui.ticker(g, font, hover(map, i, j).getString(), tx, info + 11, room, 0xFFF1E6D0);
                // the hover readout only shows while no cell is pinned
                if (previewMode != 0 && selectedI < 0) {
                    drawTectonicReadout(g, map, i, j, tx, ty, tw, th);
                }
            } else {
                // Hint for the current view while the cursor is off the map.
                Component hint = previewMode == 0 ? in("edge") : TectonicView.tr("inspect");
                Ui.ticker(g, font, hint.getString(), tx, info + 11, room, 0xFFA0937D);
            }

            // One-line legend for the tectonic views on Tall.
            if (offersTall && previewMode != 0 && map.tectonics != null) {
                TectonicView.compactLegend(g, font, mapAreaX, info + 23, mapAreaW);
            }
            // the pinned cell's readout
            if (previewMode != 0 && selectedI >= 0) {
                drawTectonicReadout(g, map, selectedI, selectedJ, tx, ty, tw, th);
            }
        } else {
            g.centeredText(font, in("drawing"),
                    mapAreaX + mapAreaW / 2, mapAreaY + mapAreaH / 2, 0xFFCDBFA5);
        }

        // Seed readout, bottom-right, clear of the Done/Cancel buttons.
        Ui.textRight(g, font, in("seed", Long.toString(worldSeed)),
                width - 10 - 90 - 6 - 90 - 8, height - 20, 0xFFA0937D, false);
    }

    /**
     * The tectonic values of cell (i, j), drawn at the map's top-right corner, with the cross-section below
     * them while there is room for it.
     */
    private void drawTectonicReadout(GuiGraphicsExtractor g, PlanetMap map, int i, int j,
                                     int tx, int ty, int tw, int th) {
        List<Readout.Line> lines = TectonicView.lines(map, i, j);
        int w = Readout.width(font, lines);
        int h = Readout.height(lines);
        // Right-aligned to the map with a 3-pixel inset, but clamped so it never starts left of
        // the map area.
        int x = Math.max(mapAreaX, tx + tw - w - 3);
        g.nextStratum(); // the read-out stands over the map
        Readout.draw(g, font, lines, x, ty + 3);
        // The cross-section is drawn only if at least 63 pixels of map height remain under the
        // values.
        if (h + 63 < th) {
            TectonicView.section(g, font, map, i, j, x, ty + 3 + h + 3, w);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Anything the widgets take is theirs (and the map under them never sees it: no through-panel).
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        // Only a right-click on a tectonic view of a settled map pins a cell. Left-clicks pass
        // through unused.
        if (previewMode == 0 || shown == null || drawing != null || event.button() != 1) {
            return false;
        }
        PlanetMap map = shown.map();
        int[] r = mapRect(map);
        if (event.x() < r[0] || event.x() >= r[0] + r[2] || event.y() < r[1] || event.y() >= r[1] + r[3]) {
            return false;
        }
        // Coordinates are truncated toward zero. The bounds check above keeps them inside
        // 0…width-1 and 0…height-1.
        int i = (int) ((event.x() - r[0]) * map.width / r[2]);
        int j = (int) ((event.y() - r[1]) * map.height / r[3]);
        if (selectedI == i && selectedJ == j) {
            selectedI = -1; // the second click of the same spot releases it
        } else {
            selectedI = i;
            selectedJ = j;
        }
        return true;
    }

    private static Component hover(PlanetMap map, int i, int j) {
        PlanetBiome biome = map.biomeAt(i, j);
        // Uses the cell's centre. On a 4096-block world drawn 256 cells wide, cell 0 reads block
        // 8.
        int bx = (int) ((i + 0.5) * map.blocksX / map.width);
        int bz = (int) ((j + 0.5) * map.blocksZ / map.height);
        int continent = map.continentAt(i, j);
        // Sea and islands with no labelled continent fall back to the generic names.
        String land = map.labels.stream().filter(l -> l.continent() == continent).map(PlanetMap.Label::name)
                .findFirst().orElse(null);
        Component where = land != null ? Component.literal(land)
                : in(biome.isSea() ? "open_sea" : "island");
        return in("hover", where, Component.translatable(biome.translationKey()), bx, bz);
    }

    /** Diamond marker at the spawn point. */
    static void spawnMarker(GuiGraphicsExtractor g, int x, int y) {
        // A dark diamond 7 pixels wide at the middle row, then a gold one 5 pixels wide drawn over
        // it, leaving a one-pixel outline.
        for (int d = 0; d <= 3; d++) {
            g.fill(x - (3 - d), y - d - 1, x + (3 - d) + 1, y - d, 0xFF0E0C0A);
        }
        for (int d = 0; d <= 3; d++) {
            g.fill(x - (3 - d), y + d - 1, x + (3 - d) + 1, y + d, 0xFF0E0C0A);
        }
        for (int d = 0; d <= 2; d++) {
            g.fill(x - (2 - d), y - d - 1, x + (2 - d) + 1, y - d, 0xFFFFB319);
        }
        for (int d = 0; d <= 2; d++) {
            g.fill(x - (2 - d), y + d - 1, x + (2 - d) + 1, y + d, 0xFFFFB319);
        }
    }

    // -------------------------------------------------------------------------------------------

    /** Land styles. Each is continents + ocean + terrain; applying one sets all three and turns rivers on. */
    enum Style {
        CONTINENTS(5, 55, PlanetSettings.Terrain.HILLS),
        PANGAEA(1, 45, PlanetSettings.Terrain.HILLS),
        ARCHIPELAGO(7, 65, PlanetSettings.Terrain.ISLANDS),
        HIGHLANDS(4, 50, PlanetSettings.Terrain.MOUNTAINS),
        FLATLANDS(3, 40, PlanetSettings.Terrain.FLAT),
        WATER(2, 85, PlanetSettings.Terrain.ISLANDS),
        /** Settings that match no style: not offered as a pick, and applying it changes nothing. */
        CUSTOM(0, 0, null);

        /**
         * CUSTOM is the only style without terrain, so it is the one kept out of the picks.
         */
        static final List<Style> PICKS = Arrays.stream(values()).filter(s -> s.terrain != null).toList();

        final int continents, ocean;
        final PlanetSettings.@Nullable Terrain terrain;

        Style(int continents, int ocean, PlanetSettings.@Nullable Terrain terrain) {
            this.continents = continents;
            this.ocean = ocean;
            this.terrain = terrain;
        }

        PlanetSettings apply(PlanetSettings s) {
            if (terrain == null) {
                return s;
            }
            return s.withContinents(continents).withOcean(ocean).withTerrain(terrain).withRivers(true);
        }

        static Style of(PlanetSettings s) {
            for (Style style : values()) {
                // A style matches only with rivers on, since apply() always turns them on. The
                // same numbers with rivers off read as CUSTOM.
                if (style.terrain != null && style.continents == s.continents() && style.ocean == s.ocean()
                        && style.terrain == s.terrain() && s.rivers()) {
                    return style;
                }
            }
            return CUSTOM;
        }

        String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Aspect of the world: square, or twice as wide as it is long. */
    enum Shape {
        SQUARE, WIDE;

        static Shape of(PlanetSettings s) {
            // WIDE means exactly 2:1. A wide world of size 1 applies to 1×1 and therefore reads
            // back as SQUARE.
            return s.sizeZ() * 2 == s.sizeX() ? WIDE : SQUARE;
        }

        PlanetSettings apply(PlanetSettings s) {
            // Z is derived from X, never the other way round. Max(1, …) keeps the 1-chunk wide
            // world from reaching 0.
            return s.withSize(s.sizeX(), this == WIDE ? Math.max(1, s.sizeX() / 2) : s.sizeX());
        }

        String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * arrival is read as block x at index 0 and z at index 2. settings are the un-current()
     * settings, for comparison with the live ones.
     */
    private record Preview(PlanetMap map, int[] arrival, PlanetSettings settings, long seed) {
    }
}
