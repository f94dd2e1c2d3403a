// Stand-in for Minecraft's net.minecraft.network.chat.HoverEvent
package net.minecraft.network.chat;

/** What shows when the pointer rests on a piece of text. */
public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }
}
