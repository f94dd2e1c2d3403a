// Stand-in for Minecraft's net.minecraft.world.entity.ai.gossip.GossipContainer
package net.minecraft.world.entity.ai.gossip;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/** The gossip a villager holds, per player and kind. */
public class GossipContainer {
    private final Map<UUID, EnumMap<GossipType, Integer>> gossips = new HashMap<>();

    /** The weighted sum of the gossip about {@code target} of the kinds {@code types} accepts. */
    public int getReputation(UUID target, Predicate<GossipType> types) {
        EnumMap<GossipType, Integer> about = gossips.get(target);
        if (about == null) return 0;
        int sum = 0;
        for (Map.Entry<GossipType, Integer> e : about.entrySet()) {
            if (types.test(e.getKey())) sum += e.getValue() * e.getKey().weight;
        }
        return sum;
    }

    /** Adds {@code amount} of gossip of {@code type} about {@code target}, capped at the kind's most. */
    public void add(UUID target, GossipType type, int amount) {
        EnumMap<GossipType, Integer> about = gossips.computeIfAbsent(target, k -> new EnumMap<>(GossipType.class));
        int now = Math.clamp((long) about.getOrDefault(type, 0) + amount, 0, type.max);
        if (now == 0) about.remove(type);
        else about.put(type, now);
        if (about.isEmpty()) gossips.remove(target);
    }

}
