// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.LivingEntityRenderState
package net.minecraft.client.renderer.entity.state;

/** What a renderer reads of a living entity for one frame. */
public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float scale = 1.0F;
    public float ageScale = 1.0F;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    public boolean isBaby;
    public boolean isInWater;
    public boolean hasRedOverlay;
}
