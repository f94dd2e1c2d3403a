// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterDebugEntriesEvent
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.components.debug.DebugScreenEntry;
import net.minecraft.client.gui.components.debug.DebugScreenEntryStatus;
import net.minecraft.client.gui.components.debug.DebugScreenProfile;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Fired on the mod bus for mods to add F3 entries and switch them on in profiles. */
public class RegisterDebugEntriesEvent extends Event implements IModBusEvent {
    private final Map<Identifier, DebugScreenEntry> entries = new LinkedHashMap<>();
    private final Map<DebugScreenProfile, Map<Identifier, DebugScreenEntryStatus>> profiles = new LinkedHashMap<>();

    public void register(Identifier id, DebugScreenEntry entry) {
        if (entries.putIfAbsent(id, entry) != null) throw new IllegalStateException("Duplicate debug entry " + id);
    }

    public void includeInProfile(Identifier id, DebugScreenProfile profile, DebugScreenEntryStatus status) {
        profiles.computeIfAbsent(profile, p -> new LinkedHashMap<>()).put(id, status);
    }

    public Map<Identifier, DebugScreenEntry> entries() {
        return entries;
    }

    public Map<DebugScreenProfile, Map<Identifier, DebugScreenEntryStatus>> profiles() {
        return profiles;
    }
}
