// Stand-in for Minecraft's net.minecraft.world.level.ClipContext
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** A line to trace through the level, and what stops it. */
public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Fluid fluid;

    /** Which block shapes stop the line. */
    public enum Block {
        COLLIDER,
        OUTLINE,
        VISUAL,
        FALLDAMAGE_RESETTING
    }

    /** Which fluids stop the line. */
    public enum Fluid {
        NONE,
        SOURCE_ONLY,
        ANY,
        WATER
    }

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
        this.from = from;
        this.to = to;
        // Unlike the game, the block choice and entity are dropped; no trace can use outline or
        // visual shapes.
        this.fluid = fluid;
    }

    public Vec3 getFrom() { return from; }

    public Vec3 getTo() { return to; }

    public Fluid fluid() { return fluid; }

    /** A line whose collision shapes are read with {@code collisionContext}; the stand-in uses no entity. */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, net.minecraft.world.phys.shapes.CollisionContext collisionContext) {
        this(from, to, block, fluid, (Entity) null);
    }
}
