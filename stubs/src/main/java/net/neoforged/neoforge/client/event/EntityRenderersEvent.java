// Stand-in for NeoForge's net.neoforged.neoforge.client.event.EntityRenderersEvent
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** The client's entity rendering set-up, fired on the mod bus. */
public abstract class EntityRenderersEvent extends Event implements IModBusEvent {

    /** Mods name the model layers they bake, with how to build each. */
    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        private final Map<ModelLayerLocation, Supplier<LayerDefinition>> layers = new LinkedHashMap<>();

        public void registerLayerDefinition(ModelLayerLocation layer, Supplier<LayerDefinition> definition) {
            if (layers.putIfAbsent(layer, definition) != null) throw new IllegalArgumentException("Duplicate layer " + layer);
        }

        /** Everything registered, for the renderers' context. */
        public Map<ModelLayerLocation, Supplier<LayerDefinition>> layers() {
            return layers;
        }
    }

    /** Mods give their entity types renderers. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRendererProvider<?>> renderers = new LinkedHashMap<>();

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
            // This stub keeps the pair in the event's own map, while NeoForge hands it straight to
            // Minecraft's EntityRenderers registry.
            renderers.put(type, provider);
        }

        /** Everything registered, by entity type. */
        public Map<EntityType<?>, EntityRendererProvider<?>> renderers() {
            return renderers;
        }

        private final Map<net.minecraft.world.level.block.entity.BlockEntityType<?>,
                net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider<?, ?>> blockEntityRenderers = new LinkedHashMap<>();

        public <T extends net.minecraft.world.level.block.entity.BlockEntity,
                S extends net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState> void registerBlockEntityRenderer(
                net.minecraft.world.level.block.entity.BlockEntityType<? extends T> type,
                net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider<T, S> provider) {
            // This stub keeps the pair in the event's own map, while NeoForge hands it straight to
            // Minecraft's BlockEntityRenderers registry.
            blockEntityRenderers.put(type, provider);
        }

        /** The block entity renderers registered, by block entity type. */
        public Map<net.minecraft.world.level.block.entity.BlockEntityType<?>,
                net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider<?, ?>> blockEntityRenderers() {
            return blockEntityRenderers;
        }
    }

    /** The renderers exist: mods add layers to them, baking models from the registered layers. */
    public static class AddLayers extends EntityRenderersEvent {
        private final net.minecraft.client.model.geom.EntityModelSet models;
        private final Map<net.minecraft.world.entity.player.PlayerModelType, net.minecraft.client.renderer.entity.player.AvatarRenderer<?>> players;
        private final Map<net.minecraft.world.entity.player.PlayerModelType, net.minecraft.client.renderer.entity.player.AvatarRenderer<?>> mannequins;

        public AddLayers(net.minecraft.client.model.geom.EntityModelSet models,
                         Map<net.minecraft.world.entity.player.PlayerModelType, net.minecraft.client.renderer.entity.player.AvatarRenderer<?>> players,
                         Map<net.minecraft.world.entity.player.PlayerModelType, net.minecraft.client.renderer.entity.player.AvatarRenderer<?>> mannequins) {
            this.models = models;
            this.players = players;
            this.mannequins = mannequins;
        }

        /**
         * Only models and player or mannequin renderers can be reached here, while NeoForge's
         * event also returns the renderer for any entity type and the renderer context.
         */
        public net.minecraft.client.model.geom.EntityModelSet getEntityModels() { return models; }

        public java.util.Set<net.minecraft.world.entity.player.PlayerModelType> getSkins() { return players.keySet(); }

        public net.minecraft.client.renderer.entity.player.@org.jspecify.annotations.Nullable AvatarRenderer<?> getPlayerRenderer(
                net.minecraft.world.entity.player.PlayerModelType skin) {
            return players.get(skin);
        }

        public net.minecraft.client.renderer.entity.player.@org.jspecify.annotations.Nullable AvatarRenderer<?> getMannequinRenderer(
                net.minecraft.world.entity.player.PlayerModelType skin) {
            return mannequins.get(skin);
        }
    }
}
