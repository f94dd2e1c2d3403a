// Stand-in for Minecraft's net.minecraft.world.entity.ai.Brain
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

import org.jspecify.annotations.Nullable;

/**
 * What a brain-driven mob remembers, by memory type. Only registered memory types can hold a
 * value; the stand-in's mobs think with goals and register none.
 */
public class Brain<E extends LivingEntity> {
    /**
     * Nothing in this stub ever adds a key, so getMemory always throws and setMemory does nothing;
     * Minecraft fills it from the brain's registered memory types.
     */
    private final Map<MemoryModuleType<?>, Optional<?>> memories = new HashMap<>();


    public boolean hasMemoryValue(MemoryModuleType<?> type) {
        return checkMemory(type, MemoryStatus.VALUE_PRESENT);
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        Optional<?> value = memories.get(type);
        if (value == null) throw new IllegalStateException("Unregistered memory fetched: " + type);
        return (Optional<U>) value;
    }

    /** The memory, or null when the type is not registered. */
    @SuppressWarnings("unchecked")
    public <U> @Nullable Optional<U> getMemoryInternal(MemoryModuleType<U> type) {
        return (Optional<U>) memories.get(type);
    }

    public <U> void setMemory(MemoryModuleType<U> type, @Nullable U value) {
        if (memories.containsKey(type)) memories.put(type, Optional.ofNullable(value));
    }

    public void eraseMemory(MemoryModuleType<?> type) {
        setMemory(type, null);
    }

    public boolean checkMemory(MemoryModuleType<?> type, MemoryStatus status) {
        Optional<?> value = memories.get(type);
        if (value == null) return false;
        return status == MemoryStatus.REGISTERED
                || status == MemoryStatus.VALUE_PRESENT && value.isPresent()
                || status == MemoryStatus.VALUE_ABSENT && value.isEmpty();
    }
}
