// Stand-in for NeoForge's net.neoforged.fml.i18n.FMLTranslations
package net.neoforged.fml.i18n;

import net.minecraft.locale.Language;

/** The loader's own messages, translated through the loaded language. */
public final class FMLTranslations {
    private FMLTranslations() {}

    public static String parseMessage(String key, Object... args) {
        String pattern = Language.getInstance().getOrDefault(key);
        // Arguments fill %-style slots through String.format, while NeoForge's loader formats
        // messages with MessageFormat-style {0} slots.
        return args.length == 0 ? pattern : String.format(pattern, args);
    }
}
