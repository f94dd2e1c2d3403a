// Stand-in for Minecraft's net.minecraft.util.context.ContextKey
package net.minecraft.util.context;

import net.minecraft.resources.Identifier;

/** A typed key for data carried alongside a render state. */
public final class ContextKey<T> {
    private final Identifier name;

    public ContextKey(Identifier name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "<" + name + ">";
    }
}
