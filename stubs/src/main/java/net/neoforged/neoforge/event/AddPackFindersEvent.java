// Stand-in for NeoForge's net.neoforged.neoforge.event.AddPackFindersEvent
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mod-bus event to offer packs built into a mod's jar. */
public class AddPackFindersEvent extends Event implements IModBusEvent {
    /** One offered pack: its folder in the jar, type, title, source, whether always on, and position. */
    public record Found(Identifier path, PackType type, Component title, PackSource source, boolean alwaysActive,
                        Pack.Position position) {}

    private final PackType type;
    private final List<Found> found = new ArrayList<>();

    public AddPackFindersEvent(PackType type) {
        this.type = type;
    }


    /** Offers the pack in the mod jar's folder {@code path}, when this event is for packs of its type. */
    public void addPackFinders(Identifier path, PackType packType, Component title, PackSource source,
                               boolean alwaysActive, Pack.Position position) {
        if (packType == type) found.add(new Found(path, packType, title, source, alwaysActive, position));
    }

    public List<Found> found() {
        return found;
    }
}
