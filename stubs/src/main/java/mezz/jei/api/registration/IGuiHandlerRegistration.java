// Stand-in for JEI's mezz.jei.api.registration.IGuiHandlerRegistration
package mezz.jei.api.registration;

import mezz.jei.api.gui.handlers.IGlobalGuiHandler;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

/** Where a plugin tells JEI about screens. */
public interface IGuiHandlerRegistration {
    /** A handler for every screen. */
    void addGlobalGuiHandler(IGlobalGuiHandler handler);

    /** A handler for screens of exactly {@code screenClass}. */
    <T extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends T> screenClass,
            IGuiContainerHandler<T> handler);

    /** A handler for screens of {@code screenClass} and its subclasses. */
    <T extends AbstractContainerScreen<?>> void addGenericGuiContainerHandler(Class<? extends T> screenClass,
            IGuiContainerHandler<?> handler);
}
