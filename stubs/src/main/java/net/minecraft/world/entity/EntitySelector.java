// Stand-in for Minecraft's net.minecraft.world.entity.EntitySelector
package net.minecraft.world.entity;

import java.util.function.Predicate;

import net.minecraft.world.entity.player.Player;

/** Common tests on entities. */
public final class EntitySelector {
    /** Anyone but a player in creative or spectator mode. */
    public static final Predicate<Entity> NO_CREATIVE_OR_SPECTATOR =
            entity -> !(entity instanceof Player player && (player.isCreative() || player.isSpectator()));

    private EntitySelector() {
    }
}
