// Stand-in for Minecraft's net.minecraft.util.StringUtil
package net.minecraft.util;

/** Small text helpers. */
public final class StringUtil {
    private StringUtil() {
    }

    /** Whether {@code c} may be typed into chat: not a section sign, not a control character, not DEL. */
    public static boolean isAllowedChatCharacter(int c) {
        return c != 167 && c >= 32 && c != 127;
    }

    /** {@code text} with every character that may not be typed into chat removed. */
    public static String filterText(String text) {
        return filterText(text, false);
    }

    /** As {@link #filterText(String)}; {@code multiline} keeps line breaks. */
    public static String filterText(String text, boolean multiline) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (isAllowedChatCharacter(c) || (multiline && c == '\n')) out.append(c);
        }
        return out.toString();
    }


}
