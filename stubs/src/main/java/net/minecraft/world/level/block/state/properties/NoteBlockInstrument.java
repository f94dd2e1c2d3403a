// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.NoteBlockInstrument
package net.minecraft.world.level.block.state.properties;

/** The sound a note block makes over a block. */
public enum NoteBlockInstrument implements net.minecraft.util.StringRepresentable {
    HARP,
    BASS,
    BASEDRUM;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /** Whether the note block's note changes this instrument's pitch (drums do not). */
    public boolean isTunable() {
        return this != BASEDRUM;
    }

    /** The sound the instrument plays. */
    public net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> getSoundEvent() {
        // Wraps a new direct holder on each call, where the game returns the registered note block
        // sound holder for the instrument.
        return net.minecraft.core.Holder.direct(new net.minecraft.sounds.SoundEvent(
                net.minecraft.resources.Identifier.withDefaultNamespace("block.note_block." + getSerializedName())));
    }
}
