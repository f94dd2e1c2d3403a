package com.melnevex.core.client.help;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.locale.Language;

/// Content registry for the guide.
///
/// A topic is registered by mod and id; its title and pages come from the language file
/// under the key `guide.<modid>.<topic>`.
public final class Documentation {

    /**
     * One page of a topic: a heading and its body text.
     */
    public record Page(String title, String body) {
    }

    /// One registered topic.
    ///
    /// Its pages are read from the language file (`guide.<modid>.<topic>.<n>` and
    /// `guide.<modid>.<topic>.<n>.body`, counting from 1 until a key is missing).
    public record Topic(String mod, String id) {

        /**
         * Root language key, e.g. mod "melnevex_core" and id "welcome" give
         * "guide.melnevex_core.welcome".
         */
        public String key() {
            return "guide." + mod + "." + id;
        }

        public String title() {
            // A missing key falls back to the key text itself via getOrDefault.
            return Language.getInstance().getOrDefault(key());
        }

        /// The topic's pages, in reading order.
        public List<Page> pages() {
            final var language = Language.getInstance();
            final var pages = new ArrayList<Page>();
            // Only the heading key decides whether a page exists; a missing body key yields its
            // key as text, and a gap in numbering ends the list there.
            for (var n = 1; language.has(key() + "." + n); n++) {
                pages.add(new Page(language.getOrDefault(key() + "." + n),
                        language.getOrDefault(key() + "." + n + ".body")));
            }
            return pages;
        }
    }

    private static final List<Topic> TOPICS = new ArrayList<>();

    static {
        register("melnevex_core", "welcome");
    }

    /// Adds a topic, replacing an earlier one with the same mod and id.
    public static synchronized void register(final String mod, final String id) {
        // Replacing instead of appending keeps one entry per mod and id, and moves it to the end
        // of registration order.
        TOPICS.removeIf(old -> old.mod().equals(mod) && old.id().equals(id));
        TOPICS.add(new Topic(mod, id));
    }

    /// Topics ordered by the fixed mod order below; other mods follow, in registration order.
    public static synchronized List<Topic> topics() {
        final var order = List.of("melnevex_core", "melnevex_tech", "melnevex_portals",
                "melnevex_environment", "melnevex_adventure");
        return TOPICS.stream()
                .sorted(Comparator.comparingInt(topic -> {
                    final var at = order.indexOf(topic.mod());
                    return at < 0 ? order.size() : at;
                }))
                .toList();
    }

    private Documentation() {
    }
}
