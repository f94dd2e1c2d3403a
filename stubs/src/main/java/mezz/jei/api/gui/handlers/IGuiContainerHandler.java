// Stand-in for JEI's mezz.jei.api.gui.handlers.IGuiContainerHandler
package mezz.jei.api.gui.handlers;

import java.util.List;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;

/** Tells JEI of areas of one kind of container screen its overlay must keep clear of. */
public interface IGuiContainerHandler<T extends AbstractContainerScreen<?>> {
    /** The areas, in screen coordinates. */
    default List<Rect2i> getGuiExtraAreas(T containerScreen) {
        return List.of();
    }
}
