/*
 * Lays out one tier-upgrade page. The previous-tier item and the kit sit in input slots joined by
 * a plus sign, and an arrow points to the result slot. Below them, the target tier's label is
 * centred with the stat-change lines listed under it. setRecipe places the slots and draw paints
 * everything else, both from the same TierUpgradeJeiRecipe, while the icon, plus and arrow
 * drawables come from the plugin.
 */
package com.melnevex.tech.integration.jei;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Upgrade kit preview: previous tier + kit become the new tier. */
final class TierUpgradeCategory implements IRecipeCategory<TierUpgradeJeiRecipe> {
    private static final int W = 176;
    private static final int LINE = 10;
    /**
     * Row of the heading; the stat lines start 12 pixels below it.
     */
    private static final int TEXT_Y = 26;

    private final IDrawable icon;
    private final IDrawable plus;
    private final IDrawable arrow;

    TierUpgradeCategory(IDrawable icon, IDrawable plus, IDrawable arrow) {
        this.icon = icon;
        this.plus = plus;
        this.arrow = arrow;
    }

    @Override
    public RecipeType<TierUpgradeJeiRecipe> getRecipeType() {
        return MelneVexJeiPlugin.TIER_UPGRADE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("jei.melnevex_tech.tier_upgrade");
    }

    @Override
    public int getWidth() {
        return W;
    }

    @Override
    public int getHeight() {
        return 88;
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, TierUpgradeJeiRecipe recipe, IFocusGroup focuses) {
        // The inputs at x 24 and 62 leave room for the plus sign drawn at 45 between them, and the
        // result at 132 sits past the arrow drawn at 92.
        builder.addInputSlot(24, 4).setStandardSlotBackground().add(recipe.from());
        builder.addInputSlot(62, 4).setStandardSlotBackground().add(recipe.kit());
        builder.addOutputSlot(132, 4).setOutputSlotBackground().add(recipe.result());
    }

    @Override
    public void draw(TierUpgradeJeiRecipe recipe, IRecipeSlotsView slots, GuiGraphicsExtractor g,
                     double mouseX, double mouseY) {
        plus.draw(g, 45, 8);
        arrow.draw(g, 92, 4);

        Font font = Minecraft.getInstance().font;
        Component heading = recipe.to().label();
        // Centres the heading in the page width: a heading 40 pixels wide starts at (176 - 40) / 2
        // = 68.
        int cx = (W - font.width(heading)) / 2;
        g.text(font, heading, cx, TEXT_Y, 0xFFFFFFFF, true);

        // stat change lines, cut off once the page is full
        int y = TEXT_Y + 12;
        for (Component line : recipe.changes()) {
            // With a height of 88 and 10-pixel lines, the lines land at y 38, 48, 58, 68 and 78. A
            // sixth line would start at 88, which is past 78, so at most five changes show and the
            // rest are cut.
            if (y > getHeight() - LINE) break;
            g.text(font, line, 4, y, 0xFF404040, false);
            y += LINE;
        }
    }

    @Override
    public Identifier getIdentifier(TierUpgradeJeiRecipe recipe) {
        // The id is the target tier's block path within its family, so each upgrade step gets its
        // own path under tier_upgrade/.
        return Identifier.fromNamespaceAndPath("melnevex_tech", "tier_upgrade/" + recipe.id());
    }
}
