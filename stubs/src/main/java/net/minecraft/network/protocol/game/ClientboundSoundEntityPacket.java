// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSoundEntityPacket
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

/** A sound that follows an entity. */
public class ClientboundSoundEntityPacket implements Packet<ClientGamePacketListener> {
}
