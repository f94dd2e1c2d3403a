// Stand-in for Minecraft's net.minecraft.client.renderer.BindGroupLayouts
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;

/** The game's uniform groups. */
public final class BindGroupLayouts {
    public static final BindGroupLayout PROJECTION = new BindGroupLayout("Projection");
    public static final BindGroupLayout DYNAMIC_TRANSFORMS = new BindGroupLayout("DynamicTransforms");
    public static final BindGroupLayout FOG = new BindGroupLayout("Fog");
    public static final BindGroupLayout SAMPLER0 = new BindGroupLayout("Sampler0");
    public static final BindGroupLayout SAMPLER2 = new BindGroupLayout("Sampler2");

    private BindGroupLayouts() {
    }
}
