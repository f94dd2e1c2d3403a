/*
 * Lays out and paints a JEI card for one tier upgrade step, with every value taken from a
 * TierUpgradeJeiRecipe. setRecipe places the slots along the top row. draw then adds the plus and
 * arrow marks between them, centres the target tier's label beneath, and lists the stat changes
 * under that. The part slot and its second plus mark are guarded by the same emptiness check, so
 * the two must change together.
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

/** One card per tier step: the target tier's name up top, the from-item / kit / part inputs, the
 *  to-item output, and the stat changes listed below. */
final class TierUpgradeCategory implements IRecipeCategory<TierUpgradeJeiRecipe> {

    /**
     * Card width, also used to centre the heading in draw.
     */
    private static final int W = 176;
    private static final int LINE = 10;
    /**
     * Heading row, placed below the slot row that starts at y 4.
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
        // Inputs along the top row, the result on the right — the upgrade reads left to right.
        builder.addInputSlot(8, 4).setStandardSlotBackground().add(recipe.from());
        builder.addInputSlot(44, 4).setStandardSlotBackground().add(recipe.kit());
        // With no part, the slot at x 80 is left out entirely, which leaves a gap before the
        // arrow.
        if (!recipe.part().isEmpty()) {
            builder.addInputSlot(80, 4).setStandardSlotBackground().add(recipe.part());
        }
        builder.addOutputSlot(148, 4).setOutputSlotBackground().add(recipe.result());
    }

    @Override
    public void draw(TierUpgradeJeiRecipe recipe, IRecipeSlotsView slots, GuiGraphicsExtractor g,
            double mouseX, double mouseY) {
        // Marks between the inputs and the arrow before the result slot.
        plus.draw(g, 29, 8);
        if (!recipe.part().isEmpty()) {
            plus.draw(g, 65, 8);
        }
        arrow.draw(g, 110, 4);

        Font font = Minecraft.getInstance().font;
        Component heading = recipe.to().label();
        // Centred by halving the spare width, so a heading 40 wide lands at x (176 - 40) / 2 = 68.
        g.text(font, heading, (W - font.width(heading)) / 2, TEXT_Y, 0xFFFFFFFF, true);

        // Change lines start two pixels below the heading line, at y 38.
        int y = TEXT_Y + LINE + 2;
        for (Component change : recipe.changes()) {
            // Stops once a line would start past 78, so the 88-high card shows at most five
            // changes, at y 38, 48, 58, 68 and 78.
            if (y > getHeight() - LINE) break;
            g.text(font, change, 4, y, 0xFF404040, false);
            y += LINE;
        }
    }

    @Override
    public Identifier getIdentifier(TierUpgradeJeiRecipe recipe) {
        // The id is the family's block path for the target tier, as set in
        // TierUpgradeJeiRecipe.all.
        return Identifier.fromNamespaceAndPath("melnevex_tech", "tier_upgrade/" + recipe.id());
    }
}
