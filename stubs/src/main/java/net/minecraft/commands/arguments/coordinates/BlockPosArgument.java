// Stand-in for Minecraft's net.minecraft.commands.arguments.coordinates.BlockPosArgument
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * A block position as three coordinates; each may be absolute, or relative to the source with
 * {@code ~} (for example {@code ~ ~1 ~}).
 */
public final class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {
    /** The parsed coordinates, resolved against a source's position when read. */
    public record Coordinates(double x, boolean relX, double y, boolean relY, double z, boolean relZ) {
        public BlockPos getBlockPos(CommandSourceStack source) {
            Vec3 at = source.getPosition();
            return BlockPos.containing(relX ? at.x + x : x, relY ? at.y + y : y, relZ ? at.z + z : z);
        }
    }

    private BlockPosArgument() {
    }

    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
    }


    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        double[] v = new double[3];
        boolean[] rel = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) reader.skipWhitespace();
            if (reader.canRead() && reader.peek() == '~') {
                reader.skip();
                rel[i] = true;
                v[i] = reader.canRead() && reader.peek() != ' ' ? reader.readInt() : 0;
            } else {
                // Only whole numbers and ~ are read here; Minecraft also accepts local ^
                // coordinates and fractional offsets after ~.
                v[i] = reader.readInt();
            }
        }
        return new Coordinates(v[0], rel[0], v[1], rel[1], v[2], rel[2]);
    }
}
