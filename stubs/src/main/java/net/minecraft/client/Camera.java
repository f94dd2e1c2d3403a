// Stand-in for Minecraft's net.minecraft.client.Camera
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** Where the view is drawn from. */
public class Camera {
    private Vec3 position = Vec3.ZERO;

    public Vec3 position() {
        return position;
    }

    public void setPosition(Vec3 position) {
        this.position = position;
    }

    /** What the camera is inside: the fluid at its position, else open air. */
    public net.minecraft.world.level.material.FogType getFluidInCamera() {
        if (entity == null) return net.minecraft.world.level.material.FogType.NONE;
        var fluid = entity.level().getFluidState(net.minecraft.core.BlockPos.containing(position));
        if (fluid.is(net.minecraft.tags.FluidTags.WATER)) return net.minecraft.world.level.material.FogType.WATER;
        if (fluid.is(net.minecraft.tags.FluidTags.LAVA)) return net.minecraft.world.level.material.FogType.LAVA;
        return net.minecraft.world.level.material.FogType.NONE;
    }

    private net.minecraft.world.entity.@org.jspecify.annotations.Nullable Entity entity;

    /** The entity the camera follows. */
    public net.minecraft.world.entity.@org.jspecify.annotations.Nullable Entity entity() {
        return entity;
    }

    public void setEntity(net.minecraft.world.entity.@org.jspecify.annotations.Nullable Entity entity) {
        this.entity = entity;
    }

    private final net.minecraft.world.attribute.EnvironmentAttributeProbe attributeProbe = new net.minecraft.world.attribute.EnvironmentAttributeProbe();

    public net.minecraft.world.attribute.EnvironmentAttributeProbe attributeProbe() {
        return attributeProbe;
    }
}
