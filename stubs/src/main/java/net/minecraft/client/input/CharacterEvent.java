// Stand-in for Minecraft's net.minecraft.client.input.CharacterEvent
package net.minecraft.client.input;

/** A typed character. */
public record CharacterEvent(int codepoint, int modifiers) implements InputWithModifiers {
    public String codepointAsString() {
        return Character.toString(codepoint);
    }

    /** Printable: not a control character and not the section sign. */
    public boolean isAllowedChatCharacter() {
        return codepoint >= 32 && codepoint != 127 && codepoint != 167;
    }
}
