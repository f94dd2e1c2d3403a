// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.DefaultAttributes
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/** The attribute supplier of each living entity type, as the attribute events left them. */
public final class DefaultAttributes {
    /**
     * Only the listed types get a supplier, each with its kind's generic attributes rather than
     * the type's own values such as a cow's lower max health; Minecraft covers every living type.
     */
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new LinkedHashMap<>();

    static {
        SUPPLIERS.put(EntityType.PLAYER, Player.createAttributes().build());
        // The game's living types, each with its kind's attributes, so the modification event reaches them too.
        SUPPLIERS.put(EntityTypes.ARMOR_STAND, LivingEntity.createLivingAttributes().build());
        for (EntityType<?> type : List.of(EntityTypes.ALLAY, EntityTypes.PHANTOM, EntityTypes.SLIME, EntityTypes.MAGMA_CUBE,
                EntityTypes.VILLAGER, EntityTypes.COW, EntityTypes.PIG, EntityTypes.SHEEP, EntityTypes.ENDER_DRAGON)) {
            SUPPLIERS.put(type, Mob.createMobAttributes().build());
        }
        for (EntityType<?> type : List.of(EntityTypes.WOLF, EntityTypes.GOAT, EntityTypes.IRON_GOLEM, EntityTypes.ENDERMITE,
                EntityTypes.HUSK, EntityTypes.PILLAGER, EntityTypes.WARDEN, EntityTypes.WITHER_SKELETON, EntityTypes.CREEPER,
                EntityTypes.ENDERMAN, EntityTypes.SPIDER, EntityTypes.ZOMBIE, EntityTypes.ZOMBIE_VILLAGER, EntityTypes.CAVE_SPIDER,
                EntityTypes.SKELETON, EntityTypes.WITHER)) {
            SUPPLIERS.put(type, Monster.createMonsterAttributes().build());
        }
    }

    private DefaultAttributes() {
    }

    public static synchronized @Nullable AttributeSupplier getSupplier(EntityType<?> type) {
        return SUPPLIERS.get(type);
    }

    public static synchronized boolean hasSupplier(EntityType<?> type) {
        return SUPPLIERS.containsKey(type);
    }

    /** Sets a type's supplier; the attribute events call this. */
    public static synchronized void put(EntityType<?> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    /** Every type that has a supplier. */
    public static synchronized java.util.List<EntityType<?>> types() {
        return java.util.List.copyOf(SUPPLIERS.keySet());
    }
}
