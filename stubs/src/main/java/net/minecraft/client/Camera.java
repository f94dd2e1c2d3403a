// Stand-in for Minecraft's net.minecraft.client.Camera
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** Where the view is drawn from. */
public class Camera {
    private Vec3 position = Vec3.ZERO;

    public Vec3 position() {
        return position;
    }


    /** What the camera is inside: the fluid at its position, else open air. */
    public net.minecraft.world.level.material.FogType getFluidInCamera() {
        // Only the fluid tag at the camera block is checked; Minecraft also weighs the fluid's
        // height and reports powder snow.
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


    private final net.minecraft.world.attribute.EnvironmentAttributeProbe attributeProbe = new net.minecraft.world.attribute.EnvironmentAttributeProbe();

    public net.minecraft.world.attribute.EnvironmentAttributeProbe attributeProbe() {
        return attributeProbe;
    }

    /** Whether the camera has been placed for a frame yet. */
    public boolean isInitialized() {
        return entity != null;
    }

    /** Places the camera for a frame: at the entity's eyes, looking where it looks (first person). */
    public void setup(net.minecraft.world.level.Level level, net.minecraft.world.entity.Entity entity, boolean detached,
            boolean mirror, float partialTick) {
        this.entity = entity;
        // The level and the detached and mirror flags are ignored; Minecraft pulls a detached
        // camera back from the entity.
        this.position = entity.getEyePosition(partialTick);
        float radians = (float) (Math.PI / 180.0);
        rotation.rotationYXZ((float) Math.PI - entity.getYRot() * radians, -entity.getXRot() * radians, 0.0F);
    }

    private final org.joml.Quaternionf rotation = new org.joml.Quaternionf();
    private final float fov = 70.0F;

    /** Which way the camera looks, as a rotation from looking along -Z. */
    public org.joml.Quaternionf rotation() {
        return rotation;
    }

    /** The vertical field of view, in degrees. */
    public float getFov() {
        return fov;
    }

    /**
     * The projection times the view rotation (no translation), written into {@code dest}: maps a
     * camera-relative position to clip space. The stand-in assumes a 16:9 view.
     */
    public org.joml.Matrix4f getViewRotationProjectionMatrix(org.joml.Matrix4f dest) {
        return dest.identity()
                .perspective((float) Math.toRadians(getFov()), 16.0F / 9.0F, 0.05F, 1024.0F)
                .rotate(new org.joml.Quaternionf(rotation).conjugate());
    }
}
