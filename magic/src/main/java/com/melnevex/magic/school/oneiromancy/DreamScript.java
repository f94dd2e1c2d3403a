/*
 * Assembles a dream's lines in a fixed order: the opening, the warded note, the nightmare notes,
 * up to two things seen, up to two happenings, the nightmare's approach, then the gate or loom
 * line and the close. Every line is a translatable component. Keys for the seen, happening,
 * opening and closing lines are picked by the lower-cased dream kind.
 */
package com.melnevex.magic.school.oneiromancy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

/**
 * The words of a dream. A script is built once when the dream opens, from
 * the day's residue and how the dream turned, and cued line by line.
 *
 * <p>Each line has a kind, which says what it is and how well it is
 * remembered: 2 the nightmare, 3 a whisper, 4 a happening or the loom's
 * answer, 5 a thing seen, 6 another dreamer met, 7 the opening and 8 the
 * close (never kept).
 */
public final class DreamScript {

    /** One line of a dream and its kind. */
    public record Line(Component text, int kind) {
    }

    /** A dream's words by key, under {@code dream.melnevex_magic}. */
    public static MutableComponent say(String key, Object... args) {
        // The args become the translation's arguments, so nested components render inside the
        // line.
        return Component.translatable("dream.melnevex_magic." + key, args);
    }

    /** A residue noun in the dream's voice. */
    public static Component noun(String noun) {
        return say("noun." + noun);
    }

    /** Build the script of a dream. */
    public static List<Line> build(List<String> nouns, List<String> happenings, boolean first,
            DreamRules.Kind kind, boolean faced, boolean heldOff, boolean warded, boolean loom,
            @Nullable Component gate, RandomSource random) {
        // ROOT locale keeps the key stable whatever the machine's default locale is.
        String mood = kind.name().toLowerCase(java.util.Locale.ROOT);
        List<Line> out = new ArrayList<>();
        // A first dream opens with open.first whatever its kind, yet its close still follows the
        // mood.
        out.add(new Line(say(first ? "open.first" : "open." + mood), 7));
        // The warded line shares kind 8 with the close.
        if (warded) out.add(new Line(say("warded"), 8));
        if (heldOff) out.add(new Line(say("nightmare.held_off"), 2));
        if (faced) out.add(new Line(say("nightmare.faced"), 2));
        for (String noun : pick(nouns, 2, random)) {
            out.add(new Line(say("seen." + mood, noun(noun)), 5));
        }
        for (String happening : pick(happenings, 2, random)) {
            out.add(new Line(say("happened." + mood, say("happening." + happening)), 4));
        }
        if (kind == DreamRules.Kind.NIGHTMARE) {
            out.add(new Line(say("nightmare.near"), 2));
        }
        // A gate gives a kind-4 answer, worded for the loom when there is one. A loom without a
        // gate only spins, tagged kind 8.
        if (gate != null) {
            out.add(new Line(say(loom ? "gate.loom" : "gate", gate), 4));
        } else if (loom) {
            out.add(new Line(say("loom.spins"), 8));
        }
        out.add(new Line(say("close." + mood), 8));
        return out;
    }

    /** Up to {@code n} of the list, the newest favoured, in random order among them. */
    private static List<String> pick(List<String> list, int n, RandomSource random) {
        // The pool is the last 2n entries. With n = 2 and six entries, only the last four are
        // eligible; a shorter list is used whole.
        List<String> pool = new ArrayList<>(list.subList(Math.max(0, list.size() - 2 * n), list.size()));
        List<String> out = new ArrayList<>();
        while (!pool.isEmpty() && out.size() < n) {
            // Each pick is removed from the pool, so no position repeats. The same string listed
            // twice can still appear twice.
            out.add(pool.remove(random.nextInt(pool.size())));
        }
        return out;
    }

    private DreamScript() {
    }
}
