// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jspecify.annotations.Nullable;

/** Sky and block light of one chunk column, section by section. */
public class ClientboundLightUpdatePacketData {
    private final BitSet skyYMask;
    private final BitSet blockYMask;
    private final BitSet emptySkyYMask;
    private final BitSet emptyBlockYMask;
    private final List<byte[]> skyUpdates;
    private final List<byte[]> blockUpdates;

    public ClientboundLightUpdatePacketData(ChunkPos pos, LevelLightEngine lightEngine, @Nullable BitSet skyChanged,
            @Nullable BitSet blockChanged) {
        // Ignores the position, engine and both masks and always gives empty masks and lists,
        // while Minecraft fills a bit and an array for each section the engine has light for.
        this(new BitSet(), new BitSet(), new BitSet(), new BitSet(), new ArrayList<>(), new ArrayList<>());
    }

    public ClientboundLightUpdatePacketData(BitSet skyYMask, BitSet blockYMask, BitSet emptySkyYMask,
            BitSet emptyBlockYMask, List<byte[]> skyUpdates, List<byte[]> blockUpdates) {
        this.skyYMask = skyYMask;
        this.blockYMask = blockYMask;
        this.emptySkyYMask = emptySkyYMask;
        this.emptyBlockYMask = emptyBlockYMask;
        this.skyUpdates = skyUpdates;
        this.blockUpdates = blockUpdates;
    }







    /** Record-style names for the same data. */
    public BitSet skyYMask() { return skyYMask; }

    public BitSet blockYMask() { return blockYMask; }

    public BitSet emptySkyYMask() { return emptySkyYMask; }

    public BitSet emptyBlockYMask() { return emptyBlockYMask; }

    public List<byte[]> skyUpdates() { return skyUpdates; }

    public List<byte[]> blockUpdates() { return blockUpdates; }
}
