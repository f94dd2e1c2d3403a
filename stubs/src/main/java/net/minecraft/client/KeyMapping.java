// Stand-in for Minecraft's net.minecraft.client.KeyMapping
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;

import org.jspecify.annotations.Nullable;

/** A named key binding: its key, whether it is held, and the presses not yet consumed. */
public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new HashMap<>();

    public enum Category { MOVEMENT, MISC, MULTIPLAYER, GAMEPLAY, INVENTORY, CREATIVE, SPECTATOR, DEBUG }

    private final String name;
    private final IKeyConflictContext context;
    private final InputConstants.Key key;
    private final Category category;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Key key, Category category) {
        this.name = name;
        this.context = context;
        this.key = key;
        this.category = category;
        ALL.put(name, this);
    }

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode, Category category) {
        this(name, context, type.getOrCreate(keyCode), category);
    }

    public static @Nullable KeyMapping get(String name) {
        return ALL.get(name);
    }

    /** A key or button went down or up: every binding of that key follows it. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.key.equals(key)) mapping.setDown(down);
        }
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    /** Whether the key press is this binding's key. */
    public boolean matches(net.minecraft.client.input.KeyEvent event) {
        return key.type() != InputConstants.Type.MOUSE && key.value() == event.key();
    }

    public boolean isDown() {
        return down && context.isActive();
    }

    /** Marks the key pressed or released; a press queues one click. */
    public void setDown(boolean down) {
        // Counting a click here differs from Minecraft, where setDown only sets the held flag and
        // the static click method counts presses.
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    /** Takes one queued press, if any. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public Component getTranslatedKeyMessage() {
        // This builds the translation key from the raw key code, while Minecraft uses the key's
        // own display name.
        return Component.translatable("key.keyboard." + key.value());
    }
}
