// Stand-in for NeoForge's net.neoforged.neoforge.common.loot.NeoForgeLootContextParams
package net.neoforged.neoforge.common.loot;

import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.item.ItemStack;

/** NeoForge's own loot parameters. */
public final class NeoForgeLootContextParams {
    /** The stack a value is asked about, as for an item's burn time. */
    public static final ContextKey<ItemStack> QUERIED_STACK = new ContextKey<>(Identifier.fromNamespaceAndPath("neoforge", "queried_item"));

    private NeoForgeLootContextParams() {
    }
}
