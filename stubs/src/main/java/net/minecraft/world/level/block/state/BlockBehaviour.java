// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() {
        return properties;
    }

    /** Called when a state of this block is set where {@code old} stood; nothing by default. */
    /** What falling rain or snow does to the block (under the open sky); most blocks take none. */
    public void handlePrecipitation(BlockState state, Level level, BlockPos pos, net.minecraft.world.level.biome.Biome.Precipitation precipitation) {
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean movedByPiston) {
    }

    /** A scheduled tick; nothing by default. */
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    /** Used with an empty hand, or an item that did nothing with it; passes by default. */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** Whether a state of this block can stand at a position; anything can, unless a block says otherwise. */
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    /** The fluid in a state of this block: water when waterlogged, else none. */
    protected net.minecraft.world.level.material.FluidState getFluidState(BlockState state) {
        // Vanilla's default gives the empty fluid and leaves waterlogging to the blocks that take
        // it; here every state whose waterlogged property is true gives water, whatever the block.
        return state.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.WATERLOGGED)
                && state.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.WATERLOGGED)
                ? net.minecraft.world.level.material.Fluids.WATER.getSource(false)
                : net.minecraft.world.level.material.FluidState.EMPTY;
    }

    /** An entity is inside the block this tick; nothing by default. */
    protected void entityInside(BlockState state, Level level, BlockPos pos, net.minecraft.world.entity.Entity entity,
            net.minecraft.world.entity.InsideBlockEffectApplier effects, boolean isPrecise) {
    }

    /** Whether the face towards {@code neighbor} is hidden; drawing only, so never in the stand-in. */
    protected boolean skipRendering(BlockState state, BlockState neighbor, net.minecraft.core.Direction face) {
        return false;
    }

    /** A random tick, for blocks that take them; nothing by default. */
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    /** The block's outline; a full cube by default. */
    protected net.minecraft.world.phys.shapes.VoxelShape getShape(BlockState state, net.minecraft.world.level.BlockGetter level,
            BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        return net.minecraft.world.phys.shapes.Shapes.block();
    }

    /** The translation key set by {@link Properties#overrideDescription}, or null. */
    protected final @org.jspecify.annotations.Nullable String overriddenDescriptionId() {
        return properties.descriptionId;
    }

    /** A test on a block state in a level. */
    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, net.minecraft.world.level.BlockGetter level, BlockPos pos);
    }

    /** A test on a block state in a level, with one more argument. */
    @FunctionalInterface
    public interface StateArgumentPredicate<A> {
        boolean test(BlockState state, net.minecraft.world.level.BlockGetter level, BlockPos pos, A argument);
    }

    /**
     * The loot table the block drops by: an overridden one, none for a block without drops, else
     * {@code blocks/<id>} of the block's id.
     */
    public java.util.Optional<ResourceKey<net.minecraft.world.level.storage.loot.LootTable>> getLootTable() {
        if (properties.drops != null) return properties.drops;
        if (properties.noLootTable || properties.id == null) return java.util.Optional.empty();
        return java.util.Optional.of(ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE,
                properties.id.identifier().withPrefix("blocks/")));
    }

    /** How a block is made: its id and physical traits. */
    /** What every block state shares; the stand-in's {@link BlockState} carries it all. */
    public abstract static class BlockStateBase {
    }

    public static class Properties {
        ResourceKey<Block> id;
        boolean canOcclude = true;
        MapColor mapColor = MapColor.NONE;
        float destroyTime;
        float explosionResistance;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        PushReaction pushReaction = PushReaction.NORMAL;
        boolean forceSolidOn;
        boolean ignitedByLava;
        boolean requiresCorrectToolForDrops;
        boolean hasCollision = true;

        public static Properties of() {
            return new Properties();
        }

        /** Fresh properties with everything but the id copied from {@code block}'s. */
        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties copy = new Properties();
            try {
                for (java.lang.reflect.Field field : Properties.class.getDeclaredFields()) {
                    if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) || field.getName().equals("id")) continue;
                    field.set(copy, field.get(block.properties));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return copy;
        }

        net.minecraft.world.level.block.state.properties.NoteBlockInstrument instrument =
                net.minecraft.world.level.block.state.properties.NoteBlockInstrument.HARP;

        /** The sound a note block makes over the block. */
        public Properties instrument(net.minecraft.world.level.block.state.properties.NoteBlockInstrument instrument) {
            this.instrument = instrument;
            return this;
        }

        /**
         * Defaults to allowing every mob, where vanilla's default needs a sturdy top face and
         * light under 14; the BlockState shown here never reads this predicate and applies that
         * rule itself.
         */
        StateArgumentPredicate<net.minecraft.world.entity.EntityType<?>> isValidSpawn = (state, level, pos, type) -> true;

        /** Which mobs may spawn on the block. */
        @org.jspecify.annotations.Nullable StatePredicate isRedstoneConductor;
        @org.jspecify.annotations.Nullable StatePredicate isSuffocating;

        /** Whether the block carries redstone power; by its shape unless set. */
        public Properties isRedstoneConductor(StatePredicate predicate) {
            this.isRedstoneConductor = predicate;
            return this;
        }

        /** Whether a head inside the block suffocates; by its shape unless set. */
        public Properties isSuffocating(StatePredicate predicate) {
            this.isSuffocating = predicate;
            return this;
        }

        public Properties isValidSpawn(StateArgumentPredicate<net.minecraft.world.entity.EntityType<?>> predicate) {
            this.isValidSpawn = predicate;
            return this;
        }

        java.util.Optional<ResourceKey<net.minecraft.world.level.storage.loot.LootTable>> drops;

        /** The block drops by this loot table instead of its own. */
        public Properties overrideLootTable(java.util.Optional<ResourceKey<net.minecraft.world.level.storage.loot.LootTable>> table) {
            this.drops = table;
            return this;
        }

        String descriptionId;

        /** The block is named by this translation key instead of its own. */
        public Properties overrideDescription(String descriptionId) {
            this.descriptionId = descriptionId;
            return this;
        }

        /** The block does not hide what is behind it, and lets light through. */
        boolean isRandomlyTicking;
        boolean noLootTable;

        public float getExplosionResistance() {
            return explosionResistance;
        }

        public boolean dropsNothing() {
            return noLootTable;
        }

        /** The block takes random ticks. */
        public Properties randomTicks() {
            this.isRandomlyTicking = true;
            return this;
        }

        /** The block drops nothing when broken. */
        public Properties noLootTable() {
            this.noLootTable = true;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties mapColor(MapColor color) {
            this.mapColor = color;
            return this;
        }

        public Properties strength(float hardness, float resistance) {
            this.destroyTime = hardness;
            this.explosionResistance = Math.max(0.0F, resistance);
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties sound(SoundType sound) {
            this.soundType = sound;
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> light) {
            this.lightEmission = light;
            return this;
        }

        public Properties pushReaction(PushReaction reaction) {
            this.pushReaction = reaction;
            return this;
        }

        public Properties forceSolidOn() {
            this.forceSolidOn = true;
            return this;
        }

        /** The block never counts as solid, whatever its shape. */
        public Properties forceSolidOff() {
            // Only clears forceSolidOn; vanilla keeps a separate flag that forces the block
            // non-solid. The BlockState shown here reads neither flag.
            this.forceSolidOn = false;
            return this;
        }

        public Properties ignitedByLava() {
            this.ignitedByLava = true;
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        /** Whether placing a block over it replaces it, as with grass or snow. */
        boolean replaceable;


        /** Broken at once by any tool or none. */
        public Properties instabreak() {
            return strength(0.0F);
        }

        public Properties noCollision() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public boolean hasCollision() {
            return hasCollision;
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }
    }


    /** A player used an item on the block; by default the item gets no special treatment. */
    protected InteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, BlockState state, Level level,
                                          BlockPos pos, Player player, net.minecraft.world.InteractionHand hand,
                                          BlockHitResult hit) {
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    /** Whether a placement may replace the block: as its state says by default. */
    protected boolean canBeReplaced(BlockState state, net.minecraft.world.item.context.BlockPlaceContext context) {
        return state.canBeReplaced();
    }

    /** A neighbouring block changed. */
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, net.minecraft.world.level.block.Block block,
                                   net.minecraft.world.level.redstone.@org.jspecify.annotations.Nullable Orientation orientation,
                                   boolean movedByPiston) {
    }

    /** The block was removed; tell the neighbours. */
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
    }

    /** A neighbour in {@code direction} changed; the state to keep. */
    protected BlockState updateShape(BlockState state, LevelReader level,
                                     net.minecraft.world.level.ScheduledTickAccess ticks, BlockPos pos,
                                     net.minecraft.core.Direction direction, BlockPos neighborPos,
                                     BlockState neighborState, RandomSource random) {
        return state;
    }

    protected BlockState rotate(BlockState state, net.minecraft.world.level.block.Rotation rotation) {
        return state;
    }

    protected BlockState mirror(BlockState state, net.minecraft.world.level.block.Mirror mirror) {
        return state;
    }

    protected boolean isPathfindable(BlockState state, net.minecraft.world.level.pathfinder.PathComputationType type) {
        // Always false, so no path counts the block as passable; vanilla's default lets land and
        // air paths through any block whose collision shape is not a full cube, and water paths
        // through water.
        return false;
    }

    protected net.minecraft.world.phys.shapes.VoxelShape getOcclusionShape(BlockState state) {
        // Always a full cube, even when getShape is overridden; vanilla derives the occlusion
        // shape from the block's shape.
        return net.minecraft.world.phys.shapes.Shapes.block();
    }

    protected net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(BlockState state,
            net.minecraft.world.level.BlockGetter level, BlockPos pos,
            net.minecraft.world.phys.shapes.CollisionContext context) {
        // Ignores the noCollision setting and returns the outline for every block; vanilla returns
        // an empty shape when the block has no collision. BlockState's collision methods do their
        // own check and never call this.
        return getShape(state, level, pos, context);
    }


    protected int getSignal(BlockState state, net.minecraft.world.level.BlockGetter level, BlockPos pos,
                            net.minecraft.core.Direction direction) {
        return 0;
    }

    protected boolean hasAnalogOutputSignal(BlockState state) {
        return false;
    }

    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, net.minecraft.core.Direction direction) {
        return 0;
    }

    /** The block's hardness as its properties set it (seconds-ish; -1 for unbreakable). */
    public float defaultDestroyTime() {
        return properties.destroyTime;
    }

    /** The menu the block opens, if any. */
    protected net.minecraft.world.@org.jspecify.annotations.Nullable MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        return null;
    }
}
