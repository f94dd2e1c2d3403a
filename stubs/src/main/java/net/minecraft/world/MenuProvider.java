// Stand-in for Minecraft's net.minecraft.world.MenuProvider
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

/** A menu maker with a title, as a block or entity hands out when opened. */
public interface MenuProvider extends MenuConstructor, net.neoforged.neoforge.common.extensions.IMenuProviderExtension {
    Component getDisplayName();
}
