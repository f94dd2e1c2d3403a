// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRendererProvider
package net.minecraft.client.renderer.entity;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

/** Makes the renderer of an entity type from the shared context. */
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /** What renderers are built with: the registered model layers and the resources. */
    class Context {
        private final Map<ModelLayerLocation, Supplier<LayerDefinition>> layers;
        private final ResourceManager resources;

        public Context(Map<ModelLayerLocation, Supplier<LayerDefinition>> layers, ResourceManager resources) {
            this.layers = layers;
            this.resources = resources;
        }

        /** The baked parts of a registered layer. */
        public ModelPart bakeLayer(ModelLayerLocation layer) {
            Supplier<LayerDefinition> definition = layers.get(layer);
            if (definition == null) throw new IllegalArgumentException("No model for layer " + layer);
            // A new part tree is baked on every call from the supplied definition, while Minecraft
            // hands out parts from its prebaked model set.
            return definition.get().bakeRoot();
        }

        public ResourceManager getResourceManager() {
            return resources;
        }

        private final net.minecraft.client.renderer.block.BlockModelResolver blockModels =
                new net.minecraft.client.renderer.block.BlockModelResolver();

        public net.minecraft.client.renderer.block.BlockModelResolver getBlockModelResolver() {
            return blockModels;
        }
    }
}
