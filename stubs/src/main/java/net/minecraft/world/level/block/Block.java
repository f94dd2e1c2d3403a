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
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_ALL_IMMEDIATE = UPDATE_ALL | UPDATE_IMMEDIATE;
    /** Replacing the block drops nothing. */
    public static final int UPDATE_SUPPRESS_DROPS = 64;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create();
        this.defaultBlockState = new BlockState(this, stateDefinition.defaults());
    }

    /** The numeric id of a state, as {@link #BLOCK_STATE_REGISTRY} numbers it. */
    public static int getId(BlockState state) {
        return BLOCK_STATE_REGISTRY.getId(state);
    }

    /** The state with this numeric id; air for an unknown id. */
    public static BlockState stateById(int id) {
        BlockState state = BLOCK_STATE_REGISTRY.byId(id);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** A player broke the block with {@code tool}: its drops fall, as {@code BlockDropsEvent} leaves them, with their experience. */
    public void playerDestroy(net.minecraft.server.level.ServerLevel level, net.minecraft.server.level.ServerPlayer player,
            net.minecraft.core.BlockPos pos, BlockState state,
            net.minecraft.world.level.block.entity.@org.jspecify.annotations.Nullable BlockEntity blockEntity,
            net.minecraft.world.item.ItemStack tool) {
        // The game's version also awards the player the mined-block stat and food exhaustion; this
        // stub does neither.
        java.util.List<net.minecraft.world.entity.item.ItemEntity> items = new java.util.ArrayList<>();
        for (net.minecraft.world.item.ItemStack stack : getDrops(state, level, pos, blockEntity, player, tool)) {
            items.add(new net.minecraft.world.entity.item.ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
        }
        net.neoforged.neoforge.event.level.BlockDropsEvent dropped =
                new net.neoforged.neoforge.event.level.BlockDropsEvent(level, pos, state, items, player, tool);
        dropped.setDroppedExperience(state.getBlock().getExpDrop(state, level, tool));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(dropped);
        if (!dropped.isCanceled()) {
            for (net.minecraft.world.entity.item.ItemEntity item : dropped.getDrops()) level.addFreshEntity(item);
            net.minecraft.world.entity.ExperienceOrb.award(level, pos.getCenter(), dropped.getDroppedExperience());
        }
    }

    /** The block's drops for {@code breaker} (null for none) fall on the server, as {@code BlockDropsEvent} leaves them, with their experience. */
    public static void dropResources(BlockState state, net.minecraft.world.level.Level world, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.entity.@org.jspecify.annotations.Nullable BlockEntity blockEntity,
            net.minecraft.world.entity.@org.jspecify.annotations.Nullable Entity breaker, net.minecraft.world.item.ItemStack tool) {
        if (!(world instanceof net.minecraft.server.level.ServerLevel level)) return;
        java.util.List<net.minecraft.world.entity.item.ItemEntity> items = new java.util.ArrayList<>();
        for (net.minecraft.world.item.ItemStack stack : getDrops(state, level, pos, blockEntity, breaker, tool)) {
            items.add(new net.minecraft.world.entity.item.ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
        }
        net.neoforged.neoforge.event.level.BlockDropsEvent dropped =
                new net.neoforged.neoforge.event.level.BlockDropsEvent(level, pos, state, blockEntity, items, breaker, tool);
        dropped.setDroppedExperience(state.getBlock().getExpDrop(state, level, tool));
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(dropped).isCanceled()) return;
        for (net.minecraft.world.entity.item.ItemEntity item : dropped.getDrops()) level.addFreshEntity(item);
        net.minecraft.world.entity.ExperienceOrb.award(level, pos.getCenter(), dropped.getDroppedExperience());
    }

    /** The experience the block drops when broken with {@code tool}: none, but for an ore. */
    public int getExpDrop(BlockState state, net.minecraft.server.level.ServerLevel level, net.minecraft.world.item.ItemStack tool) {
        return 0;
    }

    /** What the block drops when broken: its own item, unless it drops nothing or has no item. */
    /** What the block drops when {@code breaker} breaks it with {@code tool}; the stand-in's drops ignore both. */
    public static java.util.List<net.minecraft.world.item.ItemStack> getDrops(BlockState state, net.minecraft.server.level.ServerLevel level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.entity.@org.jspecify.annotations.Nullable BlockEntity blockEntity,
            net.minecraft.world.entity.@org.jspecify.annotations.Nullable Entity breaker, net.minecraft.world.item.ItemStack tool) {
        return getDrops(state, level, pos, blockEntity);
    }

    public static java.util.List<net.minecraft.world.item.ItemStack> getDrops(BlockState state, net.minecraft.server.level.ServerLevel level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.entity.@org.jspecify.annotations.Nullable BlockEntity blockEntity) {
        // The loot table shipped for the block, else its own item carrying its block entity's components (copy_components).
        net.minecraft.world.level.storage.loot.LootTable table = state.getBlock().getLootTable()
                .map(key -> level.getServer().reloadableRegistries().getLootTable(key)).orElse(net.minecraft.world.level.storage.loot.LootTable.EMPTY);
        if (table != net.minecraft.world.level.storage.loot.LootTable.EMPTY) return table.getRandomItems(null, level.getRandom());
        // Where the block has no loot table, the game drops nothing, whereas this stub falls back
        // to the block's own item.
        net.minecraft.world.item.ItemStack drop = new net.minecraft.world.item.ItemStack(state.getBlock().asItem());
        if (blockEntity != null) drop.applyComponents(blockEntity.collectComponents());
        return state.getBlock().properties().dropsNothing() || drop.isEmpty() ? java.util.List.of() : java.util.List.of(drop);
    }

    /** Drops a stack at the block as an item in the world. */
    /** Drops a stack at the block, on the server only. */
    public static void popResource(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.item.ItemStack stack) {
        if (level instanceof net.minecraft.server.level.ServerLevel server) popResource(server, pos, stack);
    }

    public static void popResource(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.item.ItemStack stack) {
        if (stack.isEmpty()) return;
        // The game scatters the item randomly around the centre, sets a pickup delay and obeys the
        // block-drops game rule; this stub spawns it at the exact centre every time.
        level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5,
                pos.getZ() + 0.5, stack));
    }

    /** Break particles; drawing only, so none in the stand-in. */
    public void spawnDestroyParticles(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState state) {
    }

    public float getExplosionResistance() {
        return properties().getExplosionResistance();
    }

    /** Whether a shape fills the whole block. */
    public static boolean isShapeFullBlock(net.minecraft.world.phys.shapes.VoxelShape shape) {
        return shape.toAabbs().stream().anyMatch(box -> box.minX <= 0 && box.minY <= 0 && box.minZ <= 0
                && box.maxX >= 1 && box.maxY >= 1 && box.maxZ >= 1);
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

    /** A codec that rebuilds the block from its properties; the stand-in builds none (blocks are not re-made). */
    protected static <B extends Block> com.mojang.serialization.@org.jspecify.annotations.Nullable MapCodec<B> simpleCodec(
            java.util.function.Function<BlockBehaviour.Properties, B> factory) {
        return null;
    }

    /** The state to place for a placement; the default state unless a block says otherwise. */
    public @org.jspecify.annotations.Nullable BlockState getStateForPlacement(
            net.minecraft.world.item.context.BlockPlaceContext context) {
        return defaultBlockState();
    }

    /** Someone placed the block. */
    public void setPlacedBy(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState state,
            net.minecraft.world.entity.@org.jspecify.annotations.Nullable LivingEntity placer,
            net.minecraft.world.item.ItemStack stack) {
    }

    /** A player is about to break the block; the state that breaks. */
    public BlockState playerWillDestroy(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            BlockState state, net.minecraft.world.entity.player.Player player) {
        return state;
    }

    /** Public entry to the protected signal hooks, for {@link BlockState}. */
    public final int signalOf(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos,
            net.minecraft.core.Direction direction) {
        return getSignal(state, level, pos, direction);
    }


    /** Public entry to the protected rotate hook, for {@link BlockState#rotate}. */
    public final BlockState rotateState(BlockState state, Rotation rotation) {
        return rotate(state, rotation);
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
        // The game maps a block to the item registered as its block item, which can carry another
        // id (the wheat block's item is the seeds); this stub only looks for an item with the same
        // id.
        var id = BuiltInRegistries.BLOCK.getKey(this);
        Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
        return item == null ? Items.AIR : item;
    }

    @Override
    public String toString() {
        var id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? super.toString() : "Block{" + id + "}";
    }

    /** The translation key of the block's name. */
    public String getDescriptionId() {
        if (overriddenDescriptionId() != null) return overriddenDescriptionId();
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : id.toLanguageKey("block");
    }

    /** The block's display name, from its registry id. */
    public MutableComponent getName() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        // The game builds the name from getDescriptionId, so an overridden key applies; this stub
        // always uses the registry id's key.
        return Component.translatable(id == null ? "block.unregistered" : id.toLanguageKey("block"));
    }

    /** Every block state, numbered as it is first used. */
    public static final net.minecraft.core.IdMapper<net.minecraft.world.level.block.state.BlockState> BLOCK_STATE_REGISTRY =
            new net.minecraft.core.IdMapper<>();


    /** Drops what the block would drop when broken, at its position; only on the server. */
    public static void dropResources(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        // NeoForge's version passes these drops through BlockDropsEvent, and the game also drops
        // the block's experience; this stub pops the drops directly, with neither.
        if (level instanceof net.minecraft.server.level.ServerLevel server) {
            for (net.minecraft.world.item.ItemStack stack : getDrops(state, server, pos, null)) {
                popResource(server, pos, stack);
            }
        }
    }

    /** A centred column shape, width across and from minY to maxY, in block pixels. */
    public static net.minecraft.world.phys.shapes.VoxelShape column(double width, double minY, double maxY) {
        double half = width / 2.0;
        return box(8.0 - half, minY, 8.0 - half, 8.0 + half, maxY, 8.0 + half);
    }

    /** Whether the block is turned on by the given feature flags; the stand-in's blocks need none. */
    public boolean isEnabled(net.minecraft.world.flag.FeatureFlagSet enabled) {
        return true;
    }

    /** Whether the face of the block at {@code pos} can hold something at its centre (a torch, a hanging rope). */
    public static boolean canSupportCenter(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos,
            net.minecraft.core.Direction face) {
        // The game needs only a small area at the centre of the face, so a fence post can hold a
        // torch; this stub needs the whole face to be sturdy.
        return level.getBlockState(pos).isFaceSturdy(level, pos, face);
    }

    /** NeoForge: whether an entity in the block climbs it; climbable-tagged blocks are ladders. */
    public boolean isLadder(BlockState state, net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.entity.@org.jspecify.annotations.Nullable LivingEntity entity) {
        return state.is(net.minecraft.tags.BlockTags.CLIMBABLE);
    }

    /** NeoForge: how readily the block catches fire from a side; 0 for blocks that do not burn. */
    public int getFlammability(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos,
            net.minecraft.core.Direction direction) {
        // NeoForge reads this from the fire block's table, so wool or planks catch fire there; in
        // this stub no block catches fire.
        return 0;
    }

    /** NeoForge: how readily fire spreads from the block; 0 for blocks that do not burn. */
    public int getFireSpreadSpeed(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos,
            net.minecraft.core.Direction direction) {
        // NeoForge reads this from the fire block's table too; in this stub fire never spreads
        // from any block.
        return 0;
    }
}
