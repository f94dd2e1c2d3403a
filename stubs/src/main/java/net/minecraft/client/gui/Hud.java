// Stand-in for Minecraft's net.minecraft.client.gui.Hud
package net.minecraft.client.gui;

/** The in-game overlay: how much of each side of the hotbar is taken, and whether it is hidden (F1). */
public class Hud {
    public int leftHeight = 39;
    public int rightHeight = 39;
    private boolean hidden;
    private final net.minecraft.client.gui.components.ChatComponent chat = new net.minecraft.client.gui.components.ChatComponent();

    public net.minecraft.client.gui.components.ChatComponent getChat() {
        return chat;
    }

    /** The sprite of an effect's icon: {@code <namespace>:mob_effect/<path>}. */
    public static net.minecraft.resources.Identifier getMobEffectSprite(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) {
        // An effect with no registry key gives mob_effect/missingno in this stub, whereas
        // Minecraft returns the plain missing-texture sprite without the prefix.
        net.minecraft.resources.Identifier id = effect.unwrapKey().map(net.minecraft.resources.ResourceKey::identifier)
                .orElse(net.minecraft.resources.Identifier.withDefaultNamespace("missingno"));
        return net.minecraft.resources.Identifier.fromNamespaceAndPath(id.getNamespace(), "mob_effect/" + id.getPath());
    }

    private final net.minecraft.client.gui.components.BossHealthOverlay bossOverlay = new net.minecraft.client.gui.components.BossHealthOverlay();

    public net.minecraft.client.gui.components.BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void toggle() {
        hidden = !hidden;
    }
}
