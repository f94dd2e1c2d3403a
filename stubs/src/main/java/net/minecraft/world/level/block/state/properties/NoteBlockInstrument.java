// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.NoteBlockInstrument
package net.minecraft.world.level.block.state.properties;

/** The sound a note block makes over a block. */
public enum NoteBlockInstrument {
    HARP,
    BASS
}
