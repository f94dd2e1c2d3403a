// Stand-in for Minecraft's net.minecraft.util.FormattedCharSink
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** Takes one character; false stops the walk. */
    boolean accept(int index, Style style, int codepoint);
}
