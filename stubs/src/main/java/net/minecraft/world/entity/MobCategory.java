// Stand-in for Minecraft's net.minecraft.world.entity.MobCategory
package net.minecraft.world.entity;

/** The spawn groups of mobs. */
public enum MobCategory {
    /**
     * Unlike Minecraft's, these carry no spawn caps or despawn distances.
     */
    MONSTER, CREATURE, AMBIENT, AXOLOTLS, UNDERGROUND_WATER_CREATURE, WATER_CREATURE, WATER_AMBIENT, MISC
}
