// Stand-in for Minecraft's net.minecraft.locale.Language
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

/** The loaded translations, key to text. None are loaded here unless injected. */
public class Language {
    private static Language instance = new Language(new HashMap<>());

    private final Map<String, String> entries;

    protected Language(Map<String, String> entries) {
        this.entries = entries;
    }

    public static Language getInstance() {
        return instance;
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }

    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }
}
