// Stand-in for Minecraft's net.minecraft.commands.SharedSuggestionProvider
package net.minecraft.commands;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public interface SharedSuggestionProvider {
    /** Offers each candidate that starts with what has been typed. */
    static CompletableFuture<Suggestions> suggest(Stream<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        // Here a candidate matches only from its start; Minecraft also matches from each word
        // after an underscore.
        candidates.filter(c -> c.toLowerCase(Locale.ROOT).startsWith(typed)).forEach(builder::suggest);
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(String[] candidates, SuggestionsBuilder builder) {
        return suggest(java.util.Arrays.stream(candidates), builder);
    }

    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        return suggest(java.util.stream.StreamSupport.stream(candidates.spliterator(), false), builder);
    }

    /** Offers each id that starts with what has been typed, with or without its namespace. */
    static CompletableFuture<Suggestions> suggestResource(Iterable<net.minecraft.resources.Identifier> ids,
            SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (net.minecraft.resources.Identifier id : ids) {
            String full = id.toString();
            if (full.startsWith(typed) || id.getPath().startsWith(typed)) builder.suggest(full);
        }
        return builder.buildFuture();
    }
}
