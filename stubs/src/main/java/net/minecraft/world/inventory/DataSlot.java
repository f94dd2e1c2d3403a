// Stand-in for Minecraft's net.minecraft.world.inventory.DataSlot
package net.minecraft.world.inventory;

/** One number a menu keeps in step between server and client. */
public abstract class DataSlot {

    public abstract int get();

    public abstract void set(int value);

    /**
     * No last-sent value or checkAndClearUpdateFlag here, unlike Minecraft's data slots.
     */
    public static DataSlot forContainer(ContainerData data, int index) {
        return new DataSlot() {
            @Override public int get() { return data.get(index); }
            @Override public void set(int value) { data.set(index, value); }
        };
    }

    public static DataSlot standalone() {
        return new DataSlot() {
            private int value;
            @Override public int get() { return value; }
            @Override public void set(int value) { this.value = value; }
        };
    }

}
