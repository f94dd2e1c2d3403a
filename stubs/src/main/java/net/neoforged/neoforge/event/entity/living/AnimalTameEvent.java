// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.AnimalTameEvent
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

/** Fired when a player tames an animal; cancelling it keeps the animal wild. */
public class AnimalTameEvent extends LivingEvent implements ICancellableEvent {
    /**
     * Typed Mob here, where NeoForge's event holds and returns an Animal.
     */
    private final Mob animal;
    private final Player tamer;

    public AnimalTameEvent(Mob animal, Player tamer) {
        super(animal);
        this.animal = animal;
        this.tamer = tamer;
    }

    public Mob getAnimal() { return animal; }

    public Player getTamer() { return tamer; }
}
