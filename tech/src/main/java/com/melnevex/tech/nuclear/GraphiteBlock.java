/*
 * Defines the moderator block with a single boolean ACTIVATED property, so every graphite position
 * has exactly two block states.
 */
package com.melnevex.tech.nuclear;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Graphite block: the pile's moderator. Carries an {@link #ACTIVATED} state, false by default.
 */
public class GraphiteBlock extends Block {
    public static final BooleanProperty ACTIVATED = BooleanProperty.create("activated");

    public GraphiteBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Placed graphite starts with ACTIVATED false; this works only because the Block
        // constructor already ran createBlockStateDefinition, so the property exists in
        // stateDefinition.
        registerDefaultState(stateDefinition.any().setValue(ACTIVATED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Without this line the setValue call in the constructor would throw, since a state cannot
        // hold a property its definition lacks.
        builder.add(ACTIVATED);
    }
}
