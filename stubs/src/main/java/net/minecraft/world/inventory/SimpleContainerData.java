// Stand-in for Minecraft's net.minecraft.world.inventory.SimpleContainerData
package net.minecraft.world.inventory;

/** A plain array of container numbers, as the client side of a menu holds them. */
public class SimpleContainerData implements ContainerData {
    private final int[] ints;

    public SimpleContainerData(int count) {
        this.ints = new int[count];
    }

    @Override
    public int get(int index) {
        return ints[index];
    }

    @Override
    public void set(int index, int value) {
        ints[index] = value;
    }

    @Override
    public int getCount() {
        return ints.length;
    }
}
