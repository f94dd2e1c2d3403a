// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attribute
package net.minecraft.world.entity.ai.attributes;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Component;

/** A numeric property of a living entity, with a default and a translation key. */
public class Attribute {
    private final String descriptionId;
    private final double defaultValue;
    private boolean syncable;

    protected Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() { return defaultValue; }
    public String getDescriptionId() { return descriptionId; }
    public boolean isClientSyncable() { return syncable; }

    public Attribute setSyncable(boolean syncable) {
        this.syncable = syncable;
        return this;
    }

    /** The value as the attribute allows it; unbounded here. */
    public double sanitizeValue(double value) {
        return value;
    }

    /** How a modifier of this attribute reads in a tooltip: "+2 Attack Damage", "-15% Speed". */
    public MutableComponent toComponent(AttributeModifier modifier, TooltipFlag flag) {
        double amount = modifier.amount();
        boolean percent = modifier.operation() != AttributeModifier.Operation.ADD_VALUE;
        double shown = percent ? amount * 100.0 : amount;
        String number = (shown == Math.rint(shown) ? String.valueOf((long) Math.abs(shown)) : String.valueOf(Math.abs(shown)))
                + (percent ? "%" : "");
        return Component.translatable(amount >= 0 ? "attribute.modifier.plus." + modifier.operation().ordinal()
                : "attribute.modifier.take." + modifier.operation().ordinal(), number, Component.translatable(getDescriptionId()));
    }
}
