/*
 * Declares the glyph registry key and a registry that is synced to clients, and hands out deferred
 * registers against it for any mod id. The registry joins the game only when register has hooked
 * it onto the mod bus and NewRegistryEvent fires. The ofKind and ofSchool views scan the whole
 * registry on every call and return a fresh, mutable list.
 */
package com.melnevex.magic.glyph;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NewRegistryEvent;
import net.neoforged.neoforge.registries.RegistryBuilder;

/** The glyph registry, and the views the desk and the Grimoire read it by. */
public final class Glyphs {

    /** Registry key of the glyphs. */
    public static final ResourceKey<Registry<Glyph>> KEY =
            ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("melnevex_magic", "glyph"));

    /** The registry itself; glyphs are registered against it. */
    public static final Registry<Glyph> REGISTRY = new RegistryBuilder<>(KEY).sync(true).create();

    /** A deferred register of glyphs for {@code modid}. */
    public static DeferredRegister<Glyph> create(String modid) {
        // Glyphs from other mods can use this too, under their own namespace.
        return DeferredRegister.create(KEY, modid);
    }

    /** Make the registry known; it becomes available through NewRegistryEvent. */
    public static void register(IEventBus modBus) {
        // Registers the registry itself, not any glyphs. The glyphs come from deferred registers
        // made by create.
        modBus.addListener(NewRegistryEvent.class, event -> event.register(REGISTRY));
    }

    /** Every glyph of a kind, in registration order. */
    public static List<Glyph> ofKind(Glyph.Kind kind) {
        List<Glyph> out = new ArrayList<>();
        // A linear scan in registry order. If nothing matches, the result is an empty list rather
        // than null.
        for (Glyph g : REGISTRY) if (g.kind() == kind) out.add(g);
        return out;
    }

    /** Every glyph of a school, in registration order. */
    public static List<Glyph> ofSchool(School school) {
        List<Glyph> out = new ArrayList<>();
        for (Glyph g : REGISTRY) if (g.school() == school) out.add(g);
        return out;
    }

    /**
     * Only static members, so no instances.
     */
    private Glyphs() {
    }
}
