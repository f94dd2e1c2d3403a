// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable
package net.minecraft.world.level.storage.loot;

/**
 * What a block, mob or chest drops: its pools, each rolled as many times as it stands in the table, one stack
 * picked by weight each roll.
 */
public class LootTable {
    /** The table of nothing, for keys no table is registered under. */
    public static final LootTable EMPTY = new LootTable(java.util.List.of());

    private final java.util.List<net.minecraft.util.random.WeightedList<net.minecraft.world.item.ItemStack>> rolls;

    public LootTable(java.util.List<net.minecraft.util.random.WeightedList<net.minecraft.world.item.ItemStack>> rolls) {
        this.rolls = java.util.List.copyOf(rolls);
    }

    public java.util.List<net.minecraft.world.item.ItemStack> getRandomItems(LootParams params, net.minecraft.util.RandomSource random) {
        java.util.List<net.minecraft.world.item.ItemStack> out = new java.util.ArrayList<>();
        for (var pool : rolls) pool.getRandom(random).ifPresent(stack -> out.add(stack.copy()));
        return out;
    }

    public void getRandomItems(LootParams params, long seed, java.util.function.Consumer<net.minecraft.world.item.ItemStack> output) {
        getRandomItems(params, net.minecraft.util.RandomSource.create(seed)).forEach(output);
    }

    /** Puts the drops into the container's empty slots, in order. */
    public void fill(net.minecraft.world.Container container, LootParams params, long seed) {
        java.util.Iterator<net.minecraft.world.item.ItemStack> it = getRandomItems(params, net.minecraft.util.RandomSource.create(seed)).iterator();
        // Drops go into the empty slots in order here, whereas Minecraft's fill shuffles and
        // splits them across randomly chosen empty slots.
        for (int slot = 0; slot < container.getContainerSize() && it.hasNext(); slot++) {
            if (container.getItem(slot).isEmpty()) container.setItem(slot, it.next());
        }
    }
}
