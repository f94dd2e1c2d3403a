package com.melnevex.tech.computer.host;

import com.melnevex.tech.computer.bus.DataNetwork;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.OfflineDevice;
import com.melnevex.tech.computer.bus.OpSpec;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * What a computer remembers of the devices it reached: their identity, operations and place. A
 * device whose chunk is not loaded stays on the computer's bus as an {@link OfflineDevice}, so a
 * program gets the same "offline" answer whether the computer itself is loaded or runs headless.
 */
public final class DeviceMemory {
    /** The most devices remembered. */
    static final int MAX = 64;

    /**
     * The position is kept as a packed BlockPos long so the record maps straight onto the codec.
     */
    private record Seen(String id, String kind, String label, long pos, List<OpSpec> ops) {
        DeviceInfo info() {
            return new DeviceInfo(id, kind, label);
        }
    }

    /**
     * doc and args may be missing from saved data; they read back as an empty string and an empty
     * list.
     */
    private static final Codec<OpSpec> OP = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("name").forGetter(OpSpec::name),
            Codec.STRING.optionalFieldOf("doc", "").forGetter(OpSpec::doc),
            Codec.STRING.listOf().optionalFieldOf("args", List.of()).forGetter(OpSpec::args)
    ).apply(i, OpSpec::new));

    private static final Codec<Seen> SEEN = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("id").forGetter(Seen::id),
            Codec.STRING.fieldOf("kind").forGetter(Seen::kind),
            Codec.STRING.optionalFieldOf("label", "").forGetter(Seen::label),
            Codec.LONG.fieldOf("pos").forGetter(Seen::pos),
            OP.listOf().optionalFieldOf("ops", List.of()).forGetter(Seen::ops)
    ).apply(i, Seen::new));

    private final Map<String, Seen> seen = new LinkedHashMap<>();

    /**
     * The bus of a loaded computer: its own devices, what the networks reach now, and the
     * remembered devices whose blocks are unloaded, as offline stand-ins. A remembered device
     * whose block is loaded but not reached is gone and forgotten.
     */
    public List<Device> live(ServerLevel level, List<Device> own, List<DataNetwork.Found> found) {
        List<Device> out = new ArrayList<>(own);
        // Ids already on the list. Own devices come first, so a found device with an own device's
        // id is skipped, and of two found devices sharing an id only the first is kept.
        Set<String> ids = new HashSet<>();
        for (Device d : own) {
            ids.add(d.info().id());
        }
        for (DataNetwork.Found f : found) {
            DeviceInfo info = f.device().info();
            if (!ids.add(info.id())) {
                continue;
            }
            out.add(f.device());
            remember(info, f.device().ops(), f.pos());
        }
        // A remembered device that was not reached although its block is loaded is gone and is
        // forgotten. One whose block is unloaded stays and is offered offline below.
        seen.values().removeIf(s -> !ids.contains(s.id()) && level.isLoaded(BlockPos.of(s.pos())));
        for (Seen s : seen.values()) {
            if (!ids.contains(s.id())) {
                out.add(new OfflineDevice(s.info(), s.ops()));
            }
        }
        return out;
    }

    /** The bus of a computer running headless: its own devices and every remembered one, offline. */
    public List<Device> headless(List<Device> own) {
        List<Device> out = new ArrayList<>(own);
        Set<String> ids = new HashSet<>();
        for (Device d : own) {
            ids.add(d.info().id());
        }
        for (Seen s : seen.values()) {
            // add() returning false skips a remembered id that one of the computer's own devices
            // already uses.
            if (ids.add(s.id())) {
                out.add(new OfflineDevice(s.info(), s.ops()));
            }
        }
        return out;
    }

    private void remember(DeviceInfo info, List<OpSpec> ops, BlockPos pos) {
        // Removing first moves a re-found device to the end and frees its slot, so refreshing one
        // of 64 entries evicts nothing. Only a new 65th id evicts the entry reached longest ago,
        // which is the map's first key.
        seen.remove(info.id());
        if (seen.size() >= MAX) {
            seen.remove(seen.keySet().iterator().next());
        }
        seen.put(info.id(), new Seen(info.id(), info.kind(), info.label(), pos.asLong(), List.copyOf(ops)));
    }

    public void save(ValueOutput out) {
        out.store("Devices", SEEN.listOf(), new ArrayList<>(seen.values()));
    }

    public void load(ValueInput in) {
        // The map is cleared first, so a save without the Devices list leaves the memory empty.
        seen.clear();
        in.read("Devices", SEEN.listOf()).ifPresent(list -> {
            for (Seen s : list) {
                seen.put(s.id(), s);
            }
        });
    }
}
