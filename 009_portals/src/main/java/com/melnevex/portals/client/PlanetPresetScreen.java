/*
 * Builds the planet world customize screen for Create World and writes the chosen settings back
 * into that screen's world settings. register attaches the editor to both planet presets, and
 * preferPlanet switches a freshly opened Create World screen to the planet preset. Every panel
 * choice reads the shared settings field and replaces it through change, which refreshes all
 * choices. On each frame extractRenderState calls keepMapCurrent, which starts a background render
 * whenever the shown preview's settings or seed differ from the current ones, and swaps the result
 * in when it finishes. Done calls apply, which rebuilds the overworld generator from the settings,
 * before returning to the parent screen.
 */
package com.melnevex.portals.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiButton;
import com.melnevex.portals.dim.planet.PlanetBiome;
import com.melnevex.portals.dim.planet.PlanetBiomeSource;
import com.melnevex.portals.dim.planet.PlanetChunkGenerator;
import com.melnevex.portals.dim.planet.PlanetMap;
import com.melnevex.portals.dim.planet.PlanetModel;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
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
 * World preset editor for planet worlds: a panel of choices on the left and a live map preview,
 * drawn on a background thread, on the right.
 */
public final class PlanetPresetScreen extends Screen {
    /**
     * Size steps for the Size choice; TALL_SIZES keeps only the steps from 128 up, so tall worlds
     * are offered 128, 256, 512 and 1024.
     */
    private static final List<Integer> SIZES = List.of(1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024);
    private static final List<Integer> TALL_SIZES = SIZES.stream().filter(s -> s >= 128).toList();
    /**
     * Value lists handed to the choices in this order, with true listed first for both height and
     * the on/off switches.
     */
    private static final List<Boolean> HEIGHTS = List.of(true, false);
    private static final List<Integer> SEAS = List.of(0, 10, 20, 30, 40, 45, 50, 55, 60, 65, 70, 80, 90, 95);
    private static final List<Integer> CONTINENTS = List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
    private static final List<Boolean> ON_OFF = List.of(true, false);

    /**
     * Starting settings when the parent's overworld generator is not a planet generator.
     */
    static final PlanetSettings DEFAULT = new PlanetSettings(
            0, 256, 256, PlanetSettings.Terrain.HILLS, PlanetSettings.Climate.PLANET, 55, true, true, 2, 5, true, PlanetSettings.BiomeSize.NORMAL);

    private static final int MAP_PIXELS = 256;
    private static final int ROW = 21;
    private static final int BUTTON_H = 18;
    private static final int PAD = 6;

    private static final int TITLE_TOP = 9;
    private static final int ACCENT = 0xFFFFB319;
    private static final int HEADING = 0xFFF1E6D0;
    private static final int MUTED = 0xFFCDBFA5;
    private static final int DIM = 0xFFA0937D;
    private static final int FRAME = 0xFF0E0C0A;

    private final CreateWorldScreen parent;
    private long worldSeed;
    private PlanetSettings settings;
    /**
     * Fixed at construction from the starting settings, so the height row exists only for worlds
     * that began tall and stays after switching to classic, letting the player switch back.
     */
    private final boolean offersTall;
    /** Set when the height choice changes the panel layout; the widgets are rebuilt on the next frame. */
    private boolean relayout;
    /**
     * Every choice widget built by init, refreshed together on each change; cleared at the start
     * of init so a rebuild keeps no stale widgets.
     */
    private final List<PlanetChoice<?>> choices = new ArrayList<>();

    private final PlanetMapTexture texture = new PlanetMapTexture("customize");
    /**
     * The pending background render; keepMapCurrent starts a new one only while this is null, so
     * at most one runs at a time.
     */
    private @Nullable CompletableFuture<Preview> drawing;
    /** What is actually on screen. */
    private @Nullable Preview shown;

    private int panelX, panelY, panelW, panelH;
    private int mapAreaX, mapAreaY, mapAreaW, mapAreaH;

    /** The Create World screen that has already been offered the planet type, so each one is only
     *  defaulted once. */
    private static WeakReference<CreateWorldScreen> defaulted = new WeakReference<>(null);

    static void register(RegisterPresetEditorsEvent event) {
        event.register(PlanetWorlds.WORLD_TYPE, PlanetPresetScreen::new);
        event.register(PlanetWorlds.TALL_WORLD_TYPE, PlanetPresetScreen::new);
    }

    /** Switches a fresh Create World screen from Normal to the planet preset when no seed has been
     *  entered. See {@link #defaulted}. */
    static void preferPlanet(ScreenEvent.Opening event) {
        // Ignores other screens and the Create World screen already handled, so coming back to it
        // from this editor does not override the type the player picked.
        if (!(event.getNewScreen() instanceof CreateWorldScreen screen) || defaulted.get() == screen) {
            return;
        }
        // Held weakly so remembering the screen does not keep it alive after it is discarded.
        defaulted = new WeakReference<>(screen);

        WorldCreationUiState state = screen.getUiState();
        Holder<WorldPreset> type = state.getWorldType().preset();
        // Only a blank seed on the Normal preset counts as untouched; if the planet entry is
        // absent from the normal list, nothing changes.
        if (state.getSeed().isEmpty() && type != null && type.is(WorldPresets.NORMAL)) {
            state.getNormalPresetList().stream()
                    .filter(entry -> entry.preset() != null && entry.preset().is(PlanetWorlds.WORLD_TYPE))
                    .findFirst()
                    .ifPresent(state::setWorldType);
        }
    }

    private PlanetPresetScreen(CreateWorldScreen parent, WorldCreationContext context) {
        super(Component.translatable("melnevex_portals.planet.customize.title"));
        this.parent = parent;
        this.worldSeed = context.options().seed();
        ChunkGenerator overworld = context.selectedDimensions().overworld();
        // Starts from the generator's current settings when the world already uses a planet
        // generator, otherwise from DEFAULT.
        this.settings = overworld instanceof PlanetChunkGenerator planet ? planet.settings().current() : DEFAULT;
        this.offersTall = settings.isTall();
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("melnevex_portals.planet.customize." + key, args);
    }

    @Override
    protected void init() {
        choices.clear();
        int columns = 2;
        // With a 600-wide screen bw is 100, so panelW is 6*2 + 200 + 4 = 216; with the height row
        // panelH is 9*21 + 24 = 213.
        int bw = width >= 560 ? 100 : 90;
        panelW = PAD * 2 + columns * bw + 4;
        int rows = offersTall ? 9 : 8;
        panelH = rows * ROW + 12 + 12;
        panelX = 10;
        // Centres the panel in the space above the bottom buttons, but never higher than 26, just
        // under the title.
        panelY = Math.max(TITLE_TOP + 17, (height - 30 - panelH) / 2 + 6);

        int x = panelX + PAD;
        int y = panelY + PAD + 12;
        int wide = columns * bw + 4;
        int second = x + bw + 4;

        /** Only offered when the world started out tall. */
        if (offersTall) {
            // Choosing a height also sets relayout, because the size choice below is built from a
            // different list for tall and classic worlds and must be recreated.
            choice(x, y, wide, tr("height"), HEIGHTS, PlanetSettings::isTall,
                    tall -> tr(tall ? "height.tall" : "height.classic"),
                    tall -> tr(tall ? "height.tall.tip" : "height.classic.tip"), tall -> { change(height(tall)); relayout = true; });
            y += ROW;
        }

        /** A style overwrites several of the settings below at once. */
        choice(x, y, wide, tr("style"), Style.PICKS, Style::of,
                s -> tr("style." + s.id()), s -> tr("style." + s.id() + ".tip"), s -> change(s.apply(settings)));
        y += ROW;

        /** Size sets both axes; Shape then halves the depth for wide maps. */
        choice(x, y, bw, tr("size"), withCurrent(settings.isTall() ? TALL_SIZES : SIZES, settings.sizeX()),
                PlanetSettings::sizeX, n -> tr("size.value", n), n -> tr("size.tip", Ui.grouped(n * 16L)),
                n -> change(Shape.of(settings).apply(settings.withSize(n, n))));
        choice(second, y, bw, tr("shape"), Arrays.asList(Shape.values()), Shape::of,
                s -> tr("shape." + s.id()), s -> tr("shape." + s.id() + ".tip"), s -> change(s.apply(settings)));
        y += ROW;

        choice(x, y, bw, tr("continents"), CONTINENTS, PlanetSettings::continents,
                n -> Component.literal(Integer.toString(n)), n -> tr("continents.tip"), n -> change(settings.withContinents(n)));
        // withCurrent keeps an ocean share that is not a listed step, such as 57, selectable
        // instead of dropping it.
        choice(second, y, bw, tr("ocean"), withCurrent(SEAS, settings.ocean()), PlanetSettings::ocean,
                n -> tr("ocean.value", n), n -> tr("ocean.tip"), n -> change(settings.withOcean(n)));
        y += ROW;

        choice(x, y, wide, tr("terrain"), Arrays.asList(PlanetSettings.Terrain.values()), PlanetSettings::terrain,
                s -> Component.translatable("melnevex_portals.planet.terrain." + s.id()),
                s -> tr("terrain." + s.id() + ".tip"), s -> change(settings.withTerrain(s)));
        y += ROW;
        choice(x, y, wide, tr("climate"), Arrays.asList(PlanetSettings.Climate.values()), PlanetSettings::climate,
                s -> Component.translatable("melnevex_portals.planet.climate." + s.id()),
                s -> tr("climate." + (s.bands() ? "planet" : "band") + ".tip",
                        Component.translatable("melnevex_portals.planet.climate." + s.id())),
                s -> change(settings.withClimate(s)));
        y += ROW;

        choice(x, y, bw, tr("biomes"), Arrays.asList(PlanetSettings.BiomeSize.values()), PlanetSettings::biomes,
                s -> tr("biomes." + s.id()), s -> tr("biomes.tip"), s -> change(settings.withBiomes(s)));
        choice(second, y, bw, tr("rivers"), ON_OFF, PlanetSettings::rivers, PlanetPresetScreen::onOff,
                s -> tr("rivers.tip"), s -> change(settings.withRivers(s)));
        y += ROW;

        choice(x, y, bw, tr("caves"), ON_OFF, PlanetSettings::caves, PlanetPresetScreen::onOff, s -> tr("caves.tip"),
                s -> change(settings.withCaves(s)));
        choice(second, y, bw, tr("structures"), ON_OFF, PlanetSettings::structures, PlanetPresetScreen::onOff,
                s -> tr("structures.tip"), s -> change(settings.withStructures(s)));
        y += ROW;

        // New map only changes the seed; the settings stay as they are.
        UiButton reroll = new UiButton(x, y, wide, BUTTON_H, tr("new_map"), UiButton.Style.SECONDARY, () -> ACCENT, this::reroll);
        reroll.setTooltip(Tooltip.create(tr("new_map.tip")));
        addRenderableWidget(reroll);

        int fy = this.height - 26;
        // Done writes the settings into the parent before closing; Cancel closes without touching
        // the parent's dimensions.
        addRenderableWidget(new UiButton(this.width - 10 - 90, fy, 90, 20, CommonComponents.GUI_DONE, UiButton.Style.PRIMARY, () -> ACCENT, () -> { apply(); onClose(); }));
        addRenderableWidget(new UiButton(this.width - 10 - 90 - 6 - 90, fy, 90, 20, CommonComponents.GUI_CANCEL, UiButton.Style.SECONDARY, () -> ACCENT, this::onClose));

        // The map area fills the space right of the panel, between the title and 32 pixels above
        // the bottom buttons.
        mapAreaX = panelX + panelW + 14;
        mapAreaY = TITLE_TOP + 19;
        mapAreaW = this.width - 12 - mapAreaX;
        mapAreaH = fy - 32 - mapAreaY;
    }

    private <T> void choice(int x, int y, int width, Component label, List<T> values,
                            Function<PlanetSettings, T> get, Function<T, Component> format,
                            Function<T, Component> tip, Consumer<T> set) {
        // The getter is wrapped so it reads the settings field on each call; after change replaces
        // the field, every refresh sees the new value.
        choices.add(addRenderableWidget(new PlanetChoice<>(x, y, width, BUTTON_H, label, values, () -> get.apply(settings),
                format, tip, set)));
    }

    private static Component onOff(boolean value) {
        return value ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF;
    }

    /** Adds the current value to the offered steps, in order, when it isn't one of them already. */
    private static List<Integer> withCurrent(List<Integer> base, int current) {
        // Example: SEAS with 57 becomes 0 … 55, 57, 60 … 95, keeping the list in ascending order.
        if (base.contains(current)) {
            return base;
        }
        List<Integer> extended = new ArrayList<>(base);
        extended.add(current);
        extended.sort(Integer::compare);
        return extended;
    }

    private void change(PlanetSettings next) {
        settings = next;
        // All choices refresh because one change, such as a style or shape, can alter values that
        // other choices display.
        choices.forEach(PlanetChoice::refresh);
        // The map re-draws itself next frame.
    }

    private PlanetSettings height(boolean tall) {
        if (!tall) {
            // Classic only sets generation 2 and keeps the current size.
            return settings.withGeneration(2);
        }
        PlanetSettings tallened = settings.withGeneration(3);
        /** Tall worlds start at the smallest tall size; anything smaller is bumped up to 512. */
        return tallened.sizeX() >= TALL_SIZES.getFirst() ? tallened : Shape.of(tallened).apply(tallened.withSize(512, 512));
    }

    /** Applies a style directly, without going through the panel. */
    void demo(Style style) {
        // Unlike change this does not refresh the choice widgets; the map still follows because
        // keepMapCurrent compares against the settings field.
        settings = style.apply(settings);
    }

    /** Picks a fresh world seed and writes it back to the Create World screen. */
    private void reroll() {
        worldSeed = WorldOptions.randomSeed();
        // The next frame sees the seed differ from the shown preview's seed and starts a redraw.
        parent.getUiState().setSeed(Long.toString(worldSeed));
    }

    private void apply() {
        // Resolved once, outside the callback, so the generator uses the settings as they were
        // when Done was pressed.
        PlanetSettings chosen = settings.current();
        parent.getUiState().updateDimensions((access, dimensions) -> {
            RegistryAccess.Frozen registries = (RegistryAccess.Frozen) access;
            WorldDimensions current = (WorldDimensions) dimensions;
            // Tall settings pick the planet's tall dimension type; all others use the standard
            // overworld type.
            Holder.Reference<DimensionType> overworld = registries.lookupOrThrow(Registries.DIMENSION_TYPE)
                    .getOrThrow(chosen.isTall() ? PlanetWorlds.PLANET_TALL_TYPE : BuiltinDimensionTypes.OVERWORLD);
            ChunkGenerator generator = new PlanetChunkGenerator(
                    new PlanetBiomeSource(registries.lookupOrThrow(Registries.BIOME), chosen), chosen, true);
            // Only the overworld entry is replaced; the other dimensions are carried over from the
            // current set.
            return new WorldDimensions(WorldDimensions.withOverworld(current.dimensions(), overworld, generator));
        });
    }

    @Override
    public void onClose() {
        // Returns to the parent without applying anything; Done calls apply first.
        this.minecraft.gui.setScreen(parent);
    }

    @Override
    public void removed() {
        texture.close();
    }

    /** Picks up a finished preview, and starts a background redraw whenever the drawn settings or
     *  seed no longer match the current ones. */
    private void keepMapCurrent() {
        if (drawing != null && drawing.isDone()) {
            // The future is already done here, so getNow returns its result without waiting.
            Preview done = drawing.getNow(null);
            drawing = null;
            if (done != null) {
                texture.show(done.map());
                shown = done;
            }
        }
        // A preview is current only when both the settings and the world seed it was drawn for
        // match the screen's.
        boolean upToDate = shown != null && shown.settings().equals(settings) && shown.seed() == worldSeed;
        if (!upToDate && drawing == null) {
            // Settings and seed are copied into locals so the background task never reads fields
            // that the render thread may change; Preview records the uncopied settings so the
            // equals check above matches.
            PlanetSettings wanted = settings;
            PlanetSettings s = wanted.current();
            long seed = worldSeed;
            drawing = CompletableFuture.supplyAsync(() -> {
                // The model's seed is derived from the world seed and the settings' own seed
                // through terrainSeed.
                PlanetModel model = new PlanetModel(s.withSeed(PlanetWorlds.terrainSeed(seed, s.seed())));
                return new Preview(PlanetMap.render(model, MAP_PIXELS), model.arrival(), wanted, seed);
            }, Util.backgroundExecutor());
        }
    }

    private int[] mapRect(PlanetMap map) {
        // The map is scaled to fit and centred: a 256 by 128 map in a 300 by 200 area gets scale
        // 1.171875, so it is 300 by 150 and starts 25 pixels down.
        double scale = Math.min(mapAreaW / (double) map.width, mapAreaH / (double) map.height);
        int w = (int) (map.width * scale);
        int h = (int) (map.height * scale);
        return new int[] { mapAreaX + (mapAreaW - w) / 2, mapAreaY + (mapAreaH - h) / 2, w, h };
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        Ui.panel(g, panelX, panelY, panelW, panelH);
        Ui.eyebrow(g, font, tr("settings").getString().toUpperCase(Locale.ROOT), panelX + PAD + 1, panelY + PAD, DIM);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        /** Rebuild the panel once the height choice has changed its layout. */
        if (relayout) {
            relayout = false;
            // Rebuilt before the widgets draw, so the new layout appears this same frame.
            rebuildWidgets();
        }
        keepMapCurrent();
        super.extractRenderState(g, mouseX, mouseY, partialTick);

        g.centeredText(font, title, this.width / 2, TITLE_TOP, HEADING);

        Preview preview = shown;
        // The placeholder shows until the first preview arrives and the texture is ready.
        if (preview == null || !texture.ready()) {
            g.centeredText(font, tr("drawing"), mapAreaX + mapAreaW / 2, mapAreaY + mapAreaH / 2, MUTED);
        } else {
            PlanetMap map = preview.map();
            int[] r = mapRect(map);
            int x = r[0]; int y = r[1]; int w = r[2]; int h = r[3];

            // A translucent shadow offset by 3 pixels, then a one-pixel frame around the map.
            g.fill(x + 3, y + 3, x + w + 3 + 1, y + h + 3 + 1, 0x99000000);
            g.fill(x - 1, y - 1, x + w + 1, y + h + 1, FRAME);
            g.blit(texture.id(), x, y, x + w, y + h, 0f, 1f, 0f, 1f);
            if (drawing != null) {
                // Darkens the old map while a newer one is still being drawn.
                g.fill(x, y, x + w, y + h, 0x66000000);
            }

            /** Continent names, centred on their label points — see {@link PlanetMap#labels}. */
            for (PlanetMap.Label label : map.labels) {
                // Label points are in map pixels and are scaled to the drawn size.
                int cx = x + Math.round(label.x() * w / map.width);
                int cy = y + Math.round(label.y() * h / map.height);
                Component name = Component.literal(label.name());
                Ui.textOutlined(g, font, name, cx - font.width(name) / 2, cy - 4, HEADING, 0xFF000000);
            }

            // The arrival position's first and third entries are scaled from blocks to screen
            // pixels; the products are taken in long so large block counts cannot overflow int.
            int sx = x + (int) ((long) preview.arrival()[0] * w / map.blocksX);
            int sy = y + (int) ((long) preview.arrival()[2] * h / map.blocksZ);
            spawnMarker(g, sx, sy);

            int info = y + h + 6;
            int room = mapAreaX + mapAreaW - x;
            PlanetSettings s = preview.settings();
            Component size = tr("blocks", Ui.grouped(s.blocksX()), Ui.grouped(s.blocksZ()),
                    Math.max(1, Math.round(s.blocksX() / 4.3f / 60f)));
            Ui.ticker(g, font, size.getString(), x, info, room, MUTED);
            if (mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h) {
                // Converts the mouse position on the drawn map back to a map pixel, the inverse of
                // the scaling used for labels.
                int i = (mouseX - x) * map.width / w;
                int j = (mouseY - y) * map.height / h;
                Ui.ticker(g, font, hover(map, i, j).getString(), x, info + 11, room, HEADING);
            } else {
                Ui.ticker(g, font, tr("edge").getString(), x, info + 11, room, DIM);
            }
        }

        g.text(font, tr("seed", Long.toString(worldSeed)), 10, this.height - 20, DIM, false);
    }

    private static Component hover(PlanetMap map, int i, int j) {
        PlanetBiome biome = map.biomeAt(i, j);
        /** Sample at the pixel centre rather than its corner. */
        int bx = (int) ((i + 0.5) * map.blocksX / map.width);
        int bz = (int) ((j + 0.5) * map.blocksZ / map.height);

        int continent = map.continentAt(i, j);
        // Uses the name of the first label on the same continent; without one, the place is called
        // open sea or island by whether the biome is sea.
        String land = map.labels.stream().filter(l -> l.continent() == continent).map(PlanetMap.Label::name).findFirst().orElse(null);
        Component where = land != null ? Component.literal(land) : tr(biome.isSea() ? "open_sea" : "island");
        return tr("hover", where, Component.translatable(biome.translationKey()), bx, bz);
    }

    /** The spawn point, drawn as a small diamond: a dark outline around an accent-coloured core. */
    static void spawnMarker(GuiGraphicsExtractor g, int x, int y) {
        // Outline rows shrink by two pixels per step: widths 7, 5, 3, 1 upwards from y-1, and 5,
        // 3, 1 downwards, giving a seven-row diamond.
        for (int d = 0; d <= 3; d++) {
            g.fill(x - (3 - d), y - d - 1, x + (3 - d) + 1, y - d, FRAME);
        }
        for (int d = 0; d <= 3; d++) {
            g.fill(x - (3 - d), y + d - 1, x + (3 - d) + 1, y + d, FRAME);
        }
        // The core is drawn after the outline and overwrites its inner pixels, leaving a one-pixel
        // dark border.
        for (int d = 0; d <= 2; d++) {
            g.fill(x - (2 - d), y - d - 1, x + (2 - d) + 1, y - d, ACCENT);
        }
        for (int d = 0; d <= 2; d++) {
            g.fill(x - (2 - d), y + d - 1, x + (2 - d) + 1, y + d, ACCENT);
        }
    }

    /**
     * Preset combinations of continent count, ocean share and terrain, with rivers on. CUSTOM stands
     * for any settings that match none of them.
     */
    enum Style {
        CONTINENTS(5, 55, PlanetSettings.Terrain.HILLS),
        PANGAEA(1, 45, PlanetSettings.Terrain.HILLS),
        ARCHIPELAGO(7, 65, PlanetSettings.Terrain.ISLANDS),
        HIGHLANDS(4, 50, PlanetSettings.Terrain.MOUNTAINS),
        FLATLANDS(3, 40, PlanetSettings.Terrain.FLAT),
        WATER(2, 85, PlanetSettings.Terrain.ISLANDS),
        CUSTOM(0, 0, null);

        /**
         * CUSTOM is left out of the offered picks; it only comes back from of when nothing
         * matches.
         */
        static final List<Style> PICKS = Arrays.stream(values()).filter(s -> s.terrain != null).toList();

        final int continents;
        final int ocean;
        final PlanetSettings.@Nullable Terrain terrain;

        Style(int continents, int ocean, PlanetSettings.@Nullable Terrain terrain) {
            this.continents = continents;
            this.ocean = ocean;
            this.terrain = terrain;
        }

        PlanetSettings apply(PlanetSettings base) {
            if (terrain == null) {
                // CUSTOM has no terrain and leaves the settings unchanged.
                return base;
            }
            return base.withContinents(continents).withOcean(ocean).withTerrain(terrain).withRivers(true);
        }

        static Style of(PlanetSettings settings) {
            // Returns the first style whose continents, ocean share and terrain all match with
            // rivers on; turning rivers off makes any settings CUSTOM.
            for (Style style : values()) {
                if (style.terrain == null) {
                    continue;
                }
                if (style.continents != settings.continents() || style.ocean != settings.ocean()) {
                    continue;
                }
                if (style.terrain != settings.terrain() || !settings.rivers()) {
                    continue;
                }
                return style;
            }
            return CUSTOM;
        }

        String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Square maps, or wide ones half as deep as they are wide.
     */
    enum Shape {
        SQUARE, WIDE;

        static Shape of(PlanetSettings settings) {
            // Example: 256 by 128 reads as WIDE; 256 by 256, or any other ratio, reads as SQUARE.
            return settings.sizeZ() * 2 == settings.sizeX() ? WIDE : SQUARE;
        }

        PlanetSettings apply(PlanetSettings settings) {
            // At width 1, WIDE keeps a depth of 1, since halving would give 0.
            return settings.withSize(settings.sizeX(), this == WIDE ? Math.max(1, settings.sizeX() / 2) : settings.sizeX());
        }

        String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** A finished preview, with the settings and seed it was drawn for. */
    private record Preview(PlanetMap map, int[] arrival, PlanetSettings settings, long seed) {
    }
}
