package com.melnevex.core.client.help;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

/** Pure page math and local search. */
final class GuideNavigation {

    record Anchor(int section, double fraction) {}

    record Section(String title, String body) {}

    /** A page plus a stable intra-chapter fraction, preserving both across a resize. */
    static Anchor anchor(int page, List<Integer> starts, int pageCount) {
        if (starts.isEmpty()) return new Anchor(0, 0.0);
        // The page is clamped into the range 0 to pageCount-1, and into 0 when there are no pages.
        int bounded = Math.clamp(page, 0, Math.max(0, pageCount - 1));
        int section = 0;
        while (section + 1 < starts.size() && starts.get(section + 1) <= bounded) section++;
        int end = section + 1 < starts.size() ? starts.get(section + 1) : pageCount;
        return new Anchor(section,
                          (double) (bounded - starts.get(section)) / Math.max(1, end - starts.get(section)));
    }

    /** Maps a stable anchor back to the current layout, never skipping into the next chapter. */
    static int pageFor(Anchor anchor, List<Integer> starts, int pageCount) {
        if (starts.isEmpty() || pageCount <= 0) return 0;
        int section = Math.clamp(anchor.section, 0, starts.size() - 1);
        int start = starts.get(section);
        int end = section + 1 < starts.size() ? starts.get(section + 1) : pageCount;
        // The 1e-9 guards against floating-point loss, so 0.5*6 maps back to page 3 of the section
        // and not 2.
        int within = (int) Math.floor(anchor.fraction * Math.max(1, end - start) + 1e-9);
        // Clamping keeps the result inside its own section, even when the new layout has fewer
        // pages.
        return Math.clamp(start + within, start, Math.max(start, end - 1));
    }

    /** A topic-wide match (0) or a chapter match containing every word; -1 when it is absent. */
    static int firstMatch(String title, List<Section> sections, String query) {
        // Case and accents are removed, so "Réacteur" matches "reacteur". An all-blank query
        // becomes [""], which matches everything.
        String[] words = normalize(query).split("\\s+");
        String topic = normalize(title);
        if (containsAll(topic, words)) return 0;
        for (int i = 0; i < sections.size(); i++) {
            Section section = sections.get(i);
            // The topic title is added to each section's text, so a query split between the title
            // and a chapter still finds that chapter.
            if (containsAll(topic + ' ' + normalize(section.title + ' ' + section.body), words)) return i;
        }
        return -1;
    }

    private static boolean containsAll(String text, String[] words) {
        for (String word : words) if (!text.contains(word)) return false;
        return true;
    }

    private static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
                         .toLowerCase(Locale.ROOT).strip();
    }

    /** Keeps a scroll offset representable after search, size or page changes. */
    static int offset(int requested, int total, int visible) {
        // The largest offset is total minus visible, and never negative. For example, total 20 and
        // visible 8 allows offsets 0 to 12.
        return Math.clamp(requested, 0, Math.max(0, total - Math.max(1, visible)));
    }

    private GuideNavigation() {}
}
