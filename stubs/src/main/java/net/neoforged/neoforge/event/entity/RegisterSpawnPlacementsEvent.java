// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Fired on the mod bus for mods to set entity types' spawn placements and rules. */
public class RegisterSpawnPlacementsEvent extends Event implements IModBusEvent {

    /**
     * NeoForge only collects these calls and merges them with the existing rule after the event
     * has been fired. This stub merges with whatever rule is already set and registers the result
     * at once.
     */
    public <T extends Entity> void register(EntityType<T> type, SpawnPlacementType placement, Heightmap.Types heightmap,
                                            SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        SpawnPlacements.SpawnPredicate<T> old = SpawnPlacements.rule(type);
        SpawnPlacements.SpawnPredicate<T> rule = predicate;
        if (old != null && operation == Operation.AND) {
            rule = (t, level, reason, pos, random) -> old.test(t, level, reason, pos, random) && predicate.test(t, level, reason, pos, random);
        } else if (old != null && operation == Operation.OR) {
            rule = (t, level, reason, pos, random) -> old.test(t, level, reason, pos, random) || predicate.test(t, level, reason, pos, random);
        }
        SpawnPlacements.register(type, placement, heightmap, rule);
    }

    /** How a new rule meets one already there. */
    public enum Operation {
        REPLACE, OR, AND
    }
}
