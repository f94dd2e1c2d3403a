/*
 * An item that carries a fixed tier and a part kind, both set once at construction and exposed
 * through getters. Its tooltip shows the tier's label and then one gray hint line that is the same
 * for every part.
 */
package com.melnevex.tech.tier;

import com.melnevex.core.tier.Tier;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** A tier-carrying building part: an item that knows which tier it belongs to. */
public final class TierPartItem extends Item {

    /** What kind of part this is. */
    public enum Kind {
        /**
         * The kinds carry no behaviour of their own here; callers read them through kind().
         */
        HULL, CIRCUIT
    }

    private final Tier tier;
    private final Kind kind;

    public TierPartItem(final Tier tier, final Kind kind, final Item.Properties properties) {
        super(properties);
        this.tier = tier;
        this.kind = kind;
    }

    public Tier tier() {
        return this.tier;
    }

    public Kind kind() {
        return this.kind;
    }

    @Override
    public void appendHoverText(final ItemStack stack, final Item.TooltipContext context,
                                final TooltipDisplay display, final Consumer<Component> tooltip, final TooltipFlag flag) {
        // The tooltip ignores kind, so a hull and a circuit of the same tier show identical lines.
        tooltip.accept(this.tier.label());
        tooltip.accept(
                Component.translatable("tier.melnevex_tech.part.tip").withStyle(ChatFormatting.GRAY));
    }
}
