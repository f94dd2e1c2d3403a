/*
 * Defines the world core item and its five tiers, each pairing an item id with the widest world in
 * chunks. The static maxSize lets callers read a stack's limit without checking its item type
 * first, and the tooltip shows the same number.
 */
package com.melnevex.tech.reality;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * A world core: set in a dimension creator, it decides how large a world the
 * creator may make. Higher tiers allow wider worlds.
 */
public class WorldCoreItem extends Item {

    /** The core tiers, smallest first; the size is how many chunks across a world may be. */
    public enum Tier {
        /**
         * Each tier allows four times the width of the one before it: 4, 16, 64, 256, then 1024
         * chunks.
         */
        POCKET("world_core_pocket", 4),
        ISLAND("world_core_island", 16),
        REGION("world_core_region", 64),
        CONTINENT("world_core_continent", 256),
        PLANET("world_core_planet", 1024);

        private final String itemId;
        private final int maxSize;

        Tier(String itemId, int maxSize) {
            this.itemId = itemId;
            this.maxSize = maxSize;
        }

        public String itemId() {
            return itemId;
        }

        public int maxSize() {
            return maxSize;
        }
    }

    private final Tier tier;

    public WorldCoreItem(Properties properties, Tier tier) {
        super(properties);
        this.tier = tier;
    }

    public Tier tier() {
        return tier;
    }

    /** The widest world, in chunks, the stack's core allows; 0 for anything that is not a core. */
    public static int maxSize(ItemStack stack) {
        // Any other item, including an empty stack, falls through to 0, so a caller can treat 0 as
        // no core.
        return stack.getItem() instanceof WorldCoreItem core ? core.tier.maxSize() : 0;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // The size goes in as the translation argument, so a PLANET core's line shows 1024.
        tooltip.accept(Component.translatable("item.melnevex_tech.world_core.size", tier.maxSize())
                .withStyle(ChatFormatting.GRAY));
    }
}
