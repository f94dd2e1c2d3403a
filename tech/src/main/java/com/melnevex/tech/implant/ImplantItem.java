package com.melnevex.tech.implant;

import com.melnevex.core.implant.Implants;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** An implant that fits at the bench; its kind says which implant it puts in
 *  and at which site. */
public final class ImplantItem extends Item {

    /**
     * Decides both the implant that goes in and the site shown in the tooltip.
     */
    private final Implants.Kind kind;

    public ImplantItem(Implants.Kind kind, Properties properties) {
        super(properties);
        this.kind = kind;
    }

    public Implants.Kind kind() {
        return this.kind;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // The site key is built from the site id, and the effect line from the implant id's path
        // under the melnevex_core namespace, so those lang keys must exist for every kind.
        tooltip.accept(Component.translatable("item.melnevex_tech.implant.site",
                Component.translatable("implant.melnevex_tech.site." + kind.site().id()))
                .withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("condition.melnevex_core." + kind.id().getPath() + ".does")
                .withStyle(ChatFormatting.DARK_GRAY));
        tooltip.accept(Component.translatable("item.melnevex_tech.implant.how")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
