// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.BlockCapability
package net.neoforged.neoforge.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** A typed way to ask a block for something (an item handler, an energy node...), with a context. */
public final class BlockCapability<T, C extends @Nullable Object> {
    private static final Map<Identifier, BlockCapability<?, ?>> ALL = new ConcurrentHashMap<>();

    /**
     * One provider per block here, a later registration replacing the earlier; NeoForge keeps
     * every provider for a block and asks each in turn until one returns non-null.
     */
    final Map<Block, IBlockCapabilityProvider<T, C>> byBlock = new ConcurrentHashMap<>();
    final Map<BlockEntityType<?>, ICapabilityProvider<BlockEntity, C, T>> byType = new ConcurrentHashMap<>();

    /**
     * The name and classes are ignored here; NeoForge keeps them for name(), typeClass() and
     * contextClass().
     */
    private BlockCapability(Identifier name, Class<T> typeClass, Class<C> contextClass) {
    }

    @SuppressWarnings("unchecked")
    public static <T, C extends @Nullable Object> BlockCapability<T, C> create(Identifier name, Class<T> typeClass,
                                                                               Class<C> contextClass) {
        return (BlockCapability<T, C>) ALL.computeIfAbsent(name, n -> new BlockCapability<>(n, typeClass, contextClass));
    }

    public static <T> BlockCapability<T, @Nullable Direction> createSided(Identifier name, Class<T> typeClass) {
        return create(name, typeClass, Direction.class);
    }

    /** Looks the capability up: block providers first, then the block entity's type. */
    @SuppressWarnings("unchecked")
    public @Nullable T getCapability(Level level, BlockPos pos, @Nullable BlockState state,
                                     @Nullable BlockEntity blockEntity, C context) {
        if (state == null) state = level.getBlockState(pos);
        IBlockCapabilityProvider<T, C> byBlockProvider = byBlock.get(state.getBlock());
        if (byBlockProvider != null) {
            if (blockEntity == null) blockEntity = level.getBlockEntity(pos);
            T found = byBlockProvider.getCapability(level, pos, state, blockEntity, context);
            if (found != null) return found;
        }
        if (blockEntity == null) blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) return null;
        ICapabilityProvider<BlockEntity, C, T> byTypeProvider = byType.get(blockEntity.getType());
        return byTypeProvider == null ? null : byTypeProvider.getCapability(blockEntity, context);
    }
}
