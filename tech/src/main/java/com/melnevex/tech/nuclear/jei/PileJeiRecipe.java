package com.melnevex.tech.nuclear.jei;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** The graphite pile's JEI recipe: one input slot, one output slot, and a few
 *  lines of explanation. */
record PileJeiRecipe(String id, ItemStack input, ItemStack output, List<Component> lines) {
}
