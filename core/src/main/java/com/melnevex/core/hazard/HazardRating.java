package com.melnevex.core.hazard;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.BasePressurePlateBlock;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.IceBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.RedstoneWireBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.common.Tags;

/**
 * How much punishment a block can take before nature takes it back.
 *
 * @param windMs   Sustained wind in m/s the block resists. {@link #NEVER} means no wind breaks it.
 * @param shaking  How much quake the block rides out. {@link #NEVER} means no quake breaks it.
 * @param water    Whether flood water washes the block away — see {@link #washable}.
 */
public record HazardRating(double windMs, double shaking, boolean water) {

    /** Leaves, vegetation and banners. */
    public static final double WIND_FLIMSY = 15.0;
    /** Wool, carpet, glass and thin wooden shapes. */
    public static final double WIND_LIGHT = 25.0;

    /** Full wooden blocks, torches, ladders, buttons and pressure plates. */
    public static final double WIND_WOOD = 40.0;

    /** Conventional blocks: stone, concrete, bricks. */
    public static final double WIND_MASONRY = 70.0;

    /** The hazard never breaks the block. */
    public static final double NEVER = Double.POSITIVE_INFINITY;

    /** A rating that neither wind nor quake breaks. */
    public static final HazardRating UNBREAKABLE = new HazardRating(NEVER, NEVER, false);

    /**
     * What a rating reads and writes as. An infinite {@code windMs} or {@code shaking} is written by
     * omitting the field and read back as infinite; {@code water} defaults to {@code false}.
     */
    public static final Codec<HazardRating> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.doubleRange(0, 10_000).optionalFieldOf("wind_ms")
                    .forGetter(r -> finite(r.windMs)),
            Codec.doubleRange(0, 100).optionalFieldOf("shaking")
                    .forGetter(r -> finite(r.shaking)),
            Codec.BOOL.optionalFieldOf("water", false).forGetter(HazardRating::water))
            .apply(i, (w, s, water) -> new HazardRating(
                    w.orElse(Double.POSITIVE_INFINITY), s.orElse(Double.POSITIVE_INFINITY), water)));

    // NaN and negative values are rejected; infinity stands for never.
    public HazardRating {
        // The range codecs cap finite values, but the constructor takes any non-negative number,
        // so only NaN and negatives fail here; infinity passes both checks because it is neither
        // NaN nor below zero.
        if (Double.isNaN(windMs) || Double.isNaN(shaking) || windMs < 0 || shaking < 0) {
            throw new IllegalArgumentException(
                    "a hazard rating is a positive number or never: " + windMs + ", " + shaking);
        }
    }

    /**
     * Infinity cannot be written as a JSON number, so it becomes an absent field, which the codec
     * reads back as infinite.
     */
    private static Optional<Double> finite(double v) {
        return Double.isInfinite(v) ? Optional.empty() : Optional.of(v);
    }

    /** Whether no wind breaks this block. */
    public boolean windProof() {
        return Double.isInfinite(windMs);
    }

    /** Whether no quake breaks this block. */
    public boolean quakeProof() {
        return Double.isInfinite(shaking);
    }

    /**
     * This rating strengthened by bracing: {@link #WIND_WOOD} more wind and one more step of shaking.
     */
    public HazardRating braced() {
        // Infinity plus a finite amount stays infinite, so a proof rating stays proof once braced.
        return new HazardRating(windMs + WIND_WOOD, shaking + 1, water);
    }

    /**
     * What breaks the block. Something written on the block outranks every guess below.
     */
    public static HazardRating of(BlockState state) {
        // A rating attached to the block's type data wins over every guess in defaultFor.
        var declared = state.typeHolder().getData(CoreHazards.RATING);
        return declared != null ? declared : defaultFor(state);
    }

    /**
     * Air, liquids, blocks with negative destroy speed (those that cannot be mined) and blocks
     * with explosion resistance of at least 1200 are never broken; everything else gets a guess
     * per hazard.
     */
    public static HazardRating defaultFor(BlockState state) {
        var block = state.getBlock();
        if (state.isAir() || block instanceof LiquidBlock) return UNBREAKABLE;
        if (state.getDestroySpeed(EmptyBlockGetter.INSTANCE, BlockPos.ZERO) < 0) return UNBREAKABLE;
        if (block.getExplosionResistance() >= 1200.0F) return UNBREAKABLE;
        return new HazardRating(defaultWind(state), defaultShaking(state), washable(state));
    }

    /**
     * Whether flood water washes the block away: rails and blocks that pop off when pushed, but never
     * leaves.
     */
    static boolean washable(BlockState state) {
        // Leaves are tested first so that leaves never wash away, even if pushing pops them.
        return !(state.getBlock() instanceof LeavesBlock)
                && (state.getBlock() instanceof BaseRailBlock
                || state.getPistonPushReaction() == PushReaction.DESTROY);
    }

    /** Default wind resistance, guessed from the block's type, tags and sound. */
    static double defaultWind(BlockState state) {
        var block = state.getBlock();
        // The checks run in order and the first match wins, so terrain and ice count as windproof
        // before any sound or material test; moving a check changes the result for blocks that
        // match several.
        if (terrain(state)) return NEVER;
        if (block instanceof IceBlock || state.is(BlockTags.ICE)) return NEVER;
        if (block instanceof SnowLayerBlock) return NEVER;
        if (block instanceof RedstoneWireBlock || block instanceof BaseRailBlock) return NEVER;
        if (block instanceof LeavesBlock || state.is(BlockTags.LEAVES) || block instanceof VegetationBlock
                || state.is(BlockTags.BANNERS)) return WIND_FLIMSY;
        // Glass-sounding bars or panes count as flimsy; metal bars count as masonry.
        if (block instanceof IronBarsBlock) return glassy(state) ? WIND_FLIMSY : WIND_MASONRY;
        if (block instanceof TorchBlock || block instanceof LadderBlock) return WIND_WOOD;
        if (block instanceof CarpetBlock || block instanceof TransparentBlock
                || state.is(Tags.Blocks.GLASS_BLOCKS) || state.is(BlockTags.WOOL)
                || state.getSoundType() == SoundType.WOOL) return WIND_LIGHT;
        // Wooden doors, trapdoors, fences, gates and slabs get the light value; full wooden blocks
        // get the wood value.
        if (wooden(state)) return thin(block) ? WIND_LIGHT : WIND_WOOD;
        if (block instanceof ButtonBlock || block instanceof BasePressurePlateBlock) return WIND_WOOD;
        // Anything left falls back to masonry unless it sounds like glass.
        return glassy(state) ? WIND_LIGHT : WIND_MASONRY;
    }

    /**
     * Default quake resistance, guessed from the block's type, tags and sound.
     */
    static double defaultShaking(BlockState state) {
        var block = state.getBlock();
        // Falling blocks and dripstone are tested before everything else, so sand and gravel get 5
        // rather than the terrain value of 10.
        if (block instanceof FallingBlock) return 5;
        if (block instanceof PointedDripstoneBlock) return 5;
        // A hanging lantern gives way at 5, a standing one at 7; blocks without the property count
        // as standing.
        if (block instanceof LanternBlock) return state.getValueOrElse(BlockStateProperties.HANGING, false) ? 5 : 7;
        // Light ground cover rides out every quake, as nothing rests on it.
        if (block instanceof LeavesBlock || state.is(BlockTags.LEAVES) || block instanceof VegetationBlock
                || block instanceof CarpetBlock
                || block instanceof SnowLayerBlock || block instanceof RedstoneWireBlock
                || block instanceof BaseRailBlock || block instanceof BasePressurePlateBlock) return NEVER;
        if (block instanceof IronBarsBlock) return glassy(state) ? 6 : 9;
        if (block instanceof IceBlock || state.is(BlockTags.ICE)) return 6;
        if (block instanceof TransparentBlock || state.is(Tags.Blocks.GLASS_BLOCKS) || glassy(state)) return 6;
        if (block instanceof ChainBlock || block instanceof TorchBlock) return 8;
        // Terrain comes after glass, ice and chains, so those win for blocks that are also tagged
        // as ground.
        if (terrain(state)) return 10;
        if (state.is(BlockTags.WOOL) || state.getSoundType() == SoundType.WOOL) return 10;
        if (wooden(state)) return 9;
        // Blocks that match nothing above get 8, the same as chains and torches.
        return 8;
    }

    /** Natural ground: dirt, sand, stone, terracotta, snow, gravel, ores and sandstone. */
    static boolean terrain(BlockState state) {
        return state.is(BlockTags.DIRT) || state.is(BlockTags.SAND)
                || state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.BASE_STONE_NETHER)
                || state.is(BlockTags.TERRACOTTA) || state.is(BlockTags.SNOW)
                || state.is(Tags.Blocks.GRAVELS) || state.is(Tags.Blocks.ORES)
                || state.is(Tags.Blocks.SANDSTONE_BLOCKS);
    }

    private static boolean glassy(BlockState state) {
        return state.getSoundType() == SoundType.GLASS || state.is(Tags.Blocks.GLASS_PANES);
    }

    private static boolean wooden(BlockState state) {
        var sound = state.getSoundType();
        return sound == SoundType.WOOD || sound == SoundType.NETHER_WOOD || sound == SoundType.CHERRY_WOOD
                || sound == SoundType.BAMBOO_WOOD || state.is(BlockTags.PLANKS) || state.is(BlockTags.LOGS);
    }

    /** Doors, trapdoors, fences, gates, slabs — shapes that give way sooner than full blocks. */
    private static boolean thin(Block block) {
        return block instanceof DoorBlock
                || block instanceof TrapDoorBlock || block instanceof FenceBlock
                || block instanceof FenceGateBlock || block instanceof SlabBlock;
    }
}
