package com.melnevex.portals.mixin.spacetraffic;

import net.minecraft.server.level.ServerEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read-only access to {@code ServerEntity.tickCount}: how often the entity has sent. A rehomed
 * field breaks things at boot.
 */
@Mixin(ServerEntity.class)
public interface SpaceTrafficServerEntityAccess {
    /**
     * Only a getter is declared, so the mixin never writes the field.
     */
    @Accessor("tickCount")
    int melnevex$sendCount();
}
