// Stand-in for Minecraft's net.minecraft.world.entity.EquipmentSlot
package net.minecraft.world.entity;

import java.util.List;

/** Where an item is worn or held. The index is the slot's place within its type (armor runs feet, legs, chest, head). */
public enum EquipmentSlot {
    MAINHAND(Type.HAND, 0),
    OFFHAND(Type.HAND, 1),
    FEET(Type.HUMANOID_ARMOR, 0),
    LEGS(Type.HUMANOID_ARMOR, 1),
    CHEST(Type.HUMANOID_ARMOR, 2),
    HEAD(Type.HUMANOID_ARMOR, 3),
    BODY(Type.ANIMAL_ARMOR, 0),
    SADDLE(Type.SADDLE, 0);

    public static final List<EquipmentSlot> VALUES = List.of(values());

    private final Type type;
    private final int index;

    EquipmentSlot(Type type, int index) {
        this.type = type;
        this.index = index;
    }

    public Type getType() { return type; }
    public int getIndex() { return index; }

    public enum Type { HAND, HUMANOID_ARMOR, ANIMAL_ARMOR, SADDLE }
}
