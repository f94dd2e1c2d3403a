/*
 * Defines the controller block for pressurised rooms, with one block class used for every Kind.
 * The kind decides which block entity is created, is written into the menu's opening data, and is
 * kept when the codec rebuilds the block. The server ticker hands each tick to the block entity's
 * serverTick; the client gets no ticker. The controller itself counts as steel-rated hull.
 */
package com.melnevex.tech.pressure;

import com.mojang.serialization.MapCodec;

import java.util.Locale;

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
 * A controller set into a pressure hull: it watches the room behind it and
 * runs it as a habitat (air at surface pressure), a recompression chamber or
 * an airlock. Furnace-like: it faces the room's outside, is LIT while
 * holding, and opens its menu on use.
 */
public final class HullControllerBlock extends AbstractFurnaceBlock implements Hulls.PressureRated {

    /** What the controller runs. */
    public enum Kind {
        /**
         * Each constant's ordinal is written into the menu's opening buffer, so reordering these
         * constants changes what an opened menu reads.
         */
        HABITAT,
        CHAMBER,
        AIRLOCK;

        /** The lower-case name, used in translation keys. */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** The block's registry id. */
        public String id() {
            // For example, AIRLOCK gives "airlock_controller".
            return key() + "_controller";
        }

        /** The kind it shows on the data bus. */
        public String deviceKind() {
            return key();
        }
    }

    private final Kind kind;

    public HullControllerBlock(Kind kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }

    @Override
    public double ratedAtm(BlockState state) {
        return PressureContent.STEEL_ATM;
    }

    @Override
    protected @Nullable MapCodec<? extends AbstractFurnaceBlock> codec() {
        // The codec captures this block's kind, since Properties alone cannot say which kind to
        // rebuild.
        return simpleCodec(p -> new HullControllerBlock(kind, p));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return switch (kind) {
            case HABITAT -> new HabitatBlockEntity(pos, state);
            case CHAMBER -> new ChamberBlockEntity(pos, state);
            case AIRLOCK -> new AirlockBlockEntity(pos, state);
        };
    }

    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        if (level.getBlockEntity(pos) instanceof HullControllerBlockEntity controller) {
            // The menu opens only when the block entity is a controller. The reader must take the
            // position first and then the kind's ordinal, in that order.
            player.openMenu(controller, buf -> {
                buf.writeBlockPos(pos);
                buf.writeVarInt(kind.ordinal());
            });
        }
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                         BlockEntityType<T> type) {
        if (level.isClientSide()) return null;
        // The ticker ignores the requested type and checks the block entity's class itself, so any
        // controller entity on a server level ticks.
        return (l, p, s, be) -> {
            if (l instanceof ServerLevel server && be instanceof HullControllerBlockEntity controller) {
                controller.serverTick(server, s);
            }
        };
    }
}
