// Stand-in for Minecraft's net.minecraft.client.input.KeyEvent
package net.minecraft.client.input;

/** A key press: GLFW key code, scancode and modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    public boolean isEscape() {
        return key == 256;
    }

    /** Enter, keypad enter or space. */
    public boolean isConfirmation() {
        return key == 257 || key == 335 || key == 32;
    }

    /** Control held, or command on macOS. */
    public boolean hasControlDownWithQuirk() {
        // Only control counts in this stub; Minecraft checks the command key instead on macOS.
        return hasControlDown();
    }

    /** The key as a shortcut letter: the key code, which for letters is the upper-case character. */
    public int shortcutKey() {
        return key;
    }

    public boolean isCycleFocus() {
        return key == 258;
    }

    public boolean isLeft() {
        return key == 263;
    }

    public boolean isRight() {
        return key == 262;
    }

    public boolean isUp() {
        return key == 265;
    }

    public boolean isDown() {
        return key == 264;
    }
}
