// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderNameTagEvent
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

import org.jspecify.annotations.Nullable;

/** Events about an entity's name tag as its render state is filled. */
public abstract class RenderNameTagEvent extends Event {
    private final Entity entity;
    private final EntityRenderState state;
    private @Nullable Component content;

    protected RenderNameTagEvent(Entity entity, EntityRenderState state, @Nullable Component content) {
        this.entity = entity;
        this.state = state;
        this.content = content;
    }

    public Entity getEntity() {
        return entity;
    }

    public EntityRenderState getEntityRenderState() {
        return state;
    }


    /**
     * NeoForge's getContent is absent here, so a value set this way is never read back.
     */
    public void setContent(@Nullable Component content) {
        this.content = content;
    }

    /**
     * Fired to decide whether the tag is shown: TRUE forces it, FALSE hides it, DEFAULT leaves the
     * vanilla rule (named and looked at, or a player within range).
     */
    public static class CanRender extends RenderNameTagEvent {
        private TriState canRender = TriState.DEFAULT;

        public CanRender(Entity entity, EntityRenderState state, @Nullable Component content) {
            super(entity, state, content);
        }


        /**
         * There is no canRender getter here, unlike NeoForge, which returns this TriState.
         */
        public void setCanRender(TriState canRender) {
            this.canRender = canRender;
        }
    }
}
