// Stand-in for Minecraft's net.minecraft.core.component.BlockTransformer
package net.minecraft.core.component;

/**
 * What an item does to a block it is used on, such as an axe stripping a log; items name theirs
 * with the {@code block_transformer} component. The stand-in tells them apart by registry key only.
 */
public interface BlockTransformer {
}
