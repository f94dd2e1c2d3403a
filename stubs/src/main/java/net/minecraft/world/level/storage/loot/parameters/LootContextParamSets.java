// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParamSets
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.util.context.ContextKeySet;

/** The parameter sets of the kinds of loot roll. */
public final class LootContextParamSets {
    /**
     * Unlike Minecraft's sets, these are not registered under a name, so no set can be looked up
     * by name here.
     */
    public static final ContextKeySet CHEST = new ContextKeySet.Builder()
            .required(LootContextParams.ORIGIN).optional(LootContextParams.THIS_ENTITY).build();
    public static final ContextKeySet ENTITY = new ContextKeySet.Builder()
            .required(LootContextParams.THIS_ENTITY).required(LootContextParams.ORIGIN)
            .required(LootContextParams.DAMAGE_SOURCE).optional(LootContextParams.ATTACKING_ENTITY)
            .optional(LootContextParams.DIRECT_ATTACKING_ENTITY).optional(LootContextParams.LAST_DAMAGE_PLAYER).build();
    public static final ContextKeySet GIFT = new ContextKeySet.Builder()
            .required(LootContextParams.ORIGIN).required(LootContextParams.THIS_ENTITY).build();

    private LootContextParamSets() {
    }
}
