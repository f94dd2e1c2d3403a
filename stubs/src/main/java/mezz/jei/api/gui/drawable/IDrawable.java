// Stand-in for JEI's mezz.jei.api.gui.drawable.IDrawable
package mezz.jei.api.gui.drawable;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Something JEI draws at a spot: an icon, an arrow, a background. */
public interface IDrawable {

    /**
     * JEI's IDrawable also reports its width and height; this stub keeps only draw.
     */
    void draw(GuiGraphicsExtractor graphics, int x, int y);
}
