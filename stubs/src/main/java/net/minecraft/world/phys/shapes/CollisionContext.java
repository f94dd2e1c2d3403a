// Stand-in for Minecraft's net.minecraft.world.phys.shapes.CollisionContext
package net.minecraft.world.phys.shapes;

/** Who a shape is asked for; the stand-in's shapes do not depend on it. */
public interface CollisionContext {
    /**
     * Each call makes a new empty context, where Minecraft returns one shared empty context.
     */
    static CollisionContext empty() {
        return new CollisionContext() {
        };
    }
}
