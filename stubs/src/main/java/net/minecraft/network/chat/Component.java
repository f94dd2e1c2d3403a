// Stand-in for Minecraft's net.minecraft.network.chat.Component
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

/** A piece of chat text. Without language files a translatable part shows its key and arguments. */
public interface Component extends Message {
    @Override
    String getString();

    /** The text's own contents: literal text or a translation with its arguments. */
    ComponentContents getContents();

    /** The parts appended after the contents. */
    java.util.List<Component> getSiblings();

    Style getStyle();

    MutableComponent copy();

    MutableComponent plainCopy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        // Keeps the formatted fallback as literal text, so getContents gives plain text; Minecraft
        // keeps translatable contents that hold the fallback.
        return new MutableComponent(fallback != null ? String.format(fallback.replace("%1$s", "%s"), args) : null, key, args);
    }

    static MutableComponent keybind(String name) {
        return literal(name);
    }

    /** The text as styled characters in display order, for drawing. */
    default net.minecraft.util.FormattedCharSequence getVisualOrderText() {
        return net.minecraft.util.FormattedCharSequence.forward(getString(), getStyle());
    }
}
