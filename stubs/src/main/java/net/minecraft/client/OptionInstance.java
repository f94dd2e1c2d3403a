// Stand-in for Minecraft's net.minecraft.client.OptionInstance
package net.minecraft.client;

/** One client setting and its value. */
public class OptionInstance<T> {
    private T value;

    public OptionInstance(T initial) {
        this.value = initial;
    }

    public T get() {
        return value;
    }

    /**
     * The value is stored unchecked here, while Minecraft validates it against the option's
     * allowed values and runs its update callback.
     */
    public void set(T value) {
        this.value = value;
    }
}
