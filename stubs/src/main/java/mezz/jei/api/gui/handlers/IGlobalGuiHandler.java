// Stand-in for JEI's mezz.jei.api.gui.handlers.IGlobalGuiHandler
package mezz.jei.api.gui.handlers;

import java.util.Collection;
import java.util.List;

import net.minecraft.client.renderer.Rect2i;

/** Tells JEI of screen areas its overlay must keep clear of, on every screen. */
public interface IGlobalGuiHandler {
    /** The areas, in screen coordinates. */
    default Collection<Rect2i> getGuiExtraAreas() {
        return List.of();
    }
}
