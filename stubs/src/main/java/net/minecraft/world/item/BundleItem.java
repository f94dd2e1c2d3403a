// Stand-in for Minecraft's net.minecraft.world.item.BundleItem
package net.minecraft.world.item;

/** A bundle: holds a mix of items up to one stack's worth. */
public class BundleItem extends Item {
    public BundleItem(Properties properties) {
        // None of Minecraft's bundle behaviour here.
        super(properties);
    }
}
