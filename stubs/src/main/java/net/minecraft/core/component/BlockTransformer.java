// Stand-in for Minecraft's net.minecraft.core.component.BlockTransformer
package net.minecraft.core.component;

/**
 * What an item does to a block it is used on, such as an axe stripping a log; items name theirs
 * with the {@code block_transformer} component.
 */
public interface BlockTransformer {
    /** The block {@code state} becomes, or null when this transformer leaves it alone. */
    net.minecraft.world.level.block.state.@org.jspecify.annotations.Nullable BlockState transform(
            net.minecraft.world.level.block.state.BlockState state);
}
