/*
 * Keeps each entity's immunities in a NeoForge attachment that must be registered on the mod bus
 * through register. immune only reads the attachment. grant rebuilds the whole map, drops lapsed
 * entries, keeps the longer of any old and new time, and stores an unmodifiable copy.
 */
package com.melnevex.core.illness;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * What an entity is immune to, and until when: the {@code immunity} attachment, mapping
 * illness ids to the game time the immunity lasts until ({@link Long#MAX_VALUE} for life). Kept
 * through death.
 */
public final class Immunity {

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_core");

    /**
     * Defaults to an empty map and is only saved when it has entries.
     */
    static final Supplier<AttachmentType<Map<Identifier, Long>>> IMMUNITY = ATTACHMENTS.register("immunity",
            () -> AttachmentType.<Map<Identifier, Long>>builder(() -> Map.of())
                    .serialize(Codec.unboundedMap(Identifier.CODEC, Codec.LONG).fieldOf("until"), map -> !map.isEmpty())
                    .copyOnDeath()
                    .build());

    private Immunity() {}

    public static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
    }

    /** Whether the entity is immune to {@code illness} now. */
    static boolean immune(LivingEntity entity, Identifier illness) {
        // Reading the existing data does not create the attachment, so a check leaves the entity
        // unchanged.
        Map<Identifier, Long> map = entity.getExistingDataOrNull(IMMUNITY.get());
        if (map == null) {
            return false;
        }
        Long until = map.get(illness);
        // Immunity ends at the tick it lasts until: at game time 500, an entry of 500 no longer
        // protects.
        return until != null && entity.level().getGameTime() < until;
    }

    /** Grants immunity for {@code ticks} (negative: for life), never shortening one already held. */
    static void grant(LivingEntity entity, Identifier illness, int ticks) {
        long now = entity.level().getGameTime();
        // A grant of 0 ticks lasts until now, which immune already treats as lapsed.
        long until = ticks < 0 ? Long.MAX_VALUE : now + ticks;
        Map<Identifier, Long> next = new HashMap<>();
        Map<Identifier, Long> old = entity.getExistingDataOrNull(IMMUNITY.get());
        if (old != null) {
            // Lapsed entries are dropped on each write.
            old.forEach((id, t) -> {
                if (t > now) next.put(id, t);
            });
        }
        // The longer time wins: an immunity held until 5000 stays at 5000 when a grant would end
        // it at 3000.
        next.merge(illness, until, Math::max);
        // setData replaces the whole map with an unmodifiable copy.
        entity.setData(IMMUNITY.get(), Map.copyOf(next));
    }
}
