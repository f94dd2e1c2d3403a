// Stand-in for JEI's mezz.jei.api.gui.IRecipeLayoutDrawable
package mezz.jei.api.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.Rect2i;

/** A recipe laid out and ready to draw anywhere. */
public interface IRecipeLayoutDrawable<R> {
    void setPosition(int x, int y);

    Rect2i getRect();

    Rect2i getRectWithBorder();

    void drawRecipe(GuiGraphicsExtractor g, int mouseX, int mouseY);

    void tick();
}
