// Stand-in for Minecraft's net.minecraft.network.chat.ComponentContents
package net.minecraft.network.chat;

/** What a text is made of before its style and siblings: plain text or a translation. */
public interface ComponentContents {
}
