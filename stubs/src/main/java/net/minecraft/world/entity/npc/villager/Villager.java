// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.Villager
package net.minecraft.world.entity.npc.villager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A villager. */
public class Villager extends AbstractVillager {
    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    /** A young one of the same kind. */
    @Override
    public Villager getBreedOffspring(ServerLevel level, AgeableMob partner) {
        // Minecraft also picks the child's villager type from the parents or the biome; this stub
        // makes a plain new villager.
        return (Villager) getType().create(level, EntitySpawnReason.BREEDING);
    }

    private final net.minecraft.world.entity.ai.gossip.GossipContainer gossips = new net.minecraft.world.entity.ai.gossip.GossipContainer();

    /** What this villager has heard about players. */
    public net.minecraft.world.entity.ai.gossip.GossipContainer getGossips() {
        return gossips;
    }
}
