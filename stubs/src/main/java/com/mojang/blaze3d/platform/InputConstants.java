// Stand-in for Mojang's com.mojang.blaze3d.platform.InputConstants
package com.mojang.blaze3d.platform;

/** Input codes (GLFW numbering) and the key type. */
public final class InputConstants {
    public static final int KEY_J = 74;
    public static final int KEY_W = 87;
    public static final int KEY_MINUS = 45;
    public static final int KEY_PERIOD = 46;
    public static final int MOUSE_BUTTON_RIGHT = 1;

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        public Key getOrCreate(int value) {
            // A fresh Key on every call, unlike Minecraft's, which caches one Key per value.
            return new Key(this, value);
        }
    }

    /** One key or button of one type. */
    public record Key(Type type, int value) {
    }

    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

    private InputConstants() {}
}
