package com.melnevex.tech.tier;

import com.melnevex.core.tier.Tier;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * A generic tier component: one item at one tier, whose kind picks the tip it shows.
 */
public final class TierPartItem extends Item {
	private final Tier tier;
	private final Kind kind;

	public enum Kind {
		HULL,
		CIRCUIT,
		/** The component that is fitted into a kit to upgrade a particular machine. */
		PART
	}

	public TierPartItem(Tier tier, Kind kind, Properties properties) {
		super(properties);
		this.tier = tier;
		this.kind = kind;
	}

	public Tier tier() {
		return tier;
	}

	public Kind kind() {
		return kind;
	}

	/** Shows the tier, then a tip for the kind of part. */
	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
			Consumer<Component> tooltip, TooltipFlag flag) {
		// The tier line always comes first, and the kind-specific tip follows it.
		tooltip.accept(tier.label());
		String tip = switch (kind) {
			// A T1 hull gets its own tip key, and hulls at every other tier share one.
			case HULL -> tier == Tier.T1 ? "tier.melnevex_tech.casing.first_tip" : "tier.melnevex_tech.casing.tip";
			case CIRCUIT -> "tier.melnevex_tech.part.tip";
			case PART -> "tier.melnevex_tech.signature.tip";
		};
		// Every tip key is given the tier number as its argument, even a key that may not use it.
		tooltip.accept(Component.translatable(tip, tier.number()).withStyle(ChatFormatting.GRAY));
	}
}
