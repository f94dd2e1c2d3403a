package com.melnevex.core.condition;

import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.NewRegistryEvent;
import net.neoforged.neoforge.registries.RegistryBuilder;

/**
 * The registry of condition kinds. It is <b>not synced</b>; the conditions themselves carry
 * what the client needs.
 */
public final class ConditionKinds
{

    /** Registry key of the condition kinds. */
    public static final ResourceKey<Registry<ConditionKind>> KEY = ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("melnevex_core", "condition_kind"));

    /** The registry itself; register condition kinds against it. */
    public static final Registry<ConditionKind> REGISTRY = new RegistryBuilder<>(KEY).sync(false).create();

    private ConditionKinds()
    {
    }

    /** Expose the registry. */
    static void register(IEventBus modBus)
    {
        // The registry becomes available only through NewRegistryEvent, so this must be called on
        // the mod bus before registration.
        modBus.addListener(NewRegistryEvent.class, event -> event.register(REGISTRY));
    }

    /** The kind registered under {@code id}, when there is one. */
    public static Optional<ConditionKind> get(Identifier id)
    {
        // An unregistered id gives empty instead of null, and callers skip or default such
        // conditions.
        return Optional.ofNullable(REGISTRY.getValue(id));
    }

    /** The id of a kind, when it is registered. */
    public static Optional<Identifier> id(ConditionKind kind)
    {
        return Optional.ofNullable(REGISTRY.getKey(kind));
    }

    /**
     * Whether a stored condition of this kind survives death: unresolvable ids keep nothing.
     */
    public static boolean keepsOnDeath(Identifier kind)
    {
        // A condition whose kind cannot be resolved is dropped on death, not kept.
        return get(kind).map(ConditionKind::keepOnDeath).orElse(false);
    }

}
