/*
 * Block side of the assembler: a furnace-style block with a tier, whose block entity is
 * AssemblerBlockEntity. Using it opens the entity's menu and sends the block position to the
 * client. On the server each tick is forwarded to the entity's serverTick; the client gets no
 * ticker.
 */
package com.melnevex.tech.logistics;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The assembler. A furnace-like block: it faces its placer, is LIT while
 * working and opens its menu on use. See {@link AssemblerBlockEntity}.
 */
public final class AssemblerBlock extends AbstractFurnaceBlock {
    /**
     * Fixed per registered block instance; the codec carries it into rebuilt blocks.
     */
    private final int tier;

    public AssemblerBlock(int tier, BlockBehaviour.Properties properties) {
        super(properties);
        this.tier = tier;
    }

    public int tier() {
        return tier;
    }

    @Override
    protected @Nullable MapCodec<? extends AbstractFurnaceBlock> codec() {
        // The codec only decodes Properties, so the tier is captured from this instance.
        return simpleCodec(p -> new AssemblerBlock(tier, p));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AssemblerBlockEntity(pos, state);
    }

    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        if (level.getBlockEntity(pos) instanceof AssemblerBlockEntity c) {
            // The open buffer carries only the block position, for the client-side menu to read
            // back.
            player.openMenu(c, buf -> buf.writeBlockPos(pos));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                         BlockEntityType<T> type) {
        // Returns null on the client and for any other block entity type, so only the assembler's
        // own entity ticks, and only on the server.
        if (level.isClientSide() || type != LogisticsContent.ASSEMBLER_ENTITY.get()) return null;
        // The unchecked cast holds because type was just compared with the assembler entity type.
        return (BlockEntityTicker<T>) (BlockEntityTicker<AssemblerBlockEntity>) (l, p, s, be) -> {
            // Hands the server level and the current block state to the entity.
            if (l instanceof ServerLevel server) be.serverTick(server, s);
        };
    }
}
