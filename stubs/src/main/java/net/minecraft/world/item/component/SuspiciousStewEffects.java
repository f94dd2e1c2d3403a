// Stand-in for Minecraft's net.minecraft.world.item.component.SuspiciousStewEffects
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;

/** The effects a suspicious stew gives. */
public record SuspiciousStewEffects(List<Entry> effects) {
    public record Entry(Holder<MobEffect> effect, int duration) {
    }
}
