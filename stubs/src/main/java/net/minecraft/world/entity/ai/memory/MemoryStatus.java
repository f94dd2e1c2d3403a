// Stand-in for Minecraft's net.minecraft.world.entity.ai.memory.MemoryStatus
package net.minecraft.world.entity.ai.memory;

/** What is asked of a memory: present, absent, or merely known to the brain. */
public enum MemoryStatus {
    VALUE_PRESENT, VALUE_ABSENT, REGISTERED
}
