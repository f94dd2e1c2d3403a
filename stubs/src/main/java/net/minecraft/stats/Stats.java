// Stand-in for Minecraft's net.minecraft.stats.Stats
package net.minecraft.stats;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class Stats {
    public static final StatType<Identifier> CUSTOM = new StatType<>("custom");
    public static final StatType<Block> BLOCK_MINED = new StatType<>("mined");
    public static final StatType<Item> ITEM_USED = new StatType<>("used");

    /**
     * Plain ids here; the game also registers each custom stat id.
     */
    public static final Identifier TIME_SINCE_REST = Identifier.withDefaultNamespace("time_since_rest");
    public static final Identifier JUMP = Identifier.withDefaultNamespace("jump");
    public static final Identifier SPRINT_ONE_CM = Identifier.withDefaultNamespace("sprint_one_cm");

    private Stats() {
    }
}
