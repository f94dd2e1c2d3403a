/*
 * Implements the three tiered mine machines as one furnace-style block whose behaviour is chosen
 * by its Kind and its Tier. The kind picks the family that tierFamily reports, the block entity
 * that is created, and the block-entity type that gets a server ticker. The tier sets the
 * occlusion shape and is sent to the client when the menu opens. Right-clicking a cooler or
 * exchanger with a fluid container moves fluid between the item and that entity's water tank on
 * the server. Any other use falls back to the furnace's empty-hand use, which opens the menu.
 */
package com.melnevex.tech.mine;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.machine.base.TierChassis;
import com.melnevex.tech.mine.geo.GeothermalExchangerBlockEntity;
import com.melnevex.tech.mine.vent.AirCoolerBlockEntity;
import com.melnevex.tech.mine.vent.MineFanBlockEntity;
import com.melnevex.tech.steam.SteamTank;
import com.melnevex.tech.tier.TierFamily;
import com.melnevex.tech.tier.TieredBlock;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.fluid.FluidUtil;

import org.jspecify.annotations.Nullable;

/**
 * One of the sector's machines: the mine fan, the air cooler, or the geothermal
 * exchanger — a single block class and a single tick-driver interface,
 * selected by {@link Kind} and the tier. All three are furnace-family
 * (FACING + LIT).
 */
public final class MineMachineBlock extends AbstractFurnaceBlock implements TieredBlock {

    public enum Kind { FAN, COOLER, EXCHANGER }

    /**
     * Both fields are fixed at construction, and the codec rebuilds the block with the same pair.
     */
    private final Kind kind;
    private final Tier tier;

    public MineMachineBlock(Kind kind, Tier tier, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
        this.tier = tier;
    }

    @Override
    protected @Nullable MapCodec<? extends AbstractFurnaceBlock> codec() {
        // simpleCodec only supplies the properties, so the rebuilt block takes this instance's
        // kind and tier.
        return simpleCodec(p -> new MineMachineBlock(kind, tier, p));
    }

    public Kind kind() {
        return kind;
    }

    @Override
    public Tier tier() {
        return tier;
    }

    @Override
    public TierFamily<?, ?> tierFamily() {
        // These switch expressions over Kind have no default, so adding a kind fails to compile
        // until it gets a case here, in newBlockEntity and in getTicker.
        return switch (kind) {
            case FAN -> MineContent.MINE_FANS;
            case COOLER -> MineContent.AIR_COOLERS;
            case EXCHANGER -> MineContent.GEO_EXCHANGERS;
        };
    }

    /** Tiered chassis occlusion for the block's facing. */
    @Override
    protected VoxelShape getOcclusionShape(BlockState state) {
        // The shape depends on both the tier number and the facing, so two tiers facing the same
        // way can occlude differently.
        return TierChassis.occlusion(tier.number(), state.getValue(FACING));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return switch (kind) {
            case FAN -> new MineFanBlockEntity(pos, state);
            case COOLER -> new AirCoolerBlockEntity(pos, state);
            case EXCHANGER -> new GeothermalExchangerBlockEntity(pos, state);
        };
    }

    /** Opens the machine's menu (the block-entity MenuProvider), tier in the extra data. */
    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        // When the entity at pos is missing or is not a MenuProvider, no menu opens and no error
        // is raised.
        if (level.getBlockEntity(pos) instanceof MenuProvider provider) {
            player.openMenu(provider, buffer -> {
                // Whatever reads this buffer must read the block position first and then the tier
                // as a var-int.
                buffer.writeBlockPos(pos);
                buffer.writeVarInt(tier.number());
            });
        }
    }

    /**
     * Right-clicking a cooler or exchanger with a fluid container fills or
     * drains its water tank; anything else falls through to the menu.
     */
    @Override
    protected InteractionResult useItemOn(
            ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hitResult) {
        // This branch runs only for a cooler or exchanger held with a non-empty stack whose item
        // exposes a fluid capability; every other case skips straight to the empty-hand fallback.
        if (kind != Kind.FAN && !stack.isEmpty()
                && ItemAccess.forPlayerInteraction(player, hand)
                        .getCapability(Capabilities.Fluid.ITEM) != null) {
            // The client only reports success, which stops it from trying the menu, and all fluid
            // transfer happens on the server.
            if (!(level instanceof ServerLevel)) {
                return InteractionResult.SUCCESS;
            }
            // The case null is required because a switch on a null block entity would otherwise
            // throw NullPointerException.
            SteamTank tank = switch (level.getBlockEntity(pos)) {
                case AirCoolerBlockEntity cooler -> cooler.water();
                case GeothermalExchangerBlockEntity exchanger -> exchanger.water();
                case null, default -> null;
            };
            // When there is no matching entity, the click falls back to the empty-hand use, which
            // is the menu.
            if (tank == null) {
                return InteractionResult.TRY_WITH_EMPTY_HAND;
            }
            // If no fluid moved, for example because the tank is full and the container is full,
            // the click also falls through to the menu.
            return FluidUtil.interactWithFluidHandler(player, hand, pos, tank, null)
                    ? InteractionResult.SUCCESS_SERVER : InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // The client never ticks these machines.
        if (level.isClientSide()) {
            return null;
        }
        // A ticker is handed out only when the requested type is this kind's registered type; any
        // other type gets null.
        BlockEntityType<?> mine = switch (kind) {
            case FAN -> MineContent.FAN_ENTITY.get();
            case COOLER -> MineContent.COOLER_ENTITY.get();
            case EXCHANGER -> MineContent.EXCHANGER_ENTITY.get();
        };
        // The cast needs each of the three entity classes to implement Ticking, and casting to
        // ServerLevel is valid because the client case has already returned.
        return type == mine
                ? (lvl, p, s, be) -> ((Ticking) be).serverTick((ServerLevel) lvl, s)
                : null;
    }

    /** A server-ticked machine block entity. */
    public interface Ticking {
        /**
         * Receives the server level and the block's current state on each server tick.
         */
        void serverTick(ServerLevel level, BlockState state);
    }
}
