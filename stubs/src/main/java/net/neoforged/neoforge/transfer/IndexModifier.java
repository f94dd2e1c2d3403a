// Stand-in for NeoForge's net.neoforged.neoforge.transfer.IndexModifier
package net.neoforged.neoforge.transfer;

/** Sets the contents of one index of a handler directly, outside any transaction (menus use it). */
@FunctionalInterface
public interface IndexModifier<T> {
    void set(int index, T resource, int amount);
}
