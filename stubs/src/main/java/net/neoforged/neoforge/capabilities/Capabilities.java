// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.Capabilities
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/** The stock capabilities: items, fluids and energy on blocks, entities and items. */
public final class Capabilities {
    private Capabilities() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> Class<T> handler() {
        return (Class<T>) (Class) ResourceHandler.class;
    }

    /**
     * This stub has no Item.ITEM capability, while NeoForge also defines an item-handler
     * capability for item stacks.
     */
    public static final class Item {
        public static final BlockCapability<ResourceHandler<ItemResource>, @Nullable Direction> BLOCK =
                BlockCapability.createSided(Identifier.fromNamespaceAndPath("neoforge", "item_handler"), handler());
        public static final EntityCapability<ResourceHandler<ItemResource>, @Nullable Void> ENTITY =
                EntityCapability.createVoid(Identifier.fromNamespaceAndPath("neoforge", "item_handler"), handler());
        public static final EntityCapability<ResourceHandler<ItemResource>, @Nullable Direction> ENTITY_AUTOMATION =
                EntityCapability.createSided(Identifier.fromNamespaceAndPath("neoforge", "item_handler_automation"),
                        handler());

        private Item() {
        }
    }

    /**
     * Fluids have no ENTITY capability in this stub, while NeoForge also defines one for entities.
     */
    public static final class Fluid {
        public static final BlockCapability<ResourceHandler<FluidResource>, @Nullable Direction> BLOCK =
                BlockCapability.createSided(Identifier.fromNamespaceAndPath("neoforge", "fluid_handler"), handler());
        public static final ItemCapability<ResourceHandler<FluidResource>, ItemAccess> ITEM =
                ItemCapability.create(Identifier.fromNamespaceAndPath("neoforge", "fluid_handler"), handler(),
                        ItemAccess.class);

        private Fluid() {
        }
    }

    /**
     * Energy has no ENTITY capability in this stub, while NeoForge also defines one for entities.
     */
    public static final class Energy {
        public static final BlockCapability<EnergyHandler, @Nullable Direction> BLOCK =
                BlockCapability.createSided(Identifier.fromNamespaceAndPath("neoforge", "energy_handler"),
                        EnergyHandler.class);
        public static final ItemCapability<EnergyHandler, ItemAccess> ITEM =
                ItemCapability.create(Identifier.fromNamespaceAndPath("neoforge", "energy_handler"),
                        EnergyHandler.class, ItemAccess.class);

        private Energy() {
        }
    }
}
