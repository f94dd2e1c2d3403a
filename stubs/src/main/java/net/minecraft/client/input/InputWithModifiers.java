// Stand-in for Minecraft's net.minecraft.client.input.InputWithModifiers
package net.minecraft.client.input;

/** An input event with its modifier key bits (GLFW: shift 1, control 2, alt 4). */
public interface InputWithModifiers {
    int modifiers();

    default boolean hasShiftDown() {
        return (modifiers() & 1) != 0;
    }

    default boolean hasControlDown() {
        return (modifiers() & 2) != 0;
    }

    default boolean hasAltDown() {
        return (modifiers() & 4) != 0;
    }
}
