// Stand-in for Minecraft's net.minecraft.client.gui.components.ChatComponent
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** The chat lines shown over the game. */
public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addClientSystemMessage(Component message) {
        messages.add(message);
    }

    /**
     * clearSentHistory is ignored here, whereas Minecraft also clears the sent history when it is
     * true.
     */
    public void clearMessages(boolean clearSentHistory) {
        messages.clear();
    }
}
