// Stand-in for NeoForge's net.neoforged.neoforge.common.extensions.IMenuProviderExtension
package net.neoforged.neoforge.common.extensions;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** NeoForge's additions to MenuProvider: extra data for the client's menu, and how opening closes the old one. */
public interface IMenuProviderExtension {
    /** Writes extra data the client needs to build the menu; nothing by default. */
    default void writeClientSideData(AbstractContainerMenu menu, RegistryFriendlyByteBuf buffer) {
    }

    /** Whether opening this menu first closes the client's open container screen. */
    default boolean shouldTriggerClientSideContainerClosingOnOpen() {
        return true;
    }
}
