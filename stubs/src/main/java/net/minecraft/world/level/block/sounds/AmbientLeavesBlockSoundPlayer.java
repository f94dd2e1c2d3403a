// Stand-in for Minecraft's net.minecraft.world.level.block.sounds.AmbientLeavesBlockSoundPlayer
package net.minecraft.world.level.block.sounds;

/** The ambient sound leaves make; the stand-in plays no sound. */
public final class AmbientLeavesBlockSoundPlayer {
    private AmbientLeavesBlockSoundPlayer() {
    }

    public static AmbientLeavesBlockSoundPlayer noAmbientSound() {
        return new AmbientLeavesBlockSoundPlayer();
    }
}
