/*
 * Converts item stacks, containers and entities into kilograms for the lift's weight sums. perItem
 * sorts a stack into one of four weight classes and caches the full-block test per item. The stack
 * and container overloads scale and sum that figure. Entities are weighed by type and bounding box
 * instead.
 */
package com.melnevex.tech.travel.lift;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.EmptyBlockGetter;
import net.neoforged.neoforge.common.Tags;

/**
 * What a gravity lift weighs, in kilograms, per item.
 *
 * <ul>
 *   <li><b>Storage blocks</b>, 2 kg</li>
 *   <li><b>Full blocks</b>, 1 kg</li>
 *   <li><b>Other blocks</b>, 0.5 kg</li>
 *   <li><b>Everything else</b>, 0.2 kg</li>
 * </ul>
 */
public final class LiftMass
{

    public static final double METAL_BLOCK_KG = 2.0;
    public static final double BLOCK_KG = 1.0;
    public static final double SMALL_BLOCK_KG = 0.5;
    public static final double ITEM_KG = 0.2;

    /** A player's bounding box volume, 0.6 x 0.6 x 1.8. */
    private static final double PLAYER_VOLUME = 0.648;

    /**
     * Caches, per block item, whether its default state has a full-cube collision shape; the test
     * runs against an empty getter at the origin, so it depends only on the block.
     */
    private static final Map<Item, Double> BLOCKS = new ConcurrentHashMap<>();

    private LiftMass()
    {
    }

    /** Weight of one item in its stack. */
    public static double perItem(ItemStack stack)
    {
        if (stack.isEmpty())
        {
            return 0;
        }
        if (stack.getItem() instanceof BlockItem block)
        {
            // Tagged storage blocks are checked before the cache, so they weigh 2 kg whatever
            // their shape.
            if (stack.is(Tags.Items.STORAGE_BLOCKS))
            {
                return METAL_BLOCK_KG;
            }
            return BLOCKS.computeIfAbsent(stack.getItem(),
                    item -> block.getBlock().defaultBlockState().isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)
                            ? BLOCK_KG : SMALL_BLOCK_KG);
        }
        return ITEM_KG;
    }

    public static double of(ItemStack stack)
    {
        // A stack of 64 full-cube block items gives 1 × 64 = 64 kg; an empty stack gives 0 through
        // perItem.
        return perItem(stack) * stack.getCount();
    }

    public static double of(Container container)
    {
        double kg = 0;
        for (int i = 0; i < container.getContainerSize(); i++)
        {
            kg += of(container.getItem(i));
        }
        return kg;
    }

    public static double of(Entity entity)
    {
        if (entity instanceof Player)
        {
            return 80.0;
        }
        if (entity instanceof LivingEntity living)
        {
            // Scales the player's 80 kg by bounding-box volume: width 0.9 and height 1.4 give 80 ×
            // 0.81 × 1.4 / 0.648 = 140 kg, then rounded and kept within 5 to 2000 kg.
            return Math.clamp(Math.round(80.0 * living.getBbWidth() * living.getBbWidth() * living.getBbHeight() / PLAYER_VOLUME), 5, 2000);
        }
        return 0;
    }
}
