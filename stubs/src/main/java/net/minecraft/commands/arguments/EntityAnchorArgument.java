// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityAnchorArgument
package net.minecraft.commands.arguments;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Command argument naming a point on an entity: its feet or its eyes. */
public class EntityAnchorArgument {

    /** Which point of an entity to use. */
    public enum Anchor {
        FEET,
        EYES;

        /** The point on the entity. */
        public Vec3 apply(Entity entity) {
            return this == EYES ? entity.getEyePosition() : entity.position();
        }

    }
}
