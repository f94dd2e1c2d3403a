// Stand-in for Minecraft's net.minecraft.world.Containers
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Spilling a container's items into the world. */
public final class Containers {
    private Containers() {
    }

    public static void dropContents(Level level, BlockPos pos, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), container.getItem(i));
        }
    }

    /** Drops a stack as item entities near the given corner. */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        if (stack.isEmpty()) return;
        // One unmoving entity here; Minecraft splits the stack into random pieces scattered in the
        // block with random speed.
        ItemEntity entity = new ItemEntity(level, x + 0.5, y + 0.5, z + 0.5, stack.copy());
        entity.setDefaultPickUpDelay();
        level.addFreshEntity(entity);
        stack.setCount(0);
    }

    /** Drops every stack of the container at the entity's position. */
    public static void dropContents(Level level, net.minecraft.world.entity.Entity at, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            dropItemStack(level, at.getX() - 0.5, at.getY() - 0.5, at.getZ() - 0.5, container.getItem(i));
        }
    }
}
