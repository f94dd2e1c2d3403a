// Stand-in for Minecraft's net.minecraft.world.item.consume_effects.RemoveStatusEffectsConsumeEffect
package net.minecraft.world.item.consume_effects;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Takes the listed effects off the eater. */
public record RemoveStatusEffectsConsumeEffect(List<Holder<MobEffect>> effects) implements ConsumeEffect {

    /**
     * Takes a plain list here, where Minecraft's record holds a HolderSet.
     */
    @Override
    public boolean apply(Level level, ItemStack stack, LivingEntity user) {
        boolean any = false;
        for (Holder<MobEffect> effect : effects) any |= user.removeEffect(effect);
        return any;
    }
}
