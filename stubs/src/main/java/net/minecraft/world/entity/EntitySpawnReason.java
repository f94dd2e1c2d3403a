// Stand-in for Minecraft's net.minecraft.world.entity.EntitySpawnReason
package net.minecraft.world.entity;

/** Why an entity came into the world. */
public enum EntitySpawnReason {
    NATURAL,
    CHUNK_GENERATION,
    SPAWNER,
    STRUCTURE,
    BREEDING,
    MOB_SUMMONED,
    JOCKEY,
    EVENT,
    CONVERSION,
    REINFORCEMENT,
    TRIGGERED,
    BUCKET,
    SPAWN_ITEM_USE,
    COMMAND,
    DISPENSER,
    PATROL,
    TRIAL_SPAWNER,
    LOAD,
    DIMENSION_TRAVEL;

    /** Spawns made on purpose (eggs, buckets, commands...) skip the light check. */
    public static boolean ignoresLightRequirements(EntitySpawnReason reason) {
        return reason == SPAWN_ITEM_USE || reason == BUCKET || reason == COMMAND || reason == BREEDING
                || reason == MOB_SUMMONED || reason == TRIGGERED;
    }
}
