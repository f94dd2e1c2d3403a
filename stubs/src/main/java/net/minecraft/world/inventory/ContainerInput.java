// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerInput
package net.minecraft.world.inventory;

/** How a slot in a menu was clicked. */
public enum ContainerInput {
    PICKUP,
    QUICK_MOVE,
    SWAP,
    CLONE,
    THROW,
    QUICK_CRAFT,
    PICKUP_ALL
}
