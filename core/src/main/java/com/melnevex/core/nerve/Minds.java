package com.melnevex.core.nerve;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Which entities have no mind to be inspected with.
 *
 * <p>The {@code melnevex_core:mindless} entity type tag marks them.
 */
public final class Minds {

    /**
     * The tag is looked up by this exact id, so a datapack must add entity types under
     * melnevex_core:mindless to mark them.
     */
    public static final TagKey<EntityType<?>> MINDLESS = TagKey.create(
            Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("melnevex_core", "mindless"));

    private Minds() {
    }

    /**
     * True when an entity is present, is no player and carries the mindless tag.
     */
    public static boolean mindless(@Nullable Entity entity) {
        // Players never count as mindless, even when their type carries the tag; a null entity is
        // not mindless either.
        return entity != null && !(entity instanceof Player)
                && entity.is(MINDLESS);
    }

    /**
     * The message shown when a mindless entity is inspected.
     */
    public static Component noMind(Entity entity) {
        // The entity's display name fills the translation's first argument.
        return Component.translatable("message.melnevex_core.mindless", entity.getName());
    }
}
