// Stand-in for Minecraft's net.minecraft.client.Options
package net.minecraft.client;

/** The client's settings, at their defaults. */
public class Options {
    private int menuBackgroundBlurriness = 5;
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>(true);
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>(120);
    private final OptionInstance<InactivityFpsLimit> inactivityFpsLimit = new OptionInstance<>(InactivityFpsLimit.AFK);

    private final OptionInstance<Integer> weatherRadius = new OptionInstance<>(10);

    /** How far around the camera rain and snow are drawn, in blocks. */
    public OptionInstance<Integer> weatherRadius() {
        return weatherRadius;
    }

    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>(CloudStatus.FANCY);
    private final OptionInstance<Integer> cloudRange = new OptionInstance<>(128);

    public CloudStatus getCloudStatus() {
        return cloudStatus.get();
    }

    /** How far clouds are drawn, in chunks. */
    public OptionInstance<Integer> cloudRange() {
        return cloudRange;
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    /** The render distance in chunks in effect. */
    public int getEffectiveRenderDistance() {
        // The server's view distance is ignored here, while Minecraft caps the render distance at
        // the server's view distance when it has one.
        return renderDistance.get();
    }

    public OptionInstance<Boolean> enableVsync() {
        return enableVsync;
    }

    public OptionInstance<Integer> framerateLimit() {
        return framerateLimit;
    }

    public OptionInstance<InactivityFpsLimit> inactivityFpsLimit() {
        return inactivityFpsLimit;
    }

    public final net.minecraft.client.KeyMapping keyUp = key("key.forward", 87, KeyMapping.Category.MOVEMENT);
    public final net.minecraft.client.KeyMapping keyLeft = key("key.left", 65, KeyMapping.Category.MOVEMENT);
    public final net.minecraft.client.KeyMapping keyDown = key("key.back", 83, KeyMapping.Category.MOVEMENT);
    public final net.minecraft.client.KeyMapping keyRight = key("key.right", 68, KeyMapping.Category.MOVEMENT);
    public final net.minecraft.client.KeyMapping keyJump = key("key.jump", 32, KeyMapping.Category.MOVEMENT);
    public final net.minecraft.client.KeyMapping keyShift = key("key.sneak", 340, KeyMapping.Category.MOVEMENT);
    public final net.minecraft.client.KeyMapping keySprint = key("key.sprint", 341, KeyMapping.Category.MOVEMENT);
    public final net.minecraft.client.KeyMapping keyInventory = key("key.inventory", 69, KeyMapping.Category.INVENTORY);
    public final net.minecraft.client.KeyMapping keyAttack = new KeyMapping("key.attack",
            net.neoforged.neoforge.client.settings.KeyConflictContext.IN_GAME,
            com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 0, KeyMapping.Category.GAMEPLAY);
    public final net.minecraft.client.KeyMapping keyUse = new KeyMapping("key.use",
            net.neoforged.neoforge.client.settings.KeyConflictContext.IN_GAME,
            com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 1, KeyMapping.Category.GAMEPLAY);
    public final net.minecraft.client.KeyMapping keyPickItem = new KeyMapping("key.pickItem",
            net.neoforged.neoforge.client.settings.KeyConflictContext.IN_GAME,
            com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 2, KeyMapping.Category.GAMEPLAY);

    private static KeyMapping key(String name, int key, KeyMapping.Category category) {
        return new KeyMapping(name, net.neoforged.neoforge.client.settings.KeyConflictContext.IN_GAME,
                com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM, key, category);
    }

    public int getMenuBackgroundBlurriness() {
        return menuBackgroundBlurriness;
    }

    private final OptionInstance<Double> chunkSectionFadeInTime = new OptionInstance<>(0.75);

    /** Seconds a newly compiled section takes to fade in. */
    public OptionInstance<Double> chunkSectionFadeInTime() {
        return chunkSectionFadeInTime;
    }

    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() {
        // No setter exists here, while Minecraft changes the view through setCameraType.
        return cameraType;
    }

}
