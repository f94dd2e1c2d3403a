// Stand-in for Minecraft's net.minecraft.world.level.block.entity.FuelValues
package net.minecraft.world.level.block.entity;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** How long each item burns in a furnace, in ticks. */
public class FuelValues {
    private final Map<Item, Integer> values = new IdentityHashMap<>();

    public FuelValues() {
        // Only these four items burn here; vanilla's table holds every fuel.
        values.put(Items.COAL, 1600);
        values.put(Items.OAK_LOG, 300);
        values.put(Items.OAK_PLANKS, 300);
        values.put(Items.STICK, 100);
    }



    /** Ticks one of the stack's items burns for; zero when it is no fuel. */
    public int burnDuration(ItemStack stack) {
        return stack.isEmpty() ? 0 : values.getOrDefault(stack.getItem(), 0);
    }
}
