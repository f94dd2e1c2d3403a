// Stand-in for Minecraft's net.minecraft.world.item.alchemy.PotionContents
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** What a potion item holds: a brew, and any effects added to it. */
public record PotionContents(Optional<Holder<Potion>> potion, Optional<Integer> customColor,
                             List<MobEffectInstance> customEffects) {

    public PotionContents(Holder<Potion> potion) {
        this(Optional.of(potion), Optional.empty(), List.of());
    }

    /** Every effect: the brew's, then the added ones. */
    public Iterable<MobEffectInstance> getAllEffects() {
        List<MobEffectInstance> out = new ArrayList<>();
        potion.ifPresent(p -> out.addAll(p.value().getEffects()));
        out.addAll(customEffects);
        return out;
    }

    /** A stack of {@code item} holding {@code potion}. */
    public static ItemStack createItemStack(Item item, Holder<Potion> potion) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(potion));
        return stack;
    }

    /** Whether the brew is {@code potion}. */
    public boolean is(Holder<Potion> potion) {
        return this.potion.isPresent() && this.potion.get().equals(potion);
    }
}
