// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

/** Each tick of sleep: whether the sleeper sleeps on; listeners may decide otherwise. */
public class CanContinueSleepingEvent extends Event {
    private final LivingEntity entity;
    private final boolean mayContinue;
    private boolean continueSleeping;

    public CanContinueSleepingEvent(LivingEntity entity, boolean mayContinue) {
        this.entity = entity;
        this.mayContinue = mayContinue;
        this.continueSleeping = mayContinue;
    }

    public LivingEntity getEntity() { return entity; }
    /** What the game itself would decide. */
    public boolean mayContinueSleeping() { return mayContinue; }
    public void setContinueSleeping(boolean sleep) { this.continueSleeping = sleep; }
}
