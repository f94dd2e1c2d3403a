// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetExperiencePacket
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The player's experience, as the server has it: the progress into its level, its total points and its level. */
public record ClientboundSetExperiencePacket(float experienceProgress, int totalExperience, int experienceLevel)
        implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetExperience(this);
    }
}
