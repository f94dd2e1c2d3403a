// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect
package net.minecraft.world.effect;

import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.resources.Identifier;
import net.minecraft.core.Holder;
import java.util.function.BiConsumer;
import java.util.Map;
import java.util.LinkedHashMap;
import net.minecraft.network.chat.Component;

/** A kind of status effect: its category, colour and name. */
public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private String descriptionId = "effect.unregistered";

    public MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory getCategory() { return category; }

    public int getColor() { return color; }

    public boolean isBeneficial() { return category == MobEffectCategory.BENEFICIAL; }

    public String getDescriptionId() { return descriptionId; }

    MobEffect named(String id) {
        this.descriptionId = id;
        return this;
    }

    public Component getDisplayName() { return Component.translatable(getDescriptionId()); }

    private final Map<Holder<Attribute>, AttributeModifier> attributeModifiers = new LinkedHashMap<>();


    /** Hands each modifier the effect applies at {@code amplifier} (level amplifier + 1) to {@code out}. */
    public void createModifiers(int amplifier, BiConsumer<Holder<Attribute>, AttributeModifier> out) {
        // Nothing fills attributeModifiers in this stub, so no effect hands out modifiers, unlike
        // Minecraft, where effects such as speed add theirs.
        attributeModifiers.forEach((attribute, m) ->
                out.accept(attribute, new AttributeModifier(m.id(), m.amount() * (amplifier + 1), m.operation())));
    }
}
