/*
 * Registers the magic content and keeps players' tuft topped up, all through static game-bus
 * handlers. The registry handler adds the magic attributes, the tuft and nerve attachment types
 * and the tuft shard item; a second handler gives players each magic attribute they lack; a third
 * puts the shard on the magic creative tab; and a player tick handler regenerates tuft on the
 * server.
 */
package com.melnevex.core.magic;

import com.melnevex.core.CoreCreativeTabs;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Registers the magic attributes, the Tuft and Nerve attachments and the tuft shard item.
 */
@EventBusSubscriber(modid = "melnevex_core")
public final class CoreMagic {

    /**
     * The holder is not tied to a register; it resolves to the item added under the same id in
     * register.
     */
    public static final DeferredHolder<Item, Item> TUFT_SHARD = DeferredHolder.create(
            Registries.ITEM, id("tuft_shard"));

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        MagicAttributes.register(event);
        // Both suppliers hand back attachment types already built as static fields, so each id
        // maps to that one instance.
        event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, id("tuft"), () -> Tuft.ATTACHMENT);
        event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, id("nerve"), () -> Nerve.ATTACHMENT);
        // setId gives the properties the same key the item is registered under.
        event.register(Registries.ITEM, TUFT_SHARD.getId(),
                () -> new Item(new Item.Properties()
                        .setId(ResourceKey.create(Registries.ITEM, TUFT_SHARD.getId()))
                        .rarity(Rarity.UNCOMMON)));
    }

    /**
     * Gives players every magic attribute they do not have yet.
     */
    @SubscribeEvent
    public static void addToPlayers(EntityAttributeModificationEvent event) {
        for (DeferredHolder<Attribute, Attribute> attribute : MagicAttributes.all()) {
            // The check keeps an attribute another handler already put on players from being added
            // twice.
            if (!event.has(EntityTypes.PLAYER, attribute)) {
                event.add(EntityTypes.PLAYER, attribute);
            }
        }
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CoreCreativeTabs.MAGIC.getKey()) {
            event.accept(TUFT_SHARD.get());
        }
    }

    /**
     * Every ten ticks, a server player's tuft regenerates by 0.5.
     */
    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        // Client players fail the instanceof test; at the usual 20 ticks a second this regenerates
        // 1.0 tuft per second.
        if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 10 == 0) {
            Tuft.regenerate(player, 0.5F);
        }
    }

    private static Identifier id(String path) {
        // The namespace matches the subscriber's modid, so all ids land under melnevex_core.
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }

    private CoreMagic() {
    }
}
