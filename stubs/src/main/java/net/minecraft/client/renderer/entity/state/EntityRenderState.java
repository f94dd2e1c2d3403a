// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.EntityRenderState
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** What a renderer reads of an entity for one frame. */
public class EntityRenderState {
    /** Extra data mods attach to the state for their layers, by key. */
    private final java.util.Map<net.minecraft.util.context.ContextKey<?>, Object> renderData = new java.util.HashMap<>();

    /** Shadow pieces to draw under the entity; the stand-in draws none. */
    public final java.util.List<Object> shadowPieces = new java.util.ArrayList<>();

    public <T> void setRenderData(net.minecraft.util.context.ContextKey<T> key, @Nullable T value) {
        if (value == null) renderData.remove(key);
        else renderData.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T getRenderData(net.minecraft.util.context.ContextKey<T> key) {
        return (T) renderData.get(key);
    }

    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public float eyeHeight;
    public double distanceToCameraSq;
    public boolean isInvisible;
    public boolean isDiscrete;
    public int lightCoords;
    public int outlineColor;
    public float shadowRadius;
    public @Nullable Component nameTag;
}
