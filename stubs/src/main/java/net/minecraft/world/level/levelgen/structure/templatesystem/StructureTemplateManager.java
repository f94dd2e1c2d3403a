// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** Loads structure templates; the stand-in has none. */
public class StructureTemplateManager {
}
