// Stand-in for NeoForge's net.neoforged.neoforge.common.extensions.IMenuTypeExtension
package net.neoforged.neoforge.common.extensions;

import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.IContainerFactory;

/** NeoForge's additions to MenuType: menu types whose client side reads extra data. */
public interface IMenuTypeExtension<T> {
    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) {
        // Empty feature flags here, where NeoForge passes the default flags.
        return new MenuType<>(factory, FeatureFlagSet.of());
    }
}
