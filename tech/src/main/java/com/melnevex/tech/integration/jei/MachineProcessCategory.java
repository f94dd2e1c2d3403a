/*
 * Lays out every MachineProcess card in one shared JEI format. setRecipe places the machine as a
 * crafting-station slot and fills input and output slots in list order, with fill() choosing fluid
 * or item content. draw then paints the arrow, the optional output summary and the wrapped rule
 * text, stopping when the fixed height runs out. One instance serves one recipe type, and
 * getIdentifier builds per-card ids from that type.
 */
package com.melnevex.tech.integration.jei;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * The shared layout for all the process exhibit cards: the machine on the
 * left, input slots, an arrow, output slots, and the rule text below.
 */
final class MachineProcessCategory implements IRecipeCategory<MachineProcess> {

    private static final int W = 176;
    private static final int MACHINE_X = 4;
    private static final int IN_X = 30;
    private static final int ARROW_X = 86;
    private static final int OUT_X = 114;
    private static final int SLOT_Y = 4;
    /**
     * Text rows start at y 26 and step by 10; with ROWS at 4 the card is 26 + 40 + 2 = 68 high.
     */
    private static final int TEXT_Y = 26;
    private static final int LINE = 10;
    /** Rows of rule text below the slots. */
    private static final int ROWS = 4;

    private final IRecipeType<MachineProcess> type;
    private final Component title;
    private final IDrawable icon;
    private final IDrawable arrow;

    MachineProcessCategory(IRecipeType<MachineProcess> type, Component title, IDrawable icon, IDrawable arrow) {
        this.type = type;
        this.title = title;
        this.icon = icon;
        this.arrow = arrow;
    }

    @Override
    public IRecipeType<MachineProcess> getRecipeType() {
        return type;
    }

    @Override
    public Component getTitle() {
        return title;
    }

    @Override
    public int getWidth() {
        return W;
    }

    @Override
    public int getHeight() {
        return TEXT_Y + ROWS * LINE + 2;
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, MachineProcess recipe, IFocusGroup focuses) {
        builder.addSlot(RecipeIngredientRole.CRAFTING_STATION, MACHINE_X, SLOT_Y)
                .setStandardSlotBackground()
                .add(recipe.machine());

        for (int i = 0; i < recipe.inputs().size(); i++) {
            // Slots step by 18 pixels: inputs sit at x 30, 48 and 66 and outputs at 114, 132 and
            // 150, which leaves the arrow at 86 clear.
            fill(builder.addInputSlot(IN_X + i * 18, SLOT_Y).setStandardSlotBackground(), recipe.inputs().get(i));
        }
        for (int i = 0; i < recipe.outputs().size(); i++) {
            fill(builder.addOutputSlot(OUT_X + i * 18, SLOT_Y).setOutputSlotBackground(), recipe.outputs().get(i));
        }
    }

    /** One part into one slot, with the part's note on hover. */
    private static void fill(IRecipeSlotBuilder slot, MachineProcess.Part part) {
        // Fluid parts ignore items and item parts ignore mb, matching how Part.item and Part.fluid
        // build them.
        if (part.isFluid()) {
            slot.addFluidStack(part.fluid(), part.mb());
        } else {
            slot.addItemStacks(part.items());
        }
        if (part.note() != null) {
            // Held in a local so the tooltip lambda captures the note once.
            Component note = part.note();
            slot.addRichTooltipCallback((view, tooltip) -> tooltip.add(note));
        }
    }

    @Override
    public void draw(MachineProcess recipe, IRecipeSlotsView slots, GuiGraphicsExtractor g,
                     double mouseX, double mouseY) {
        arrow.draw(g, ARROW_X, SLOT_Y);

        Font font = Minecraft.getInstance().font;
        // The one-line output summary is drawn in the output column, level with the slots.
        if (recipe.outputText() != null) {
            g.text(font, recipe.outputText(), OUT_X, SLOT_Y + 5, 0xFF404040, false);
        }

        int y = TEXT_Y;
        for (Component line : recipe.lines()) {
            // Each line wraps to 168 pixels, W minus a 4-pixel margin on each side, and may take
            // several rows.
            for (FormattedCharSequence row : font.split(line, W - 8)) {
                // With a height of 68 the cutoff is y > 58, so rows draw at 26, 36, 46 and 56, and
                // a fifth row ends drawing for all remaining lines.
                if (y > getHeight() - LINE) return; // out of room
                g.text(font, row, 4, y, 0xFF404040, false);
                y += LINE;
            }
        }
    }

    @Override
    public Identifier getIdentifier(MachineProcess recipe) {
        // The path is the type's path followed by the card id, such as /boiler/coal, so two cards
        // with the same id in one category would get the same identifier.
        return Identifier.fromNamespaceAndPath(
                "melnevex_tech", type.getUid().getPath() + "/" + recipe.id());
    }
}
