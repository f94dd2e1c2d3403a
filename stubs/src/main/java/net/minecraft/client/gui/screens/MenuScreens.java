// Stand-in for Minecraft's net.minecraft.client.gui.screens.MenuScreens
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

import org.jspecify.annotations.Nullable;

/** Which screen opens for which menu type: the game's own, and those the mods register. */
public final class MenuScreens {
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }

    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    static {
        // Only the crafting and three-row chest types are bound here, whereas Minecraft binds
        // every vanilla menu type, so any other type here just logs and opens nothing.
        register(MenuType.CRAFTING, (ScreenConstructor<net.minecraft.world.inventory.CraftingMenu, CraftingScreen>) CraftingScreen::new);
        register(MenuType.GENERIC_9x3, (ScreenConstructor<net.minecraft.world.inventory.ChestMenu, net.minecraft.client.gui.screens.inventory.ContainerScreen>)
                net.minecraft.client.gui.screens.inventory.ContainerScreen::new);
    }

    private MenuScreens() {}

    public static void register(MenuType<?> type, ScreenConstructor<?, ?> constructor) {
        // A second binding for a type replaces the first here, whereas Minecraft throws
        // IllegalStateException on a duplicate.
        SCREENS.put(type, constructor);
    }

    /**
     * Opens the screen bound to the menu type over a new client menu of it, made from the server's extra
     * data; a type with no screen is logged and nothing opens.
     */
    @SuppressWarnings("unchecked")
    public static void create(MenuType<?> type, Minecraft minecraft, int containerId, Component title,
            @Nullable RegistryFriendlyByteBuf extraData) {
        ScreenConstructor<AbstractContainerMenu, ?> constructor = (ScreenConstructor<AbstractContainerMenu, ?>) SCREENS.get(type);
        if (constructor == null) {
            LogUtils.getLogger().warn("Failed to create screen for menu type: {}", net.minecraft.core.registries.BuiltInRegistries.MENU.getKey(type));
            return;
        }
        AbstractContainerMenu menu = type.create(containerId, minecraft.player.getInventory(), extraData);
        Screen screen = constructor.create(menu, minecraft.player.getInventory(), title);
        minecraft.player.containerMenu = menu;
        minecraft.gui.setScreen(screen);
    }
}
