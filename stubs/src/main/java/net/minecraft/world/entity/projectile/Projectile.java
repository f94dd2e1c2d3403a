// Stand-in for Minecraft's net.minecraft.world.entity.projectile.Projectile
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** Something shot or thrown, and who shot or threw it. */
public abstract class Projectile extends Entity implements TraceableEntity {
    private @Nullable Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(@Nullable Entity owner) { this.owner = owner; }

    @Override
    public @Nullable Entity getOwner() { return owner; }
}
