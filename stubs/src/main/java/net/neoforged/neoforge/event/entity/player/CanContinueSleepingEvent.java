// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

/** Each tick of sleep: whether the sleeper sleeps on; listeners may decide otherwise. */
public class CanContinueSleepingEvent extends Event {
    private final LivingEntity entity;
    private boolean continueSleeping;

    public CanContinueSleepingEvent(LivingEntity entity, boolean mayContinue) {
        this.entity = entity;
        this.continueSleeping = mayContinue;
    }

    public LivingEntity getEntity() { return entity; }
    /** Whether the sleeper sleeps on: the game's own answer until a listener decides otherwise. */
    public boolean mayContinueSleeping() { return continueSleeping; }
    public void setContinueSleeping(boolean sleep) { this.continueSleeping = sleep; }
}
