// Stand-in for Minecraft's net.minecraft.client.resources.language.I18n
package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Component;

/** The client's translations, for text drawn outside components. */
public final class I18n {
    private I18n() {
    }

    /** The translated text of a key with its arguments; the key itself when it has no translation. */
    public static String get(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

}
