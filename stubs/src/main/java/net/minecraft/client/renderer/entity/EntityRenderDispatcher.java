// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Finds the renderer for an entity. The host puts in the renderers it built from the registered
 * providers; an entity with none gets a plain renderer that only reads its position and size.
 */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    private @Nullable EntityRenderer<?, ?> playerRenderer;
    /** The camera the level is drawn from this frame; null before the first frame. */
    public net.minecraft.client.@Nullable Camera camera;



    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        // Every player shares one renderer here, while Minecraft picks a player's renderer by its
        // skin model.
        EntityRenderer<?, ?> found = entity instanceof Player && playerRenderer != null
                ? playerRenderer : renderers.get(entity.getType());
        if (found != null) return (EntityRenderer<? super T, ?>) found;
        if (entity instanceof Player) return (EntityRenderer<? super T, ?>) (EntityRenderer<?, ?>) PLAIN_AVATAR;
        if (entity instanceof LivingEntity) return (EntityRenderer<? super T, ?>) (EntityRenderer<?, ?>) PLAIN_LIVING;
        return (EntityRenderer<? super T, ?>) (EntityRenderer<?, ?>) PLAIN;
    }

    private static final EntityRenderer<Entity, EntityRenderState> PLAIN = new EntityRenderer<>(null) {
        @Override
        public EntityRenderState createRenderState() {
            return new EntityRenderState();
        }
    };

    private static final EntityRenderer<LivingEntity, LivingEntityRenderState> PLAIN_LIVING = new EntityRenderer<>(null) {
        @Override
        public LivingEntityRenderState createRenderState() {
            return new LivingEntityRenderState();
        }
    };

    private static final EntityRenderer<Player, AvatarRenderState> PLAIN_AVATAR = new EntityRenderer<>(null) {
        @Override
        public AvatarRenderState createRenderState() {
            return new AvatarRenderState();
        }
    };
}
