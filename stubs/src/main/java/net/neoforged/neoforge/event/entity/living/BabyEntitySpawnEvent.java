// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

import org.jspecify.annotations.Nullable;

/** Fired when two parents make a child; cancelling it means no child. */
public class BabyEntitySpawnEvent extends Event implements ICancellableEvent {
    private final @Nullable Player causedByPlayer;
    private @Nullable AgeableMob child;

    /**
     * The parents are dropped here, unlike NeoForge, which keeps them for getParentA and
     * getParentB.
     */
    public BabyEntitySpawnEvent(Mob parentA, Mob parentB, @Nullable AgeableMob child, @Nullable Player causedByPlayer) {
        this.child = child;
        this.causedByPlayer = causedByPlayer;
    }

    /** The player who bred them, if one did. */
    public @Nullable Player getCausedByPlayer() { return causedByPlayer; }

    public @Nullable AgeableMob getChild() { return child; }
}
