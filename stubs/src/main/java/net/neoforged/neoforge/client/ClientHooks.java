// Stand-in for NeoForge's net.neoforged.neoforge.client.ClientHooks
package net.neoforged.neoforge.client;

import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.neoforge.client.extensions.common.IClientMobEffectExtensions;

public final class ClientHooks {
    private ClientHooks() {}

    /** Whether the effect is listed in an inventory's effect list. */
    public static boolean shouldRenderEffect(MobEffectInstance instance) {
        return instance.showIcon() && IClientMobEffectExtensions.of(instance).isVisibleInInventory(instance);
    }
}
