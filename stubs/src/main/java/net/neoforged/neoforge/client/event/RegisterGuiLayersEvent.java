// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterGuiLayersEvent
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;

/** Mod-bus event to add, replace or wrap HUD layers, kept in drawing order. */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    public record Entry(Identifier id, GuiLayer layer) {}

    private final List<Entry> layers;

    public RegisterGuiLayersEvent(List<Entry> layers) {
        this.layers = layers;
    }

    public RegisterGuiLayersEvent() {
        this(new ArrayList<>());
    }

    public List<Entry> layers() {
        return layers;
    }

    private int indexOf(Identifier id) {
        for (int i = 0; i < layers.size(); i++) if (layers.get(i).id().equals(id)) return i;
        return -1;
    }

    public void registerAboveAll(Identifier id, GuiLayer layer) {
        layers.add(new Entry(id, layer));
    }


    /** Above {@code other}; at the top when other is not registered. */
    public void registerAbove(Identifier other, Identifier id, GuiLayer layer) {
        int at = indexOf(other);
        layers.add(at < 0 ? layers.size() : at + 1, new Entry(id, layer));
    }

    /** Below {@code other}; at the bottom when other is not registered. */
    public void registerBelow(Identifier other, Identifier id, GuiLayer layer) {
        int at = indexOf(other);
        layers.add(Math.max(0, at), new Entry(id, layer));
    }

    public void replaceLayer(Identifier id, GuiLayer layer) {
        wrapLayer(id, old -> layer);
    }

    public void wrapLayer(Identifier id, UnaryOperator<GuiLayer> wrap) {
        int at = indexOf(id);
        GuiLayer old = at < 0 ? (g, t) -> { } : layers.get(at).layer();
        Entry next = new Entry(id, wrap.apply(old));
        if (at < 0) layers.add(next);
        else layers.set(at, next);
    }
}
