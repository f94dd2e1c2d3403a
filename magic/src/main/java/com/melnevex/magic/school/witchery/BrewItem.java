/*
 * Ties an item to one Brews.Brew and passes that brew to Brews.apply when the item is finished
 * being used.
 */
package com.melnevex.magic.school.witchery;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A brew in a bottle, or a salve in a pot: taken, it does what its brew does. */
public final class BrewItem extends Item {

    private final Brews.Brew brew;

    public BrewItem(Item.Properties properties, Brews.Brew brew) {
        super(properties);
        this.brew = brew;
    }

    public Brews.Brew brew() {
        return brew;
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity taker) {
        // Effects are applied on the server only. The stack itself is then left to Item's own
        // finishUsingItem.
        if (!level.isClientSide()) Brews.apply(brew, taker, stack);
        return super.finishUsingItem(stack, level, taker);
    }
}
