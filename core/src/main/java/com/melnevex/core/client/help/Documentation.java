package com.melnevex.core.client.help;

/**
 * The guide's table of contents: every topic a MelneVex mod has registered.
 *
 * <p>A mod calls {@link #register} and the guide lists the topic; its text comes from the normal
 * language system under keys derived as {@code guide.<mod>.<id>[.<page>]}.</p>
 *
 * <p>A topic is, by lang convention:
 * <ul>
 *   <li>{@code guide.<mod>.<id>}: the title shown on the topics list;</li>
 *   <li>{@code guide.<mod>.<id>.1 .2 …}: each page's title; a page's body is the string with a
 *       {@code .body} suffix.</li>
 * </ul></p>
 */
public final class Documentation {

    /** One page of a topic: its heading and its body text. */
    public record Page(String title, String body) {}

    /** Decides what a page of a locked topic shows, given its 1-based number and the page as written. */
    @FunctionalInterface
    public interface PageLock {
        Page show(int number, Page page);
    }

    /**
     * Keyed by the same "guide.<mod>.<id>" stem that Topic.key() builds, so a lock registered here
     * is found by pages(). It is concurrent because lock() is not synchronized, unlike register().
     */
    private static final java.util.Map<String, PageLock> LOCKS = new java.util.concurrent.ConcurrentHashMap<>();

    /** Passes every page of a topic through {@code lock} before the guide shows it. */
    public static void lock(String mod, String id, PageLock lock) {
        // A later lock for the same topic replaces the earlier one. The topic does not have to be
        // registered first.
        LOCKS.put("guide." + mod + '.' + id, lock);
    }

    /** One guide entry: {@code guide.<mod>.<id>} and its pages. */
    public record Topic(String mod, String id) {
        /** The lang-key stem; also the key the topic's lock is stored under. */
        public String key() {
            return "guide." + mod + '.' + id;
        }

        /** The left navigation rail's folder this topic is filed under. */
        public String category() {
            if (mod.equals("melnevex_core")) return "start";
            if (mod.equals("melnevex_portals")) return "reality";
            if (mod.equals("melnevex_environment")) return "exploration";
            if (mod.equals("melnevex_magic")) return "magic";
            if (mod.equals("melnevex_adventure")) return "adventure";
            // Tech topics are spread across several rail folders by id. Any tech id not listed
            // here, including a newly added one, falls into "factory".
            if (mod.equals("melnevex_tech")) return switch (id) {
                case "tiers" ->
                    "start";
                case "steam", "power", "pressure", "nuclear" ->
                    "power";
                case "terminal", "racks", "network", "research", "electronics_frame", "implants" ->
                    "computers";
                case "reality" ->
                    "reality";
                case "rope", "lifts" ->
                    "exploration";
                default ->
                    "factory";
            };
            // Any mod not named above ends up in "other", which categories() lists last.
            return "other";
        }

        /** The topic's display title — the entry on the topics list. */
        public String title() {
            return net.minecraft.locale.Language.getInstance().getOrDefault(key());
        }

        /**
         * The topic's pages, in lang-key order, each passed through the topic's lock if it has one.
         * A topic with no numbered keys yields no pages.
         */
        public java.util.List<Page> pages() {
            net.minecraft.locale.Language lang = net.minecraft.locale.Language.getInstance();
            java.util.List<Page> out = new java.util.ArrayList<>();
            PageLock lock = LOCKS.get(key());
            // Pages are numbered from 1 and stop at the first missing key, so a gap ends the
            // topic. For example, with keys .1, .2 and .4, only two pages are shown.
            for (int n = 1; lang.has(key() + '.' + n); n++) {
                Page page = new Page(lang.getOrDefault(key() + '.' + n),
                                     lang.getOrDefault(key() + '.' + n + ".body"));
                // The lock receives the 1-based page number and the page as written, and may
                // return a different page in its place.
                out.add(lock == null ? page : lock.show(n, page));
            }
            return out;
        }
    }

    /**
     * Guarded by the class monitor. register() and topics() are the only methods that touch it,
     * and both are synchronized.
     */
    private static final java.util.List<Topic> TOPICS = new java.util.ArrayList<>();

    /** Registers a topic. Safe to call repeatedly — re-registering replaces the earlier entry. */
    public static synchronized void register(String mod, String id) {
        // Removing before adding moves a re-registered topic to the end of its mod's group.
        TOPICS.removeIf(old -> old.mod().equals(mod) && old.id().equals(id));
        TOPICS.add(new Topic(mod, id));
    }

    /** Every registered topic, grouped by mod in {@link #MOD_ORDER} (unknown mods last), registration order within a mod. */
    public static synchronized java.util.List<Topic> topics() {
        // The stream sort is stable, so topics with the same mod rank keep their registration
        // order. All unknown mods share one rank, size(), and stay interleaved in registration
        // order.
        return TOPICS.stream()
                .sorted(java.util.Comparator.comparingInt((Topic t) -> {
                    int i = MOD_ORDER.indexOf(t.mod());
                    return i < 0 ? MOD_ORDER.size() : i;
                }))
                .toList();
    }

    /** The order in which mods' topics appear on the topics list. */
    private static final java.util.List<String> MOD_ORDER =
            java.util.List.of("melnevex_core", "melnevex_tech", "melnevex_portals",
                              "melnevex_environment", "melnevex_adventure", "melnevex_magic");

    /** The left navigation rail's folders, in reading order. Categories with no topics are not listed. */
    public static java.util.List<String> categories() {
        // Built from topics(), so it takes the registry lock; the categories are then filtered
        // into a fixed reading order.
        java.util.Set<String> present = topics().stream().map(Topic::category)
                                                .collect(java.util.stream.Collectors.toSet());
        return java.util.List.of("start", "factory", "power", "computers", "reality", "exploration",
                                 "adventure", "magic", "other").stream()
                             .filter(present::contains).toList();
    }

    private Documentation() {}

    /** Core's own topics. */
    static {
        // These run on class load, so core's topics exist as soon as Documentation is first
        // touched.
        register("melnevex_core", "welcome");
        register("melnevex_core", "first_factory");
        register("melnevex_core", "recipes");
        register("melnevex_core", "troubleshooting");
    }
}
