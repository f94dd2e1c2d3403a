package com.melnevex.tech.computer;

import com.melnevex.tech.computer.kernel.Machine;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Reads the world on behalf of the machine. */
public final class WorldProbe {
    /**
     * Caps a survey at 49 by 49 columns.
     */
    public static final int MAX_SURVEY_RADIUS = 24;

    private WorldProbe() {}

    /** Plays a note block tone at the rack. Only the tunable instruments are
     *  accepted; the volume is capped at 3. */
    public static boolean note(ServerLevel level, BlockPos rack, String instrument, int pitch, float volume) {
        if (level == null) {
            return false;
        }
        net.minecraft.world.level.block.state.properties.NoteBlockInstrument chosen = null;
        for (net.minecraft.world.level.block.state.properties.NoteBlockInstrument i :
                net.minecraft.world.level.block.state.properties.NoteBlockInstrument.values()) {
            // The last tunable instrument whose name matches, ignoring case, wins; a null
            // instrument throws here.
            if (i.isTunable() && i.getSerializedName().equals(instrument.toLowerCase(java.util.Locale.ROOT))) {
                chosen = i;
            }
        }
        if (chosen == null) {
            return false;
        }
        // Pitch is clamped to the note block's 0 to 24 range; out-of-range values play the nearest
        // end rather than failing.
        float note = net.minecraft.world.level.block.NoteBlock.getPitchFromNote(Math.clamp(pitch, 0, 24));
        var sound = chosen.getSoundEvent();
        level.playSound(
                null,
                rack.getX() + 0.5,
                rack.getY() + 0.5,
                rack.getZ() + 0.5,
                sound,
                net.minecraft.sounds.SoundSource.RECORDS,
                3.0f * Math.clamp(volume, 0f, 1f),
                note);
        return true;
    }

    /** The sky overhead at the given position. */
    public static Machine.Sky sky(ServerLevel level, BlockPos pos, long clockGameTime) {
        if (level == null) {
            return null;
        }
        var biomeHolder = level.getBiome(pos);
        String biome = biomeHolder
                .unwrapKey()
                .map(k -> k.identifier().toString())
                .orElse("unknown");
        int moon = level.environmentAttributes()
                .getValue(net.minecraft.world.attribute.EnvironmentAttributes.MOON_PHASE, pos)
                .index();
        return new Machine.Sky(
                clockGameTime % 24000L,
                clockGameTime / 24000L,
                moon,
                level.isRaining(),
                level.isThundering(),
                level.dimension().identifier().toString(),
                biome,
                pos.getX(),
                pos.getY(),
                pos.getZ(),
                level.getBrightness(net.minecraft.world.level.LightLayer.SKY, pos.above()),
                biomeHolder.value().getBaseTemperature());
    }

    /** A top-down survey of the terrain around the rack: the block's map colour
     *  and its surface Y for every column of a square around it. Columns in
     *  chunks that are not loaded get the height -32768. */
    public static Machine.Survey survey(ServerLevel level, BlockPos rack, int requestedRadius) {
        if (level == null) {
            return null;
        }
        // A radius of 0 or below still surveys 3 by 3; radius 24 gives side 49 and 2401 entries.
        int radius = Math.clamp(requestedRadius, 1, MAX_SURVEY_RADIUS);
        int side = 2 * radius + 1;
        int[] rgb = new int[side * side];
        int[] heights = new int[side * side];
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

        for (int dz = 0; dz < side; dz++) {
            int z = rack.getZ() - radius + dz;
            for (int dx = 0; dx < side; dx++) {
                int x = rack.getX() - radius + dx;
                // Arrays are row-major with north-west first: index is dz times side plus dx.
                int index = dz * side + dx;

                if (!level.hasChunk(x >> 4, z >> 4)) {
                    // Unloaded columns are skipped without loading them; their colour stays 0.
                    heights[index] = -32768;
                    continue;
                }

                // WORLD_SURFACE gives the first free Y, so one is subtracted to land on the top
                // block.
                int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                net.minecraft.world.level.material.MapColor color = net.minecraft.world.level.material.MapColor.NONE;
                // Canopies hide the ground: search at most 12 blocks down for
                // a colour.
                for (int depth = 0; depth < 12 && y > level.getMinY(); depth++, y--) {
                    probe.set(x, y, z);
                    color = level.getBlockState(probe).getMapColor(level, probe);
                    if (color != net.minecraft.world.level.material.MapColor.NONE) {
                        break;
                    }
                }
                // The recorded height is where a colour was found, or where the 12-step search
                // stopped.
                heights[index] = y;

                // Relief shading: lit where the ground is higher than its
                // northern neighbour, shaded where it is lower, flat between.
                // Water is always shaded flat.
                int north = dz > 0 && heights[index - side] != -32768
                        ? heights[index - side]
                        : y;
                net.minecraft.world.level.material.MapColor.Brightness shade = color
                                == net.minecraft.world.level.material.MapColor.WATER
                        ? net.minecraft.world.level.material.MapColor.Brightness.NORMAL
                        : y > north
                                ? net.minecraft.world.level.material.MapColor.Brightness.HIGH
                                : y < north
                                        ? net.minecraft.world.level.material.MapColor.Brightness.LOW
                                        : net.minecraft.world.level.material.MapColor.Brightness.NORMAL;
                // Alpha is dropped; only the 24-bit RGB is kept.
                rgb[index] = color.calculateARGBColor(shade) & 0xFFFFFF;
            }
        }
        return new Machine.Survey(side, rgb, heights, rack.getY());
    }
}
