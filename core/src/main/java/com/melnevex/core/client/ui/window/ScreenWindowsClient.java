package com.melnevex.core.client.ui.window;

import com.melnevex.core.menu.multi.MultiContainerMenu;
import com.melnevex.core.menu.multi.MultiContainers;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Client entry point of {@code melnevex_core}: registers the container-window config,
 * {@link ScreenWindows} and {@link MultiContainerScreen}, and binds that screen to the
 * {@link MultiContainers} menu type.
 */
@Mod(value = "melnevex_core", dist = Dist.CLIENT)
public final class ScreenWindowsClient {

    public ScreenWindowsClient(IEventBus bus, ModContainer container) {
        // The config registers first so its load listeners are on the bus before anything reads a
        // placement.
        ScreenWindowConfig.register(bus, container);
        ScreenWindows.register();
        MultiContainerScreen.register();
        // The factory casts because the registered menu type only ever creates MultiContainerMenu
        // instances for this screen.
        bus.addListener(RegisterMenuScreensEvent.class,
                event -> event.register(MultiContainers.TYPE.get(),
                        (menu, inventory, title) ->
                                new MultiContainerScreen((MultiContainerMenu) menu, inventory, title)));
    }
}
