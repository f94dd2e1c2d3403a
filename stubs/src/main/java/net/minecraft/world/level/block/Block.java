// Stand-in for Minecraft's net.minecraft.world.level.block.Block
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_ALL_IMMEDIATE = UPDATE_ALL | UPDATE_IMMEDIATE;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create();
        this.defaultBlockState = new BlockState(this, stateDefinition.defaults());
    }

    /** The numeric id of a state: its block's registry number. */
    public static int getId(BlockState state) {
        return BuiltInRegistries.BLOCK.getId(state.getBlock());
    }

    /** A player broke the block; nothing more by default. */
    public void playerDestroy(net.minecraft.server.level.ServerLevel level, net.minecraft.server.level.ServerPlayer player,
            net.minecraft.core.BlockPos pos, BlockState state,
            net.minecraft.world.level.block.entity.@org.jspecify.annotations.Nullable BlockEntity blockEntity,
            net.minecraft.world.item.ItemStack tool) {
    }

    /** What the block drops when broken: its own item, unless it drops nothing or has no item. */
    public static java.util.List<net.minecraft.world.item.ItemStack> getDrops(BlockState state, net.minecraft.server.level.ServerLevel level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.entity.@org.jspecify.annotations.Nullable BlockEntity blockEntity) {
        net.minecraft.world.item.ItemStack drop = new net.minecraft.world.item.ItemStack(state.getBlock().asItem());
        return state.getBlock().properties().dropsNothing() || drop.isEmpty() ? java.util.List.of() : java.util.List.of(drop);
    }

    /** Drops a stack at the block as an item in the world. */
    public static void popResource(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.item.ItemStack stack) {
        if (stack.isEmpty()) return;
        level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5,
                pos.getZ() + 0.5, stack));
    }

    /** Break particles; drawing only, so none in the stand-in. */
    public void spawnDestroyParticles(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState state) {
    }

    /** A shape from block-pixel coordinates 0..16. */
    public static net.minecraft.world.phys.shapes.VoxelShape box(double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ) {
        return net.minecraft.world.phys.shapes.Shapes.box(minX / 16.0, minY / 16.0, minZ / 16.0,
                maxX / 16.0, maxY / 16.0, maxZ / 16.0);
    }

    /** An entity stepped onto the block; nothing by default. */
    public void stepOn(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState state,
            net.minecraft.world.entity.Entity entity) {
    }

    /** Client-side effects on a display tick; the stand-in draws nothing. */
    public void animateTick(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            net.minecraft.util.RandomSource random) {
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    /** The item registered under the block's id, or air. */
    @Override
    public Item asItem() {
        var id = BuiltInRegistries.BLOCK.getKey(this);
        Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
        return item == null ? Items.AIR : item;
    }

    @Override
    public String toString() {
        var id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? super.toString() : "Block{" + id + "}";
    }

    /** The block's display name, from its registry id. */
    public MutableComponent getName() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return Component.translatable(id == null ? "block.unregistered" : id.toLanguageKey("block"));
    }

    /** Every block state, numbered as it is first used. */
    public static final net.minecraft.core.IdMapper<net.minecraft.world.level.block.state.BlockState> BLOCK_STATE_REGISTRY =
            new net.minecraft.core.IdMapper<>();
}
