// Stand-in for Minecraft's net.minecraft.world.inventory.MenuType
package net.minecraft.world.inventory;

/** A registered kind of menu. */
public class MenuType<T extends AbstractContainerMenu> {
    /** A three-row chest's menu. */
    public static final MenuType<ChestMenu> GENERIC_9x3 = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.MENU, net.minecraft.resources.Identifier.withDefaultNamespace("generic_9x3"),
            new MenuType<>((id, inventory) -> ChestMenu.threeRows(id, inventory, new net.minecraft.world.SimpleContainer(27)),
                    net.minecraft.world.flag.FeatureFlagSet.of()));

    /** The crafting table's menu. */
    public static final MenuType<CraftingMenu> CRAFTING = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.MENU, net.minecraft.resources.Identifier.withDefaultNamespace("crafting"),
            new MenuType<>(CraftingMenu::new, net.minecraft.world.flag.FeatureFlagSet.of()));

    /** Makes a menu of the type on the client, from its id and the player's inventory. */
    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, net.minecraft.world.entity.player.Inventory inventory);
    }

    private @org.jspecify.annotations.Nullable MenuSupplier<T> constructor;

    /**
     * Leaves the supplier null, so create on such a type throws NullPointerException; Minecraft
     * has no such constructor.
     */
    public MenuType() {
    }

    public MenuType(MenuSupplier<T> constructor, net.minecraft.world.flag.FeatureFlagSet requiredFeatures) {
        // The required features are dropped here; Minecraft keeps them as the type's feature
        // flags.
        this.constructor = constructor;
    }

    /** Makes the client's menu; one made with NeoForge's factory reads the extra data the server sent. */
    public T create(int containerId, net.minecraft.world.entity.player.Inventory inventory,
            net.minecraft.network.@org.jspecify.annotations.Nullable RegistryFriendlyByteBuf extraData) {
        return constructor instanceof net.neoforged.neoforge.network.IContainerFactory<T> factory
                ? factory.create(containerId, inventory, extraData) : constructor.create(containerId, inventory);
    }
}
