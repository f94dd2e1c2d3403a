// Stand-in for NeoForge's net.neoforged.neoforge.registries.datamaps.builtin.Strippable
package net.neoforged.neoforge.registries.datamaps.builtin;

import net.minecraft.world.level.block.Block;

/** The block a log or wood turns into when an axe strips it. */
public record Strippable(Block strippedBlock) {
}
