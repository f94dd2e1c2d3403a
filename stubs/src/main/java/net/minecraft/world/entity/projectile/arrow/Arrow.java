// Stand-in for Minecraft's net.minecraft.world.entity.projectile.arrow.Arrow
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** An arrow, and who shot it. */
public class Arrow extends AbstractArrow implements TraceableEntity {
    private @Nullable Entity owner;

    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    @Override
    public void setOwner(@Nullable Entity owner) { this.owner = owner; }

    @Override
    public @Nullable Entity getOwner() { return owner; }
}
