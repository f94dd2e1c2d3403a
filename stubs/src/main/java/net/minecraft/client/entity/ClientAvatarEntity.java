// Stand-in for Minecraft's net.minecraft.client.entity.ClientAvatarEntity
package net.minecraft.client.entity;

/** An avatar as the client draws it. */
public interface ClientAvatarEntity {
}
