// Stand-in for brigadier's com.mojang.brigadier.suggestion.Suggestions
package com.mojang.brigadier.suggestion;

import java.util.List;

/**
 * Holds plain strings, not Brigadier's ranged Suggestion objects.
 */
public record Suggestions(List<String> getList) {
}
