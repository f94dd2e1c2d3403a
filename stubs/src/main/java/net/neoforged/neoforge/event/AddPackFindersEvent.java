// Stand-in for NeoForge's net.neoforged.neoforge.event.AddPackFindersEvent
package net.neoforged.neoforge.event;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mod-bus event to offer packs built into a mod's jar; the stand-in adds no packs. */
public class AddPackFindersEvent extends Event implements IModBusEvent {
    public AddPackFindersEvent(PackType type) {
    }

    /** Offers the pack in the mod jar's folder {@code path}, when this event is for packs of its type. */
    public void addPackFinders(Identifier path, PackType packType, Component title, PackSource source,
                               boolean alwaysActive, Pack.Position position) {
    }
}
