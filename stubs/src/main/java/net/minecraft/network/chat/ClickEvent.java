// Stand-in for Minecraft's net.minecraft.network.chat.ClickEvent
package net.minecraft.network.chat;

/** What happens when a piece of text is clicked. */
public interface ClickEvent {
    record RunCommand(String command) implements ClickEvent {
    }

    record CopyToClipboard(String value) implements ClickEvent {
    }
}
