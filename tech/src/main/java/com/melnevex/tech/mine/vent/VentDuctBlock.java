package com.melnevex.tech.mine.vent;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The vent duct: one block of the shaft a fan pushes air through. It has no
 * behaviour of its own; fans find it when they walk their duct ({@link Ducts#walk}),
 * and each block adds one unit of friction to the fan's curve
 * ({@link VentPhysics#ductResistance}).
 */
public final class VentDuctBlock extends Block {

    /**
     * Needs nothing but properties; duct length is counted by the walk.
     */
    public VentDuctBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
