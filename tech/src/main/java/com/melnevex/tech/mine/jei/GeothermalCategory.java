/*
 * Shows the ground-heat chain as a JEI recipe category, with one page per rock temperature. Each
 * Rock page asks the first exchanger tier for its heat and steam rates. setRecipe lays out probe
 * and water inputs and a steam output, and draw writes four lines of derived figures under the
 * slots. Each page's identifier comes from its rounded rock temperature.
 */
package com.melnevex.tech.mine.jei;

import com.melnevex.tech.mine.MineContent;
import com.melnevex.tech.mine.geo.GeoPhysics;
import com.melnevex.tech.mine.geo.GeoTier;
import com.melnevex.tech.steam.SteamContent;

import java.util.List;
import java.util.Locale;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;

/** Ground heat to turbine: how much a borehole field delivers at a given rock temperature. */
final class GeothermalCategory implements IRecipeCategory<GeothermalCategory.Rock> {
    /** One page per rock temperature, all shown for the first exchanger tier. */
    record Rock(double rockC) {
        /**
         * There are five fixed pages. getIdentifier rounds these temperatures, so two pages with
         * the same rounded value would share an id.
         */
        static final List<Rock> PAGES = List.of(new Rock(60), new Rock(100), new Rock(150),
                new Rock(200), new Rock(300));
        /**
         * Every page uses the first tier, so pages differ only in rock temperature. The same 15.0
         * is the second argument for every figure here and in draw.
         */
        GeoTier tier() { return GeoTier.of(GeoTier.FIRST); }
        double heatW() { return tier().heatW(rockC, 15.0); }
        double steamMbPerS() { return tier().steamMbPerS(rockC, 15.0); }
    }

    static final IRecipeType<Rock> TYPE =
            IRecipeType.create("melnevex_tech", "geothermal", Rock.class);

    private static final int W = 176;
    private static final int LINE = 10;
    private static final int TEXT_Y = 26;

    private final IDrawable icon;
    private final IDrawable arrow;

    GeothermalCategory(IDrawable icon, IDrawable arrow) {
        this.icon = icon;
        this.arrow = arrow;
    }

    @Override public IRecipeType<Rock> getRecipeType() { return TYPE; }
    @Override public Component getTitle() {
        return Component.translatable("jei.melnevex_tech.geothermal.title");
    }
    @Override public int getWidth() { return W; }
    @Override public int getHeight() { return 68; }
    @Override public IDrawable getIcon() { return icon; }

    @Override
    public void setRecipe(IRecipeLayoutBuilder b, Rock r, IFocusGroup focuses) {
        // The stack size is the tier's probe count.
        b.addInputSlot(4, 4).setStandardSlotBackground()
                .add(new ItemStack(MineContent.GEOTHERMAL_PROBE_ITEM.get(), r.tier().probes()));
        b.addInputSlot(26, 4).setStandardSlotBackground().add(Fluids.WATER, 1L);
        // Every page shows the same fixed 1672 mb of steam, and draw divides that same 1672 by the
        // page's steam rate.
        b.addOutputSlot(120, 4).setOutputSlotBackground()
                .add(SteamContent.STEAM.get(), 1672L);
    }

    @Override
    public void draw(Rock r, IRecipeSlotsView slots, GuiGraphicsExtractor g,
                     double mouseX, double mouseY) {
        arrow.draw(g, 70, 4);

        Font font = Minecraft.getInstance().font;
        // The efficiency prints as a percent with one decimal, so 0.123 shows as 12.3.
        double eff = GeoPhysics.cycleEfficiency(r.rockC(), 15.0);
        // The last line is 1672 divided by the steam rate in mb per second, which is the seconds
        // needed to make the output amount: at 20 mb/s that is 83.6.
        List<Component> lines = List.of(
                Component.translatable("jei.melnevex_tech.geothermal.rock",
                        fmt(r.rockC()), fmt(15.0)),
                Component.translatable("jei.melnevex_tech.geothermal.heat",
                        fmt(r.heatW()),
                        String.format(Locale.ROOT, "%.1f", eff * 100)),
                Component.translatable("jei.melnevex_tech.geothermal.steam",
                        fmt(r.steamMbPerS()),
                        fmt(GeoPhysics.turbineW(r.steamMbPerS()))),
                Component.translatable("jei.melnevex_tech.geothermal.per_second",
                        fmt(1672.0 / r.steamMbPerS())));
        // Lines start at y 26 and step down 10 each, so the fourth starts at 56, inside the
        // 68-pixel height.
        int y = TEXT_Y;
        for (Component line : lines) {
            g.text(font, line, 4, y, 0xFF404040, false);
            y += LINE;
        }
    }

    /**
     * Values of 100 or more print whole with comma grouping, so 1234.5 gives 1,235. Smaller values
     * keep one decimal, so 42.36 gives 42.4.
     */
    private static String fmt(double v) {
        return v >= 100 ? String.format(Locale.ROOT, "%,.0f", v)
                : String.format(Locale.ROOT, "%.1f", v);
    }

    @Override
    public Identifier getIdentifier(Rock r) {
        // A 150 °C page becomes geothermal/rock_150.
        return Identifier.fromNamespaceAndPath("melnevex_tech",
                "geothermal/rock_" + Math.round(r.rockC()));
    }
}
