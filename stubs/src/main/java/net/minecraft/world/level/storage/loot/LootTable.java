// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable
package net.minecraft.world.level.storage.loot;

/**
 * What a block, mob or chest drops. The stand-in loads no data packs, so a table holds only the
 * stacks it was made with, and every one of them drops.
 */
public class LootTable {
    /** The table of nothing, for keys no table is registered under. */
    public static final LootTable EMPTY = new LootTable(java.util.List.of());

    private final java.util.List<net.minecraft.world.item.ItemStack> drops;

    public LootTable(java.util.List<net.minecraft.world.item.ItemStack> drops) {
        this.drops = java.util.List.copyOf(drops);
    }

    public java.util.List<net.minecraft.world.item.ItemStack> getRandomItems(LootParams params, net.minecraft.util.RandomSource random) {
        java.util.List<net.minecraft.world.item.ItemStack> out = new java.util.ArrayList<>();
        for (net.minecraft.world.item.ItemStack stack : drops) out.add(stack.copy());
        return out;
    }

    public void getRandomItems(LootParams params, long seed, java.util.function.Consumer<net.minecraft.world.item.ItemStack> output) {
        getRandomItems(params, net.minecraft.util.RandomSource.create(seed)).forEach(output);
    }

    /** Puts the drops into the container's empty slots, in order. */
    public void fill(net.minecraft.world.Container container, LootParams params, long seed) {
        java.util.Iterator<net.minecraft.world.item.ItemStack> it = getRandomItems(params, net.minecraft.util.RandomSource.create(seed)).iterator();
        for (int slot = 0; slot < container.getContainerSize() && it.hasNext(); slot++) {
            if (container.getItem(slot).isEmpty()) container.setItem(slot, it.next());
        }
    }
}
