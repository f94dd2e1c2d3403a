package com.melnevex.core.nerve;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * One recent change to a player's Nerve.
 *
 * @param amount   points gained (negative: lost)
 * @param when     game time
 * @param resisted the share mind resistance took off, in percent (negative: made worse)
 */
public record NerveChange(Identifier id, Component label, float amount, long when, int resisted) {
}
