// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ViewportEvent
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.environment.FogEnvironment;
import net.neoforged.bus.api.Event;

/** Fired while the view of a frame is set up: camera angles, fog distances, fog colour. */
public abstract class ViewportEvent extends Event {
    private final Camera camera;
    private final float partialTick;

    protected ViewportEvent(Camera camera, float partialTick) {
        this.camera = camera;
        this.partialTick = partialTick;
    }

    public Camera getCamera() {
        return camera;
    }

    public float getPartialTick() {
        return partialTick;
    }

    /** The fog distances; change them through {@link #getFogData()}. */
    public static class RenderFog extends ViewportEvent {
        private final FogEnvironment environment;
        private final FogData fogData;

        public RenderFog(Camera camera, float partialTick, FogEnvironment environment, FogData fogData) {
            super(camera, partialTick);
            this.environment = environment;
            this.fogData = fogData;
        }

        public FogEnvironment getEnvironment() {
            return environment;
        }

        public FogData getFogData() {
            return fogData;
        }

        /** What the camera is inside, which decides the kind of fog. */
        public net.minecraft.world.level.material.FogType getType() {
            return getCamera().getFluidInCamera();
        }
    }

    /** The fog colour, which listeners may change. */
    public static class ComputeFogColor extends ViewportEvent {
        private float red;
        private float green;
        private float blue;

        public ComputeFogColor(Camera camera, float partialTick, float red, float green, float blue) {
            super(camera, partialTick);
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        public float getRed() { return red; }

        public float getGreen() { return green; }

        public float getBlue() { return blue; }

        public void setRed(float red) { this.red = red; }

        public void setGreen(float green) { this.green = green; }

        public void setBlue(float blue) { this.blue = blue; }
    }

    /** The camera's angles, which listeners may change. */
    public static class ComputeCameraAngles extends ViewportEvent {
        private float yaw;
        private float pitch;
        private float roll;

        public ComputeCameraAngles(Camera camera, float partialTick, float yaw, float pitch, float roll) {
            super(camera, partialTick);
            this.yaw = yaw;
            this.pitch = pitch;
            this.roll = roll;
        }

        public float getYaw() { return yaw; }

        public void setYaw(float yaw) { this.yaw = yaw; }

        public float getPitch() { return pitch; }

        public void setPitch(float pitch) { this.pitch = pitch; }

        public float getRoll() { return roll; }

        public void setRoll(float roll) { this.roll = roll; }
    }
}
