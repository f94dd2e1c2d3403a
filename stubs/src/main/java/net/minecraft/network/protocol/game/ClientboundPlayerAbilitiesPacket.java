// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.Abilities;

/** The player's abilities as the server has them: whether it takes damage, flies, may fly, builds at once, and its flying speed. */
public record ClientboundPlayerAbilitiesPacket(boolean invulnerable, boolean flying, boolean mayfly, boolean instabuild, float flyingSpeed)
        implements Packet<ClientGamePacketListener> {
    public ClientboundPlayerAbilitiesPacket(Abilities abilities) {
        // Leaves out the walking speed, which Minecraft's packet also takes from the abilities.
        this(abilities.invulnerable, abilities.flying, abilities.mayfly, abilities.instabuild, abilities.getFlyingSpeed());
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handlePlayerAbilities(this);
    }
}
