// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState
package net.minecraft.world.level.block.state;

import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.tags.TagKey;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.BuiltInRegistries;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** A block with a value for each of its properties. Immutable; equal when block and values are. */
public final class BlockState {
    /** A state written as its block id and its property values by name. */
    public static final com.mojang.serialization.Codec<BlockState> CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                    net.minecraft.resources.Identifier.CODEC.fieldOf("Name").forGetter(s -> BuiltInRegistries.BLOCK.getKey(s.block)),
                    com.mojang.serialization.Codec.unboundedMap(com.mojang.serialization.Codec.STRING, com.mojang.serialization.Codec.STRING)
                            .optionalFieldOf("Properties", Map.of()).forGetter(BlockState::propertyNames)
            ).apply(i, BlockState::fromNames));

    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block getBlock() {
        return block;
    }

    /** Whether the block hides and shades what is behind it. */
    public boolean canOcclude() {
        return !isAir() && getBlock().properties.canOcclude;
    }

    /** Water by its level and lava blocks are their fluid; a waterlogged block holds water. */
    public FluidState getFluidState() {
        if (block == Blocks.LAVA) return new FluidState(Fluids.LAVA, true);
        return block.getFluidState(this);
    }

    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
        block.randomTick(this, level, pos, random);
    }

    /** Whether the block counts as solid ground. */
    public boolean isSolid() {
        // Ignores forceSolidOn and forceSolidOff, which vanilla's solidity obeys; here solid is
        // just blocksMotion.
        return blocksMotion();
    }

    /** Whether the block stops movement: anything solid that collides. */
    public boolean blocksMotion() {
        return !isAir() && block.properties().hasCollision && block != Blocks.WATER && block != Blocks.LAVA;
    }

    /** A solid cube: it collides, hides what is behind it, and is no fluid. */
    public boolean isCollisionShapeFullBlock(net.minecraft.world.level.BlockGetter level, BlockPos pos) {
        BlockBehaviour.Properties p = block.properties();
        // Judged by flags, not shapes: a block with a smaller getShape that collides and occludes
        // still counts as full here; vanilla tests the real collision shape.
        return !isAir() && p.hasCollision && p.canOcclude && block != Blocks.WATER && block != Blocks.LAVA;
    }

    /** Whether the given face can hold things up; the stand-in's faces are those of full cubes. */
    public boolean isFaceSturdy(LevelReader level, BlockPos pos, net.minecraft.core.Direction face) {
        return isCollisionShapeFullBlock(level, pos);
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return block.canSurvive(this, level, pos);
    }

    public void onPlace(Level level, BlockPos pos, BlockState old, boolean movedByPiston) {
        block.onPlace(this, level, pos, old, movedByPiston);
    }

    /** A neighbour of this block changed: the block is told. */
    public void handleNeighborChanged(Level level, BlockPos pos, Block neighbor,
            net.minecraft.world.level.redstone.@org.jspecify.annotations.Nullable Orientation orientation, boolean movedByPiston) {
        block.neighborChanged(this, level, pos, neighbor, orientation, movedByPiston);
    }

    /** This block was replaced by another: it tells its neighbours. */
    public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean movedByPiston) {
        block.affectNeighborsAfterRemoval(this, level, pos, movedByPiston);
    }

    /** A neighbour in {@code direction} changed to {@code neighborState}: the state this block fits itself to. */
    public BlockState updateShape(net.minecraft.world.level.LevelReader level, net.minecraft.world.level.ScheduledTickAccess ticks, BlockPos pos,
            net.minecraft.core.Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        return block.updateShape(this, level, ticks, pos, direction, neighborPos, neighborState, random);
    }

    public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
        block.tick(this, level, pos, random);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public boolean hasBlockEntity() {
        return block instanceof net.minecraft.world.level.block.EntityBlock;
    }

    /** The light the block gives off, 0 to 15. */
    public int getLightEmission(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return getBlock().properties.lightEmission.applyAsInt(this);
    }

    /** The light the block gives off, 0 to 15. */
    public int getLightEmission() {
        return getBlock().properties.lightEmission.applyAsInt(this);
    }

    /** How the block is drawn: air and other shapeless blocks are invisible. */
    public net.minecraft.world.level.block.RenderShape getRenderShape() {
        // Vanilla asks the block, so fluid blocks draw as invisible there; here everything but air
        // is a model.
        return isAir() ? net.minecraft.world.level.block.RenderShape.INVISIBLE : net.minecraft.world.level.block.RenderShape.MODEL;
    }

    /** The block's outline shape at a position. */
    public net.minecraft.world.phys.shapes.VoxelShape getShape(net.minecraft.world.level.BlockGetter level, BlockPos pos,
            net.minecraft.world.phys.shapes.CollisionContext context) {
        return block.getShape(this, level, pos, context);
    }

    public boolean isAir() {
        // Only plain air counts; vanilla's isAir is also true for cave air and void air.
        return block == Blocks.AIR;
    }

    /** Whether the state is of the held block. */
    public boolean is(net.minecraft.core.Holder<Block> block) {
        return getBlock() == block.value();
    }

    public boolean is(Block other) {
        return block == other;
    }

    /** The properties this state has a value for. */
    public java.util.Collection<Property<?>> getProperties() {
        return java.util.Collections.unmodifiableSet(values.keySet());
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    /** The property's value, or empty when the state has no such property. */
    public <T extends Comparable<T>> java.util.Optional<T> getOptionalValue(Property<T> property) {
        return hasProperty(property) ? java.util.Optional.of(getValue(property)) : java.util.Optional.empty();
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return property.getValueClass().cast(v);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        // Any value is accepted, even one outside the property's possible values, which vanilla
        // rejects with an IllegalArgumentException.
        next.put(property, value);
        // A fresh object every call, so compare states with equals; vanilla hands back shared
        // instances, where == works.
        return new BlockState(block, next);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(System.identityHashCode(block), values);
    }

    @Override
    public String toString() {
        return block + (values.isEmpty() ? "" : values.toString());
    }

    /** Whether the block is in {@code tag}, as the block registry's tags bind it. */
    public boolean is(TagKey<Block> tag) { return BuiltInRegistries.forKey(Registries.BLOCK).isInTag(tag, getBlock()); }

    /** The block tags this state's block is in. */
    public java.util.stream.Stream<TagKey<Block>> tags() {
        return BuiltInRegistries.forKey(Registries.BLOCK).tagsOf(block);
    }

    public <T extends Comparable<T>> T getValueOrElse(Property<T> property, T fallback) {
        return hasProperty(property) ? getValue(property) : fallback;
    }

    /** The block's collision shape: none for blocks without collision, else its outline. */
    public net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(net.minecraft.world.level.BlockGetter level, BlockPos pos) {
        // Uses getShape directly and skips any getCollisionShape override on the block, which
        // vanilla consults.
        return block.properties().hasCollision() ? block.getShape(this, level, pos, net.minecraft.world.phys.shapes.CollisionContext.empty())
                : net.minecraft.world.phys.shapes.Shapes.empty();
    }

    public boolean liquid() {
        return block instanceof net.minecraft.world.level.block.LiquidBlock;
    }

    /** The sounds of the block where it stands, for whoever makes them. */
    public net.minecraft.world.level.block.SoundType getSoundType(net.minecraft.world.level.LevelReader level, BlockPos pos,
            net.minecraft.world.entity.@org.jspecify.annotations.Nullable Entity entity) {
        return getSoundType();
    }

    /** Whether the block takes random ticks. */
    public boolean isRandomlyTicking() {
        return block.properties().isRandomlyTicking;
    }

    public net.minecraft.world.level.block.SoundType getSoundType() {
        return block.properties().soundType;
    }

    public net.minecraft.world.level.material.PushReaction getPistonPushReaction() {
        return block.properties().pushReaction;
    }

    /** The block as a registry holder, carrying its tags. */
    public net.minecraft.core.Holder<Block> typeHolder() {
        return BuiltInRegistries.forKey(Registries.BLOCK).wrapAsHolder(block);
    }

    /** Whether the block is a solid cube that carries redstone power. */
    public boolean isRedstoneConductor(net.minecraft.world.level.BlockGetter level, BlockPos pos) {
        if (block.properties().isRedstoneConductor != null) return block.properties().isRedstoneConductor.test(this, level, pos);
        return isCollisionShapeFullBlock(null, pos);
    }

    public net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(net.minecraft.world.level.BlockGetter level, BlockPos pos,
            net.minecraft.world.phys.shapes.CollisionContext context) {
        return getCollisionShape(level, pos);
    }

    /** Whether an entity with its head in the block suffocates: a solid, full cube. */
    public boolean isSuffocating(net.minecraft.world.level.BlockGetter level, BlockPos pos) {
        if (block.properties().isSuffocating != null) return block.properties().isSuffocating.test(this, level, pos);
        return isCollisionShapeFullBlock(level, pos);
    }

    /** Whether the block drops only for the right tool. */
    public boolean requiresCorrectToolForDrops() {
        return block.properties().requiresCorrectToolForDrops;
    }

    /** How long the block takes to break; negative for unbreakable blocks. */
    public float getDestroySpeed(net.minecraft.world.level.BlockGetter level, BlockPos pos) {
        return block.properties().destroyTime;
    }

    /** What stops movement here: the whole block for a colliding block, nothing for air, fluids and plants. */
    public VoxelShape getCollisionShape(LevelReader level, BlockPos pos) {
        // A caller whose level is typed as LevelReader gets this overload: a full cube or nothing,
        // whatever the block's shape; vanilla asks the block.
        return isAir() || !block.properties().hasCollision() || block == Blocks.WATER || block == Blocks.LAVA
                ? Shapes.empty() : Shapes.block();
    }

    private Map<String, String> propertyNames() {
        Map<String, String> names = new LinkedHashMap<>();
        values.forEach((property, value) -> names.put(property.getName(), nameOf(value)));
        return names;
    }

    private static String nameOf(Comparable<?> value) {
        return value instanceof net.minecraft.util.StringRepresentable named ? named.getSerializedName() : value.toString();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState fromNames(net.minecraft.resources.Identifier id, Map<String, String> names) {
        BlockState state = BuiltInRegistries.BLOCK.getValue(id).defaultBlockState();
        for (Property<?> property : state.values.keySet()) {
            String wanted = names.get(property.getName());
            if (wanted == null) continue;
            for (Comparable<?> value : property.getPossibleValues()) {
                if (nameOf(value).equals(wanted)) state = state.setValue((Property) property, (Comparable) value);
            }
        }
        return state;
    }


    public net.minecraft.world.@org.jspecify.annotations.Nullable MenuProvider getMenuProvider(Level level, BlockPos pos) {
        return block.getMenuProvider(this, level, pos);
    }

    public BlockState rotate(net.minecraft.world.level.block.Rotation rotation) {
        return getBlock().rotateState(this, rotation);
    }



    /** Whether placing a block here replaces this one: air, fluids and replaceable plants. */
    public boolean canBeReplaced() {
        return isAir() || liquid() || block.properties().replaceable;
    }

    /** Whether the face is solid enough to hold things such as torches; full collision blocks are. */
    public boolean isFaceSturdy(net.minecraft.world.level.BlockGetter level, BlockPos pos, net.minecraft.core.Direction face) {
        BlockBehaviour.Properties p = block.properties();
        return !isAir() && p.hasCollision && p.canOcclude && !liquid();
    }

    /** Whether the block is a full opaque cube for rendering. */
    public boolean isSolidRender() {
        return canOcclude();
    }

    /** Whether a mob of the type may spawn standing on this block. */
    public boolean isValidSpawn(net.minecraft.world.level.BlockGetter level, BlockPos pos,
            net.minecraft.world.entity.EntityType<?> type) {
        // Ignores the block's isValidSpawn predicate and applies vanilla's default rule to every
        // block: a state giving light 14 or more, or without a sturdy top, fails.
        return isFaceSturdy(level, pos, net.minecraft.core.Direction.UP) && getLightEmission(level, pos) < 14;
    }

    /** The signal this state sends toward {@code direction} (asked from the neighbour's side). */
    public int getSignalFrom(net.minecraft.world.level.BlockGetter level, BlockPos pos, net.minecraft.core.Direction direction) {
        return getBlock().signalOf(this, level, pos, direction);
    }


    /** The strength a comparator reads from this block, toward {@code direction}. */
    public int getAnalogOutputSignal(Level level, BlockPos pos, net.minecraft.core.Direction direction) {
        return getBlock().getAnalogOutputSignal(this, level, pos, direction);
    }


    /** A player used an item on this block. */
    public InteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, Level level, Player player,
            net.minecraft.world.InteractionHand hand, BlockHitResult hit) {
        return block.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    /**
     * The fraction of the block a player breaks per tick: 1/30 of the dig speed over hardness; 0 for
     * unbreakable blocks. The stand-in's tools all dig at hand speed.
     */
    public float getDestroyProgress(Player player, net.minecraft.world.level.BlockGetter level, BlockPos pos) {
        float hardness = getDestroySpeed(level, pos);
        if (hardness < 0.0F) return 0.0F;
        if (hardness == 0.0F) return 1.0F;
        // Always divides by 30; vanilla divides by 100 when the block needs a tool the player
        // lacks. Example: hardness 1.5 gives 1 / 1.5 / 30, one forty-fifth per tick, so 45 ticks
        // to break.
        return 1.0F / hardness / 30.0F;
    }

    /** Whether a placement may replace this state (air, grass, fluids...). */
    public boolean canBeReplaced(net.minecraft.world.item.context.BlockPlaceContext context) {
        return block.canBeReplaced(this, context);
    }

    /** Whether this block hides the face of the fluid beside it on that side: only full solid blocks and the same fluid do. */
    public boolean shouldHideAdjacentFluidFace(net.minecraft.core.Direction side, net.minecraft.world.level.material.FluidState fluid) {
        return getFluidState().getType().isSame(fluid.getType()) || (!isAir() && getFluidState().isEmpty() && canOcclude());
    }

    /** Whether the fluid may flow into this block, washing it away. */
    public boolean canBeReplaced(net.minecraft.world.level.material.Fluid fluid) {
        // Vanilla lets fluids wash away any non-solid block too, such as torches; here only states
        // that canBeReplaced() accepts give way.
        return canBeReplaced();
    }

    /** The colour a map draws this state in. */
    public net.minecraft.world.level.material.MapColor getMapColor(net.minecraft.world.level.BlockGetter level, BlockPos pos) {
        return getBlock().properties().mapColor;
    }
}
