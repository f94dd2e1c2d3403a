// Stand-in for Minecraft's net.minecraft.world.attribute.SpatialAttributeInterpolator
package net.minecraft.world.attribute;

/** Blends biome-given attribute values around a position; the stand-in has one biome, so nothing to blend. */
public class SpatialAttributeInterpolator {
}
