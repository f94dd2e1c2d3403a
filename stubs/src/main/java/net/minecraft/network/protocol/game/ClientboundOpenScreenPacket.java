// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundOpenScreenPacket
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.MenuType;

import org.jspecify.annotations.Nullable;

/**
 * Opens a menu's screen on the client. The extra data a menu opened with NeoForge's
 * {@code openMenu(provider, writer)} carries for its client menu rides along (null when none was written).
 */
public record ClientboundOpenScreenPacket(int getContainerId, MenuType<?> getType, Component getTitle, byte @Nullable [] extraData)
        implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleOpenScreen(this);
    }
}
