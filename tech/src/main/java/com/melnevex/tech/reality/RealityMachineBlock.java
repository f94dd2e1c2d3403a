/*
 * One furnace-based block class serves the matter printer, zone projector and dimension creator,
 * told apart by a Kind fixed at construction. The kind decides which block entity is created and
 * which registered block entity type the server ticker is bound to. Right-clicking opens whatever
 * menu the block entity provides, passing the position along to the menu factory.
 */
package com.melnevex.tech.reality;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The three furnace-family machines of the Reality branch.
 *
 * <p>One block with a kind: the shared {@link AbstractFurnaceBlock} base gives placement and the
 * {@code lit} property; the kind picks the block entity and the ticker.
 */
public final class RealityMachineBlock extends AbstractFurnaceBlock {

    public enum Kind { PRINTER, ZONE, CREATOR }

    private final Kind kind;

    public RealityMachineBlock(Kind kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
    }

    @Override
    protected @Nullable MapCodec<? extends AbstractFurnaceBlock> codec() {
        // The codec captures this instance's kind, so a block rebuilt from the codec keeps its
        // kind.
        return simpleCodec(p -> new RealityMachineBlock(kind, p));
    }

    public Kind kind() {
        return kind;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The switch covers every Kind; a new Kind needs a case here and in getTicker.
        return switch (kind) {
            case PRINTER -> new MatterPrinterBlockEntity(pos, state);
            case ZONE -> new ZoneProjectorBlockEntity(pos, state);
            case CREATOR -> new DimensionCreatorBlockEntity(pos, state);
        };
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by, ItemStack stack) {
        super.setPlacedBy(level, pos, state, by, stack);
        // Only the printer records the player who placed it.
        if (by instanceof Player player && level.getBlockEntity(pos) instanceof MatterPrinterBlockEntity printer) {
            printer.setOwner(player);
        }
    }

    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        // If the block entity is missing or does not provide a menu, the click opens nothing.
        if (level.getBlockEntity(pos) instanceof MenuProvider menu) {
            player.openMenu(menu, pos);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returning null means the machines never tick on the client, which is what makes the
        // ServerLevel casts below valid.
        if (level.isClientSide()) {
            return null;
        }
        return switch (kind) {
            // createTickerHelper returns null unless the requested type is this kind's registered
            // type, so the cast inside only ever sees that entity class.
            case PRINTER -> createTickerHelper(type, RealityContent.PRINTER_ENTITY.get(),
                    (l, p, s, be) -> ((MatterPrinterBlockEntity) be).serverTick((ServerLevel) l, s));
            case ZONE -> createTickerHelper(type, RealityContent.ZONE_ENTITY.get(),
                    (l, p, s, be) -> ((ZoneProjectorBlockEntity) be).serverTick((ServerLevel) l, s));
            case CREATOR -> createTickerHelper(type, RealityContent.CREATOR_ENTITY.get(),
                    (l, p, s, be) -> ((DimensionCreatorBlockEntity) be).serverTick((ServerLevel) l, s));
        };
    }
}
