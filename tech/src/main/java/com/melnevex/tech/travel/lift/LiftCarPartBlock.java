/*
 * Gives one block a "part" state property naming a lift car part, so each part is a state of this
 * block rather than its own block; part() builds the state for a given part from the default.
 */
package com.melnevex.tech.travel.lift;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * One block with a state for each lift car part.
 */
public final class LiftCarPartBlock extends Block {

    public enum Part implements StringRepresentable {
        PLATFORM, PLATFORM_BAIL, CAGE_FLOOR, CAGE_RAIL, CAGE_CROSSHEAD, SKIP;

        @Override
        public String getSerializedName() {
            // Serialized names are the lowercase constant names, so CAGE_FLOOR becomes
            // "cage_floor".
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

    public LiftCarPartBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        // States not otherwise set show PLATFORM.
        registerDefaultState(stateDefinition.any().setValue(PART, Part.PLATFORM));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(new Property[]{PART});
    }

    /**
     * PART is the only property this block adds, so the result differs from the default state only
     * in its part.
     */
    public BlockState part(final Part part) {
        return defaultBlockState().setValue(PART, part);
    }
}
