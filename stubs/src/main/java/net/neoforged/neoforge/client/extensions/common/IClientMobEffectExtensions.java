// Stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.IClientMobEffectExtensions
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.world.effect.MobEffectInstance;

/** How an effect shows on the client; the default follows the instance's own flags. */
public interface IClientMobEffectExtensions {
    /**
     * Always DEFAULT in this stub; NeoForge returns the extensions registered for the instance's
     * effect, else DEFAULT.
     */
    IClientMobEffectExtensions DEFAULT = new IClientMobEffectExtensions() {
    };

    static IClientMobEffectExtensions of(MobEffectInstance instance) {
        return DEFAULT;
    }

    default boolean isVisibleInInventory(MobEffectInstance instance) {
        return true;
    }

    default boolean isVisibleInGui(MobEffectInstance instance) {
        return true;
    }

    /** Draws a custom HUD icon; false leaves the vanilla sprite to be drawn. */
    default boolean extractHudIcon(MobEffectInstance instance, Hud hud, GuiGraphicsExtractor g, int x, int y,
                                   int width, int height, int color) {
        return false;
    }
}
