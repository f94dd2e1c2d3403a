// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerData
package net.minecraft.world.inventory;

/** A few numbers a menu keeps in step between server and client (progress, fuel...). */
public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
