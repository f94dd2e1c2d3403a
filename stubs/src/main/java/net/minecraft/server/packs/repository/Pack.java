// Stand-in for Minecraft's net.minecraft.server.packs.repository.Pack
package net.minecraft.server.packs.repository;

/** A resource or data pack. */
public class Pack {
    /** Where a pack goes in the list: on top of or under the others. */
    public enum Position { TOP, BOTTOM }
}
