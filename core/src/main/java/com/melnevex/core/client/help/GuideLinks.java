package com.melnevex.core.client.help;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Finds item names in the guide's text and turns them into item links: each recognized hover name
 * is colored and tagged with its item id as the style's insertion, which {@link #item} reads back.
 *
 * <p>Matching tries the longest run of space-separated words first and also accepts plurals and
 * possessives ({@code s}, {@code es}, {@code 's}). Names of other mods' items must match case
 * exactly and, if a single word, must not open a sentence; MelneVex items only need a capital
 * first letter when they are a single word.</p>
 */
final class GuideLinks {

    /** One matchable name: the item id, its hover name, and whether it is a MelneVex item. */
    record Name(String id, String text, boolean own) {}

    /** A character range of a recognized name inside a line, and the item it resolves to. */
    record Span(int start, int end, String id) {}

    /** A word: letters and digits, with apostrophes and hyphens inside. */
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}][\\p{L}\\p{N}'’-]*");

    /**
     * Keys are lowercase hover names. Lookups lowercase each candidate form with Locale.ROOT to
     * match.
     */
    private final Map<String, Name> names;

    /**
     * The word count of the longest name, and at least 1. For example, "iron ingot block" gives 3.
     * This caps how many words find() tries to join at once.
     */
    private final int longest;

    GuideLinks(Map<String, Name> names) {
        this.names = Map.copyOf(names);
        int most = 1;
        // The count comes from splitting on a single space, which matches how spaced() only joins
        // words separated by exactly one space.
        for (String key : names.keySet()) most = Math.max(most, key.split(" ").length);
        longest = most;
    }

    /**
     * Every registered item's hover name of at least 3 characters that contains a letter, keyed in
     * lowercase; on a clash a MelneVex item wins over another mod's. Air is excluded.
     */
    static GuideLinks fromItems() {
        Map<String, Name> names = new HashMap<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR) continue;
            Identifier id = BuiltInRegistries.ITEM.getKey(item);
            String text = new ItemStack(item).getHoverName().getString().strip();
            // Short or letterless names such as "TNT" style two-character labels or pure numbers
            // are skipped, which keeps stray tokens from becoming links.
            if (text.length() < 3 || text.chars().noneMatch(Character::isLetter)) continue;
            Name name = new Name(id.toString(), text, id.getNamespace().startsWith("melnevex"));
            // The first name registered wins a clash, unless a MelneVex item displaces a
            // non-MelneVex one.
            names.merge(text.toLowerCase(Locale.ROOT), name,
                        (old, now) -> (!old.own() && now.own()) ? now : old);
        }
        return new GuideLinks(names);
    }

    /** The recognized names in {@code text}, left to right and non-overlapping. */
    List<Span> find(String text) {
        List<int[]> words = new ArrayList<>();
        Matcher m = WORD.matcher(text);
        while (m.find()) words.add(new int[]{m.start(), m.end()});

        List<Span> out = new ArrayList<>();
        // Each word starts a match attempt. When a match is found, all its words are consumed, so
        // spans never overlap.
        for (int i = 0; i < words.size(); ) {
            int taken = 1;
            // Longest name first.
            for (int k = Math.min(longest, words.size() - i); k >= 1; k--) {
                // Candidates broken by punctuation or a double space are skipped, and shorter ones
                // are tried instead.
                if (!spaced(text, words, i, k)) continue;
                Span found = match(text, words.get(i)[0], words.get(i + k - 1)[1], k > 1);
                if (found != null) {
                    out.add(found);
                    taken = k;
                    break;
                }
            }
            i += taken;
        }
        return out;
    }

    /** Names only join words separated by a single space — {@code furnace,chisel} is not one. */
    private static boolean spaced(String text, List<int[]> words, int from, int count) {
        for (int j = from; j < from + count - 1; j++) {
            if (words.get(j + 1)[0] - words.get(j)[1] != 1) return false;
            // The gap must be exactly one character and that character must be a space, so a tab
            // or an en dash does not join two words.
            if (text.charAt(words.get(j)[1]) != ' ') return false;
        }
        return true;
    }

    /**
     * Checks one span against the index, also trying it with a plural or possessive suffix dropped.
     * Multi-word spans only match multi-word names and single words only single-word names. A
     * MelneVex name fits when it spans several words or is capitalized; any other name must match
     * the hover name's case exactly and, as a single word, must not open a sentence.
     */
    private @Nullable Span match(String text, int start, int end, boolean several) {
        String said = text.substring(start, end);
        // Candidates are the word as written, then with the suffixes "s", "es", "'s" and "’s"
        // removed. strip() returns "" when a stem would be too short or the suffix is absent.
        for (String form : List.of(said, strip(said, "s"), strip(said, "es"),
                                   strip(said, "'s"), strip(said, "’s"))) {
            if (form.isEmpty()) continue;
            Name name = names.get(form.toLowerCase(Locale.ROOT));
            // The word count of the span and of the name must agree, so a single word never
            // matches a multi-word name.
            if (name == null || name.text().contains(" ") != several) continue;
            // MelneVex single words need a capital first letter. Names from other mods must match
            // the hover name's case exactly, and single words must not open a sentence, so common
            // words at a sentence start do not link.
            boolean fits = name.own()
                ? several || Character.isUpperCase(form.codePointAt(0))
                : form.equals(name.text()) && (several || !sentenceStart(text, start));
            if (fits) return new Span(start, end, name.id());
        }
        return null;
    }

    /** Drops a suffix, keeping at least a 3-letter stem; returns an empty string when it can't. */
    private static String strip(String word, String suffix) {
        // The stem must keep at least 3 characters. For example, "ores" minus "s" gives "ore", but
        // "oes" minus "s" gives "".
        return word.length() > suffix.length() + 2 && word.endsWith(suffix)
            ? word.substring(0, word.length() - suffix.length()) : "";
    }

    /** True when nothing but whitespace separates {@code at} from the start of the line or a sentence break. */
    private static boolean sentenceStart(String text, int at) {
        int p = at - 1;
        while (p >= 0 && Character.isWhitespace(text.charAt(p))) p--;
        // The colon counts as a sentence break, as do ".", "!" and "?".
        return p < 0 || ".!?:".indexOf(text.charAt(p)) >= 0;
    }

    /**
     * The given text with every recognized name drawn in {@code color} (its alpha dropped) and
     * tagged with its item id.
     */
    MutableComponent link(String text, int color) {
        MutableComponent out = Component.empty();
        int at = 0;
        for (Span span : find(text)) {
            if (span.start() > at) out.append(Component.literal(text.substring(at, span.start())));
            out.append(Component.literal(text.substring(span.start(), span.end()))
                       .withStyle(Style.EMPTY.withColor(color & 0x00FFFFFF)
                   .withInsertion(MARK + span.id())));
            at = span.end();
        }
        if (at < text.length()) out.append(Component.literal(text.substring(at)));
        return out;
    }

    /**
     * The stack a guide link's style points at, or {@link ItemStack#EMPTY} when the style is not a
     * guide link or the item is unknown.
     */
    static ItemStack item(@Nullable Style style) {
        String insertion = style == null ? null : style.getInsertion();
        if (insertion == null || !insertion.startsWith(MARK)) return ItemStack.EMPTY;
        // Returns EMPTY for a malformed id or an item that is no longer registered.
        Identifier id = Identifier.tryParse(insertion.substring(MARK.length()));
        return id == null ? ItemStack.EMPTY
               : BuiltInRegistries.ITEM.getOptional(id).map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    private static final String MARK = "melnevex_guide_item:";
}
