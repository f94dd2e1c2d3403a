/*
 * Holds a player's Sight request and sends it over the network as a flag plus a bounded list of
 * ore ids. It also narrows the chosen ids down to the ores the player may actually watch at their
 * level.
 */
package com.melnevex.core.sight;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** What a player asks of Sight: on or off, and the ores to watch by id, in the order chosen. */
public record SightSettings(boolean enabled, List<String> ores) {
    public static final SightSettings OFF = new SightSettings(false, List.of());

    public static final StreamCodec<ByteBuf, SightSettings> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, SightSettings::enabled,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(SightOre.MOST_LISTED)), SightSettings::ores,
            SightSettings::new);

    public SightSettings {
        // Copying makes the record immutable whatever list the caller passed, and List.copyOf also
        // rejects null elements.
        ores = List.copyOf(ores);
    }

    /**
     * The chosen ores a player of this level may watch: known and open at the level, each once, the
     * first {@code most} in the order chosen.
     */
    public List<SightOre> allowed(int level, int most) {
        List<SightOre> out = new ArrayList<>();
        for (String id : ores) {
            // Checked before each id, so at most `most` ores come out, and with `most` at zero or
            // below the list is empty. Unknown ids, locked ores and repeats are skipped without
            // counting toward the cap.
            if (out.size() >= most) break;
            SightOre ore = SightOre.byId(id);
            if (ore != null && ore.unlockedAt(level) && !out.contains(ore)) out.add(ore);
        }
        return out;
    }
}
