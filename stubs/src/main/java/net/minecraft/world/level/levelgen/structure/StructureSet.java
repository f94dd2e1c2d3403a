// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureSet
package net.minecraft.world.level.levelgen.structure;

/** Structures placed together by one placement rule. */
public final class StructureSet {
}
