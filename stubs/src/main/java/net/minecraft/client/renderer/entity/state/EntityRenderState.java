// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.EntityRenderState
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** What a renderer reads of an entity for one frame. */
public class EntityRenderState {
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
