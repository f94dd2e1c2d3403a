// Stand-in for Minecraft's net.minecraft.world.Clearable
package net.minecraft.world;

/** Something whose contents can be wiped, as structure tests do before placing. */
public interface Clearable {
    void clearContent();

}
