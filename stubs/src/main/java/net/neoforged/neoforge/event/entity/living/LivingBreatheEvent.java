// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingBreatheEvent
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

/** Fired each tick to decide whether a living entity can breathe, and how its air changes. */
public class LivingBreatheEvent extends LivingEvent {
    private boolean canBreathe;
    private int consumeAirAmount;
    private int refillAirAmount;

    /**
     * canRefillAir is ignored here, unlike NeoForge, which keeps it apart from canBreathe.
     */
    public LivingBreatheEvent(LivingEntity entity, boolean canBreathe, int consumeAirAmount, int refillAirAmount, boolean canRefillAir) {
        super(entity);
        this.canBreathe = canBreathe;
        this.consumeAirAmount = consumeAirAmount;
        this.refillAirAmount = refillAirAmount;
    }

    public LivingBreatheEvent(LivingEntity entity, boolean canBreathe, int consumeAirAmount, int refillAirAmount) {
        this(entity, canBreathe, consumeAirAmount, refillAirAmount, canBreathe);
    }

    public boolean canBreathe() { return canBreathe; }

    public void setCanBreathe(boolean canBreathe) { this.canBreathe = canBreathe; }

    public int getConsumeAirAmount() { return consumeAirAmount; }

    public int getRefillAirAmount() { return refillAirAmount; }






    public void setRefillAirAmount(int amount) { this.refillAirAmount = Math.max(amount, 0); }
}
