// Stand-in for Minecraft's net.minecraft.world.entity.ai.gossip.GossipType
package net.minecraft.world.entity.ai.gossip;

/** What villagers say about a player, each kind weighted, capped and decaying at its own rate. */
public enum GossipType {
    MAJOR_NEGATIVE("major_negative", -5, 100, 10, 10),
    MINOR_NEGATIVE("minor_negative", -1, 200, 20, 20),
    MINOR_POSITIVE("minor_positive", 1, 25, 1, 5),
    MAJOR_POSITIVE("major_positive", 5, 20, 0, 20),
    TRADING("trading", 1, 25, 2, 20);

    public final int weight;
    public final int max;

    /**
     * Drops id and decay rates, which Minecraft keeps as fields.
     */
    GossipType(String id, int weight, int max, int decayPerDay, int decayPerTransfer) {
        this.weight = weight;
        this.max = max;
    }
}
