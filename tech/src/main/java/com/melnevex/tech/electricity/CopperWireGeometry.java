/*
 * Holds the wire's six side properties and decides, from the world, which sides of a wire connect.
 * A wire connects to a neighbouring wire when their colours pass the black-hub rule. It also
 * connects to any block exposing a power node or control terminal capability on the face toward
 * it. Shapes for every gauge and connection mask are built once in the static block, then looked
 * up by shape.
 */
package com.melnevex.tech.electricity;

import com.melnevex.tech.electricity.control.ControlCapabilities;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class CopperWireGeometry {
    /**
     * One flag per Direction, named after the direction; the same objects are added to the wire's
     * state definition.
     */
    static final Map<Direction, BooleanProperty> CONNECTIONS = new EnumMap<>(Direction.class);

    /**
     * Indexed by gauge (1–4, row 0 unused) and a six-bit mask with bit n set for the side whose
     * Direction ordinal is n.
     */
    private static final VoxelShape[][] SHAPES = new VoxelShape[5][64];

    static {
        for (Direction direction : Direction.values()) {
            CONNECTIONS.put(direction, BooleanProperty.create(direction.getName()));
        }

        for (int gauge = 1; gauge <= 4; gauge++) {
            for (int mask = 0; mask < 64; mask++) {
                SHAPES[gauge][mask] = buildShape(gauge, mask);
            }
        }
    }

    static BlockState refreshed(Level level, BlockPos pos, BlockState state) {
        BlockState updated = state;
        for (Direction direction : Direction.values()) {
            // Colour checks use the original state; only connection flags change in the loop, so
            // the result is the same.
            updated = updated.setValue(CONNECTIONS.get(direction), connectsTo(level, pos, state, direction));
        }
        return updated;
    }

    static boolean connectsTo(Level level, BlockPos pos, Direction direction) {
        return connectsTo(level, pos, level.getBlockState(pos), direction);
    }

    /**
     * Whether the wire {@code state} at {@code pos} connects on {@code direction}: to a wire of a
     * compatible colour, or to a node or control terminal facing it.
     */
    static boolean connectsTo(Level level, BlockPos pos, BlockState state, Direction direction) {
        BlockPos adjacent = pos.relative(direction);
        // Sides facing unloaded chunks count as unconnected, so the check never loads a chunk.
        if (!level.hasChunkAt(adjacent)) {
            return false;
        }
        BlockState neighbor = level.getBlockState(adjacent);
        if (neighbor.is(ElectricityContent.COPPER_WIRE.get())) {
            return CopperWireBlock.colorsConnect(colorOf(state), colorOf(neighbor));
        }
        // The neighbour is asked on its own face that points back at this wire.
        Direction terminalFace = direction.getOpposite();
        return level.getCapability(ElectricityCapabilities.NODE, adjacent, terminalFace) != null
                || level.getCapability(ControlCapabilities.TERMINAL, adjacent, terminalFace) != null;
    }

    private static DyeColor colorOf(BlockState state) {
        // States without a colour count as black, so they join any colour.
        return state.hasProperty(CopperWireBlock.COLOR)
                ? state.getValue(CopperWireBlock.COLOR)
                : DyeColor.BLACK;
    }

    static int mask(BlockState state) {
        int mask = 0;
        for (Direction direction : Direction.values()) {
            if (state.getValue(CONNECTIONS.get(direction))) {
                // For example, UP (ordinal 1) and NORTH (ordinal 2) give 0b000110 = 6.
                mask |= 1 << direction.ordinal();
            }
        }
        return mask;
    }

    static VoxelShape shape(BlockState state) {
        return SHAPES[state.getValue(CopperWireBlock.GAUGE)][mask(state)];
    }

    static BooleanProperty property(Direction direction) {
        return CONNECTIONS.get(direction);
    }

    private static VoxelShape buildShape(int gauge, int mask) {
        // Gauge 1 is 3 pixels wide; gauge 4 gives width 6, low 5 and high 11, a centred core box
        // from 5 to 11.
        double width = 2 + gauge;
        double low = 8.0 - width / 2.0;
        double high = 8.0 + width / 2.0;
        VoxelShape shape = Block.box(low, low, low, high, high, high);
        for (Direction direction : Direction.values()) {
            if ((mask & (1 << direction.ordinal())) == 0) {
                continue;
            }
            // Each connected side adds an arm with the core's width, running from the core out to
            // that block face.
            shape = Shapes.or(shape, switch (direction) {
                case DOWN -> Block.box(low, 0, low, high, low, high);
                case UP -> Block.box(low, high, low, high, 16, high);
                case NORTH -> Block.box(low, low, 0, high, high, low);
                case SOUTH -> Block.box(low, low, high, high, high, 16);
                case WEST -> Block.box(0, low, low, low, high, high);
                case EAST -> Block.box(high, low, low, 16, high, high);
            });
        }
        return shape;
    }

    private CopperWireGeometry() {
    }
}
