/*
 * Turns the furnace block base into the research lab. It adds the terminal's POWERED and ONLINE
 * properties to the state, creates the lab block entity, records an owner, opens the
 * terminal-style menu, and ticks the block entity only on the server. A player who places the lab
 * becomes its owner; otherwise the first player to open it does.
 */
package com.melnevex.tech.research;

import com.melnevex.tech.computer.TerminalBlock;
import com.melnevex.tech.computer.TerminalMenu;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.jspecify.annotations.Nullable;

/**
 * The research lab: a terminal-like block (it shares the terminal's POWERED
 * and ONLINE properties, and glows while ONLINE) whose block entity works on
 * its owner's research. The player who places it owns it.
 */
public final class ResearchLabBlock extends AbstractFurnaceBlock {
    public ResearchLabBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New labs start powered and offline.
        registerDefaultState(defaultBlockState()
                .setValue(TerminalBlock.POWERED, true)
                .setValue(TerminalBlock.ONLINE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Keeps the properties the parent declares and adds the two terminal ones; without them,
        // the setValue calls in the constructor would fail.
        super.createBlockStateDefinition(builder);
        builder.add(TerminalBlock.POWERED, TerminalBlock.ONLINE);
    }

    @Override
    protected @Nullable MapCodec<? extends AbstractFurnaceBlock> codec() {
        return simpleCodec(ResearchLabBlock::new);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ResearchLabBlockEntity(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by, ItemStack stack) {
        super.setPlacedBy(level, pos, state, by, stack);
        // Runs only on the server and only for a player; a lab placed any other way stays
        // ownerless until someone opens it.
        if (!level.isClientSide() && by instanceof Player player
                && level.getBlockEntity(pos) instanceof ResearchLabBlockEntity lab) {
            lab.setOwner(player);
        }
    }

    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        if (level.getBlockEntity(pos) instanceof ResearchLabBlockEntity lab) {
            // The first player to open an ownerless lab claims it, so the lab has an owner before
            // the menu opens.
            if (lab.owner() == null) lab.setOwner(player);
            player.openMenu(lab, buf -> TerminalMenu.writeOpening(buf, pos, lab, ""));
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                         BlockEntityType<T> type) {
        // There is no ticker on the client, so research progress is only advanced on the server.
        if (level.isClientSide()) return null;
        // createTickerHelper returns null when the type is not the lab's entity type. The raw
        // casts let the lab-typed lambda stand in for BlockEntityTicker<T>.
        return (BlockEntityTicker) createTickerHelper(type, (BlockEntityType) ResearchContent.LAB_ENTITY.get(),
                (tickLevel, pos, s, lab) -> ResearchLabBlockEntity.tick(tickLevel, pos, s,
                        (ResearchLabBlockEntity) lab));
    }
}
