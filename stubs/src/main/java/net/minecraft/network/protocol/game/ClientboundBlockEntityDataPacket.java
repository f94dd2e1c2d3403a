// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The client-visible data of one block entity. */
public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final BlockEntityType<?> type;
    private final CompoundTag tag;

    public ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {
        this.pos = pos;
        this.type = type;
        this.tag = tag;
    }

    /** The packet carrying the block entity's update tag. */
    public static ClientboundBlockEntityDataPacket create(net.minecraft.world.level.block.entity.BlockEntity entity) {
        // Without a level this stub falls back to RegistryAccess.GLOBAL, whereas Minecraft's
        // create needs the block entity's level.
        net.minecraft.core.HolderLookup.Provider registries = entity.getLevel() != null
                ? entity.getLevel().registryAccess() : net.minecraft.core.RegistryAccess.GLOBAL;
        return new ClientboundBlockEntityDataPacket(entity.getBlockPos(), entity.getType(), entity.getUpdateTag(registries));
    }

    public BlockPos getPos() { return pos; }

    public BlockEntityType<?> getType() { return type; }

    public CompoundTag getTag() { return tag; }
}
